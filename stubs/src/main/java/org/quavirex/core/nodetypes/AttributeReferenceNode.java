// Stand-in for the ABL parser library's attribute reference node: receiver, colon, attribute name.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class AttributeReferenceNode extends ExpressionNode {

  public AttributeReferenceNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public String getAttributeName() {
    return getDirectChildren().get(2).getText();
  }
}
