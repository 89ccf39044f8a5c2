// Stand-in for the ABL parser library's expression node base: the data type its subclasses compute.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;

import eu.dalderix.pct.elements.DataType;

public class ExpressionNode extends JPNode implements IExpression {

  public ExpressionNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  private DataType dataType = DataType.UNKNOWN;

  /**
   * The type of a call, set by the tree parser: a function's RETURNS type, a method's return type.
   */
  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }

  @Override
  public DataType getDataType() {
    return dataType;
  }
}
