/*
 * Reports every unary plus in the parse unit: expression nodes are queried from the top node, and
 * each one that is a SingleArgumentExpression with node type UNARY_PLUS gets an issue on that
 * node.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.SingleArgumentExpression;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    priority = Priority.INFO,
    name = "Unary PLUS operator is unnecessary",
    tags = { "rssw", "clumsy" })
@SqaleConstantRemediation("1min")
public class UnaryPlus extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object tree) {
        ParseUnit unit = (ParseUnit) tree;
        // query2 filters nodes with the JPNode::isIExpression predicate, so only expression nodes
        // reach the class and type test.
        for (JPNode expr : unit.getTopNode().query2(JPNode::isIExpression)) {
            if (expr instanceof SingleArgumentExpression
                    && expr.getNodeType() == ABLNodeType.UNARY_PLUS) {
                reportIssue(file, expr, "Unary PLUS operator is unnecessary", true);
            }
        }
    }

}
