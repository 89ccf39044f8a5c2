// Stand-in for the ABL parser library's root scope of a parse unit: the class it defines, its routines, its tables and the schema.
package org.quavirex.treeparser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.quavirex.treeparser.symbols.Routine;

public class TreeParserRootSymbolScope extends TreeParserSymbolScope {
  private final List<Routine> routines = new ArrayList<>();
  private String className;
  private boolean isInterface;
  private boolean isAbstract;
  private boolean isSerializable;

  public TreeParserRootSymbolScope() {
    super(null);
  }

  public void setClass(String className, boolean isInterface, boolean isAbstract, boolean isSerializable) {
    this.className = className;
    this.isInterface = isInterface;
    this.isAbstract = isAbstract;
    this.isSerializable = isSerializable;
  }

  public void add(Routine routine) {
    routines.add(routine);
  }

  public Collection<Routine> getRoutines() {
    return routines;
  }

  public boolean isClass() {
    return (className != null) && !isInterface;
  }

  public boolean isInterface() {
    return isInterface;
  }

  public boolean isAbstractClass() {
    return isClass() && isAbstract;
  }

  public boolean isSerializableClass() {
    return isClass() && isSerializable;
  }

  /**
   * Dotted name of the class or interface, null in a procedure.
   */
  public String getClassName() {
    return className;
  }
}
