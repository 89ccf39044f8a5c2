// Stand-in for the ABL parser library's class name node, with the name qualified through the USING statements.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;

public class TypeNameNode extends JPNode {
  private String qualName;

  public TypeNameNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public void setQualName(String qualName) {
    this.qualName = qualName;
  }

  public String getQualName() {
    return qualName == null ? getText() : qualName;
  }
}
