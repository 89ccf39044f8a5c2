// Stand-in for the ABL parser library's array element reference: variable expression [ offset expression ].
package org.quavirex.core.nodetypes;

import eu.dalderix.pct.elements.DataType;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class ArrayReferenceNode extends ExpressionNode {

  public ArrayReferenceNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public IExpression getVariableExpression() {
    return getFirstChild().asIExpression();
  }

  public IExpression getOffsetExpression() {
    return getDirectChildren().get(2).asIExpression();
  }

  /**
   * An element has the type of its variable.
   */
  @Override
  public DataType getDataType() {
    return getVariableExpression().getDataType();
  }
}
