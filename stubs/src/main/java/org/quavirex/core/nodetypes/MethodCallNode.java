// Stand-in for the ABL parser library's method call node: receiver, colon, method name, parameters.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class MethodCallNode extends ExpressionNode {

  public MethodCallNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public String getMethodName() {
    return getDirectChildren().get(2).getText();
  }
}
