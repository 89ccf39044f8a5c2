// Stand-in for the ABL parser library's reference to a field or a variable: FIELD_REF holding the name.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;
import org.quavirex.treeparser.symbols.FieldBuffer;
import org.quavirex.treeparser.symbols.Variable;

import eu.dalderix.pct.elements.DataType;

public class FieldRefNode extends ExpressionNode {
  private boolean staticReference;

  public FieldRefNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public void setStaticReference(boolean staticReference) {
    this.staticReference = staticReference;
  }

  /**
   * A class name used as the receiver of a static member.
   */
  public boolean isStaticReference() {
    return staticReference;
  }

  /**
   * 1105 for a variable, else the store type of the field's table.
   */
  public int getStoreType() {
    if (getSymbol() instanceof Variable) {
      return 1105;
    }
    if (getSymbol() instanceof FieldBuffer) {
      return ((FieldBuffer) getSymbol()).getBuffer().getTable().getStoretype();
    }
    return 0;
  }

  @Override
  public DataType getDataType() {
    if (getSymbol() instanceof Variable) {
      return ((Variable) getSymbol()).getDataType();
    }
    if (getSymbol() instanceof FieldBuffer) {
      return ((FieldBuffer) getSymbol()).getField().getDataType();
    }
    return DataType.UNKNOWN;
  }
}
