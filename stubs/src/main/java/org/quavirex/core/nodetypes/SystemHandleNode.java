// Stand-in for the ABL parser library's system handle reference node (THIS-OBJECT, SUPER, ERROR-STATUS ...).
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class SystemHandleNode extends ExpressionNode {

  public SystemHandleNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }
}
