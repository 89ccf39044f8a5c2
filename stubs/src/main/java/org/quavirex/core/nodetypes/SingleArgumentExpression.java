// Stand-in for the ABL parser library's expression with one operand: parentheses, unary plus and minus, NOT.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

import eu.dalderix.pct.elements.DataType;

public class SingleArgumentExpression extends ExpressionNode {

  public SingleArgumentExpression(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public IExpression getExpression() {
    for (org.quavirex.core.JPNode n : getDirectChildren()) {
      if (n.isIExpression()) {
        return n.asIExpression();
      }
    }
    return null;
  }

  @Override
  public DataType getDataType() {
    if (getNodeType() == ABLNodeType.NOT) {
      return DataType.LOGICAL;
    }
    IExpression expr = getExpression();
    return expr == null ? DataType.UNKNOWN : expr.getDataType();
  }
}
