// Stand-in for the ABL parser library's call of a method of the current class; its text is the method name.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class LocalMethodCallNode extends ExpressionNode {

  public LocalMethodCallNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public String getMethodName() {
    return getText();
  }
}
