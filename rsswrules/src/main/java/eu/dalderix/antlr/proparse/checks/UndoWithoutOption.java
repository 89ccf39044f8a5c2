/*
 * Reports UNDO without an option. An UNDO statement head is reported when no COMMA node lies below
 * it. An UNDO inside a DEFINE statement is ignored, and one inside an ON statement is reported
 * when the whole ON statement has no COMMA. An UNDO inside any other statement is not reported.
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

@Rule(
    priority = Priority.CRITICAL,
    name = "UNDO statement without option",
    tags = { "rssw", "bug", "prolint" })
@SqaleConstantRemediation("30min")
public class UndoWithoutOption extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "undoretry";
    }


    @Override
    public void execute(InputFile file, Object tree) {
        ParseUnit unit = (ParseUnit) tree;
        for (JPNode node : unit.getTopNode().query(ABLNodeType.UNDO)) {
            if (node.isStateHead()) {
                if (node.query(ABLNodeType.COMMA).isEmpty()) {
                    reportIssue(file, node, "No option provided on the UNDO statement", true);
                }
            } else {
                if (node.getStatement().getNodeType() == ABLNodeType.DEFINE) {
                    // Ignore define event
                } else if (node.getStatement().getNodeType() == ABLNodeType.ON) {
                    // The search covers the entire ON statement, not just the UNDO node, so a
                    // comma anywhere in it prevents the issue.
                    if (node.getStatement().query(ABLNodeType.COMMA).isEmpty()) {
                        reportIssue(file, node, "No option provided on the UNDO statement", true);
                    }
                }
            }
        }
    }

}
