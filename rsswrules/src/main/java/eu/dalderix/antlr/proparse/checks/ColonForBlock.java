/*
 * Finds code blocks whose header ends with a period rather than a colon and reports each one on
 * that period. The three predicates are combined into colonBlockFilter, which query2 applies
 * across the tree. Blocks whose parent is a PROCEDURE carrying an EXTERNAL option are left out.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;
import java.util.function.Predicate;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
  priority = Priority.INFO,
  name = "Use colon instead of period to start a code block",
  tags = {"rssw", "style"})
@SqaleConstantRemediation("1min")
public class ColonForBlock extends AbstractCommercialRule {
  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    final List<JPNode> l = pu.getTopNode().query2(colonBlockFilter);

    for (JPNode n : l) {
      // The issue points at the period token before the block, not at the block node itself.
      reportIssue(file, n.getPreviousNode(), "Use colon instead of period to start a code block", true);
    }
  }

  private static final Predicate<JPNode> isCodeBlock = node -> {
    if (node.getNodeType() == ABLNodeType.CODE_BLOCK) {
      return true;
    }
    return false;
  };

  // The previous node is the period ending the block header
  private static final Predicate<JPNode> followsPeriod = node -> {
    if ((node.getPreviousNode() != null) && (node.getPreviousNode().getType() == ABLNodeType.PERIOD.getType())) {
      return true;
    }
    return false;
  };

  // A PROCEDURE node with a direct EXTERNAL child is excluded, so its block is not reported even
  // when a period precedes it.
  private static final Predicate<JPNode> notExternalProcedure = node -> {
    if ((node.getParent() != null) && (node.getParent().getNodeType() == ABLNodeType.PROCEDURE)
      && (node.getParent().findDirectChild(ABLNodeType.EXTERNAL) != null)) {
      return false;
    }
    return true;
  };

  // and() short-circuits, so the cheap node type test runs before any neighbour or parent lookups.
  private static final Predicate<JPNode> colonBlockFilter = isCodeBlock.and(followsPeriod).and(notExternalProcedure);

}
