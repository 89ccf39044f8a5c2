// Stand-in for the ABL parser library's IF statement node: condition, THEN, statement, ELSE [statement].
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;

public class IfStatementNode extends StatementBlockNode {

  public IfStatementNode(ProToken token) {
    super(ABLNodeType.IF, token);
  }

  public JPNode getThenNode() {
    return findDirectChild(ABLNodeType.THEN);
  }

  public IStatement getThenBlockOrNode() {
    JPNode then = getThenNode();
    return then == null || then.getNextSibling() == null ? null : then.getNextSibling().asIStatement();
  }

  public JPNode getElseNode() {
    return findDirectChild(ABLNodeType.ELSE);
  }

  public IStatement getElseBlockOrNode() {
    JPNode elseNode = getElseNode();
    return elseNode == null || elseNode.getFirstChild() == null ? null : elseNode.getFirstChild().asIStatement();
  }

  @Override
  public IStatement getFirstStatement() {
    return getThenBlockOrNode();
  }
}
