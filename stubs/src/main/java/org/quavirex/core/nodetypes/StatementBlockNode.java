// Stand-in for the ABL parser library's node of a block statement (DO, FOR, PROCEDURE ...) or of the program root.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;

public class StatementBlockNode extends JPNode implements IStatementBlock {

  public StatementBlockNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  @Override
  public IStatement getFirstStatement() {
    JPNode body = getNodeType() == ABLNodeType.PROGRAM_ROOT ? this : findDirectChild(ABLNodeType.CODE_BLOCK);
    if (body == null) {
      // CASE holds its WHEN and OTHERWISE branches, they hold their statement directly
      body = this;
    }
    for (JPNode n : body.getDirectChildren()) {
      if (n.isStateHead() || n.getNodeType() == ABLNodeType.WHEN || n.getNodeType() == ABLNodeType.OTHERWISE) {
        return n;
      }
    }
    return null;
  }
}
