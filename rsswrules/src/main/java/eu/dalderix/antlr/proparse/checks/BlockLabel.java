/*
 * Finds NEXT and LEAVE nodes that head a statement and reports each one with no block label
 * anywhere in its subtree.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Report on usage of LEAVE or NEXT statements without block label.
 */
@Rule(priority = Priority.MINOR, name = "Block label", tags = { "rssw", "prolint" })
@SqaleConstantRemediation("15min")
public class BlockLabel extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.NEXT, ABLNodeType.LEAVE)) {
            // NEXT or LEAVE tokens that do not head a statement are ignored. Any BLOCK_LABEL found
            // under the statement satisfies the check.
            if (node.isStateHead() && node.query(ABLNodeType.BLOCK_LABEL).isEmpty()) {
                reportIssue(file, node, "LEAVE or NEXT without block label", true);
            }
        }
    }

}
