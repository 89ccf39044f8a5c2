// Stand-in for the ABL parser library's system handle reference node (THIS-OBJECT, SUPER, ERROR-STATUS ...).
package org.quavirex.core.nodetypes;

import eu.dalderix.pct.elements.DataType;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class SystemHandleNode extends ExpressionNode {

  public SystemHandleNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  /**
   * THIS-OBJECT and SUPER are objects of this class and of its parent; the other system handles are handles.
   */
  @Override
  public DataType getDataType() {
    ABLNodeType handle = getFirstChild().getNodeType();
    return handle == ABLNodeType.THISOBJECT || handle == ABLNodeType.SUPER ? super.getDataType() : DataType.HANDLE;
  }
}
