// Stand-in for the ABL parser library's literal node: a number, a string, a logical or the unknown value.
package org.quavirex.core.nodetypes;

import java.math.BigInteger;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;

import eu.dalderix.pct.elements.DataType;

public class ConstantNode extends ExpressionNode {

  public ConstantNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  @Override
  public DataType getDataType() {
    JPNode literal = getFirstChild();
    switch (literal == null ? ABLNodeType.INVALID_NODE : literal.getNodeType()) {
      case QSTRING:
        return DataType.CHARACTER;
      case NUMBER:
        if (literal.getText().indexOf('.') >= 0) {
          return DataType.DECIMAL;
        }
        // An integer beyond INT64 is a DECIMAL
        BigInteger value = new BigInteger(literal.getText());
        return value.bitLength() > 63 ? DataType.DECIMAL : (value.longValue() > Integer.MAX_VALUE ? DataType.INT64 : DataType.INTEGER);
      case TRUE: case FALSE: case YES: case NO:
        return DataType.LOGICAL;
      default:
        return DataType.UNKNOWN;
    }
  }
}
