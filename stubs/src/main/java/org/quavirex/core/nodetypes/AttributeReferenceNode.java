// Stand-in for the ABL parser library's attribute reference node: receiver, colon, attribute name, and its type.
package org.quavirex.core.nodetypes;

import java.util.Locale;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ProToken;

import eu.dalderix.pct.elements.DataType;

public class AttributeReferenceNode extends ExpressionNode {
  // The attributes that give a handle
  private static final Set<String> HANDLE_ATTRIBUTES = Set.of("AFTER-BUFFER", "AFTER-TABLE", "BEFORE-BUFFER", "BEFORE-TABLE",
      "BUFFER-HANDLE", "CHILD-BUFFER", "CURRENT-COLUMN", "CURRENT-ITERATION", "CURRENT-WINDOW", "DATA-SOURCE", "DATASET",
      "DEFAULT-BUFFER-HANDLE", "FIRST-BUFFER", "FIRST-CHILD", "FIRST-COLUMN", "FIRST-DATASET", "FIRST-DATA-SOURCE",
      "FIRST-PROCEDURE", "FIRST-QUERY", "FIRST-SERVER", "FIRST-SOCKET", "FIRST-TAB-ITEM", "FRAME", "HANDLE",
      "INSTANTIATING-PROCEDURE", "LAST-CHILD", "LAST-PROCEDURE", "LAST-TAB-ITEM", "MENU-BAR", "NEXT-COLUMN", "NEXT-SIBLING",
      "NEXT-TAB-ITEM", "OWNER", "PARENT", "PARENT-BUFFER", "PARENT-RELATION", "POPUP-MENU", "PREV-COLUMN", "PREV-SIBLING",
      "PREV-TAB-ITEM", "QUERY", "SIDE-LABEL-HANDLE", "TABLE-HANDLE", "TOP-NAV-QUERY", "WINDOW");

  public AttributeReferenceNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public String getAttributeName() {
    return getDirectChildren().get(2).getText();
  }

  /**
   * The type of the member that the tree parser found, else HANDLE for the attributes that give a handle.
   */
  @Override
  public DataType getDataType() {
    DataType type = super.getDataType();
    return type == DataType.UNKNOWN && getNumberOfChildren() > 2
        && HANDLE_ATTRIBUTES.contains(getAttributeName().toUpperCase(Locale.ROOT)) ? DataType.HANDLE : type;
  }
}
