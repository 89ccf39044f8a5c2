// Stand-in for the ABL parser library's binary operator node: the operator token with its two operands.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

import eu.dalderix.pct.elements.DataType;

public class TwoArgumentsExpression extends ExpressionNode {

  public TwoArgumentsExpression(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public IExpression getLeftExpression() {
    return getDirectChildren().get(0).asIExpression();
  }

  public IExpression getRightExpression() {
    return getDirectChildren().get(1).asIExpression();
  }

  @Override
  public DataType getDataType() {
    switch (getNodeType()) {
      case PLUS: case MINUS: case MULTIPLY: case SLASH: case MODULO:
        return arithmetic(getLeftExpression().getDataType(), getRightExpression().getDataType());
      default:
        return DataType.LOGICAL;
    }
  }

  private DataType arithmetic(DataType left, DataType right) {
    // The difference of two date-times is in milliseconds
    if (getNodeType() == ABLNodeType.MINUS && (left == DataType.DATETIME || left == DataType.DATETIME_TZ)
        && (right == DataType.DATETIME || right == DataType.DATETIME_TZ)) {
      return DataType.INT64;
    }
    if ((left == DataType.CHARACTER) || (left == DataType.LONGCHAR) || (left == DataType.DATE)
        || (left == DataType.DATETIME) || (left == DataType.DATETIME_TZ)) {
      return left;
    }
    if (getNodeType() == ABLNodeType.SLASH || left == DataType.DECIMAL || right == DataType.DECIMAL) {
      return DataType.DECIMAL;
    }
    if (left == DataType.INT64 || right == DataType.INT64) {
      return DataType.INT64;
    }
    return left == DataType.INTEGER && right == DataType.INTEGER ? DataType.INTEGER : DataType.UNKNOWN;
  }
}
