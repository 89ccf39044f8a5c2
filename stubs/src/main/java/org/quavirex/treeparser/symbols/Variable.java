// Stand-in for the ABL parser library's variable, parameter or property.
package org.quavirex.treeparser.symbols;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.quavirex.treeparser.TreeParserSymbolScope;

import eu.dalderix.pct.elements.DataType;

public class Variable extends Symbol {
  /**
   * Initial value of a numeric variable initialized to 0.
   */
  public static final Object CONSTANT_ZERO = new Object();
  /**
   * Initial value of a variable initialized to the unknown value.
   */
  public static final Object CONSTANT_NULL = new Object();

  public enum Type {
    VARIABLE, PARAMETER, PROPERTY
  }

  private final Type type;
  private final DataType dataType;
  private final Set<Modifier> modifiers = EnumSet.noneOf(Modifier.class);
  private Object initialValue;
  private boolean assignedFromOutputParam;
  private boolean graphicalComponent;
  private boolean referencedInFrame;

  public Variable(String name, TreeParserSymbolScope scope, Type type, DataType dataType) {
    super(name, scope);
    this.type = type;
    this.dataType = dataType;
  }

  public Type getType() {
    return type;
  }

  public DataType getDataType() {
    return dataType;
  }

  public Set<Modifier> getModifiers() {
    return modifiers;
  }

  public void addModifier(Modifier modifier) {
    modifiers.add(modifier);
  }

  /**
   * True when any of these modifiers is set.
   */
  public boolean containsModifier(Modifier... mods) {
    return Arrays.stream(mods).anyMatch(modifiers::contains);
  }

  /**
   * The INITIAL value: a string, Boolean, CONSTANT_ZERO, CONSTANT_NULL or another number; null without one.
   */
  public Object getInitialValue() {
    return initialValue;
  }

  public void setInitialValue(Object initialValue) {
    this.initialValue = initialValue;
  }

  public boolean isAssignedFromOutputParam() {
    return assignedFromOutputParam;
  }

  public void setAssignedFromOutputParam(boolean assignedFromOutputParam) {
    this.assignedFromOutputParam = assignedFromOutputParam;
  }

  /**
   * A variable shown in a frame or browse, which the UI can change.
   */
  public boolean isGraphicalComponent() {
    return graphicalComponent;
  }

  public void setGraphicalComponent(boolean graphicalComponent) {
    this.graphicalComponent = graphicalComponent;
  }

  public boolean isReferencedInFrame() {
    return referencedInFrame;
  }

  public void setReferencedInFrame(boolean referencedInFrame) {
    this.referencedInFrame = referencedInFrame;
  }
}
