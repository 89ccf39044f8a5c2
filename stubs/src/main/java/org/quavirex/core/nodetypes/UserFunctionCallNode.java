// Stand-in for the ABL parser library's call of a user-defined function; its text is the function name.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class UserFunctionCallNode extends ExpressionNode {

  public UserFunctionCallNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }
}
