/*
 * Reports each FIELDS node that is directly followed by an opening and a closing parenthesis, as
 * in FIELDS ( ), which names no field.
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

@Rule(priority = Priority.INFO,
    name = "Empty FIELDS attribute in query",
    tags = {"rssw", "migration"})
@SqaleConstantRemediation("30min")
public class EmptyFieldsList extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "emptyfields";
    }
    
    @Override
    public void execute(InputFile file, Object object) {
        ParseUnit unit = (ParseUnit)object;
        
        List<JPNode> fields = unit.getTopNode().query(ABLNodeType.FIELDS);
        for (JPNode node : fields) {
            // Looks two tokens ahead: for FIELDS () the next node is LEFTPAREN and the one after
            // it RIGHTPAREN, while FIELDS (name) fails the second test and is not reported.
            if (node.getNextNode() != null && node.getNextNode().getNodeType() == ABLNodeType.LEFTPAREN &&
                    node.getNextNode().getNextNode().getNodeType() == ABLNodeType.RIGHTPAREN)
                reportIssue(file, node, "Empty FIELDS attribute", true);
        }
    }
}
