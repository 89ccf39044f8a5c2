/*
 * Reports every DISABLE statement that disables triggers. execute collects all DISABLE statement
 * heads in the unit and raises one issue on each one that contains a TRIGGERS node anywhere below
 * it.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.INFO, name = "Disable triggers", tags = { "rssw", "prolint", "vulnerability" })
@SqaleConstantRemediation("1h")
public class DisableTriggers extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "dbtrigger";
    }

    @Override
    public void execute(InputFile file, Object contextObj) {
        ParseUnit parseUnit = (ParseUnit) contextObj;
        JPNode topNode = parseUnit.getTopNode();
        List<JPNode> disableNodes = topNode.queryStateHead(ABLNodeType.DISABLE);

        for (final JPNode node : disableNodes) {
            // The TRIGGERS node may be at any depth under the statement, not only a direct child.
            if (!node.query(ABLNodeType.TRIGGERS).isEmpty()) {
                reportIssue(file, node, "Trigger disabled");
            }
        }
    }

}
