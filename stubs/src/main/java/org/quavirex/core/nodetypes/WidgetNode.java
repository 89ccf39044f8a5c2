// Stand-in for the ABL parser library's widget reference node.
package org.quavirex.core.nodetypes;

import eu.dalderix.pct.elements.DataType;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

public class WidgetNode extends ExpressionNode {

  public WidgetNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  @Override
  public DataType getDataType() {
    return DataType.HANDLE;
  }
}
