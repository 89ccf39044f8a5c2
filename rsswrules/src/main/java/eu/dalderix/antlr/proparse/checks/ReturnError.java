/*
 * Reports each RETURN statement whose first child is ERROR with nothing after it but a period.
 * Only the statement head's first child and that child's next sibling are inspected.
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
 * RETURN ERROR statement should be replaced by the RETURN ERROR &lt;message&gt; form.
 *
 */
@Rule(priority = Priority.INFO, name = "RETURN ERROR without expression", tags = { "rssw", "prolint" })
@SqaleConstantRemediation("1h")
public class ReturnError extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "errortext";
    }

    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit) lUnit;

        for (JPNode lNode : lParseUnit.getTopNode().queryStateHead(ABLNodeType.RETURN)) {
            JPNode lErrorNode = lNode.getFirstChild();

            if (lErrorNode != null && lErrorNode.getNodeType() == ABLNodeType.ERROR) {
                // return error, next node should be a period 
                JPNode lTmpNode = lErrorNode.getNextSibling();
                // A missing sibling and a period both mean that no expression follows. RETURN
                // ERROR. is reported, while RETURN ERROR "Bad input". is not, because the string
                // node sits between ERROR and the period.
                if (lTmpNode == null || lTmpNode.getNodeType() == ABLNodeType.PERIOD) {
                    reportIssue(lInputFile, lNode, "RETURN ERROR without expression");
                }
            }
        }
    }

}
