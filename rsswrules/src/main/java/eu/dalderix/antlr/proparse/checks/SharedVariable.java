/*
 * Reports DEFINE statements that create a NEW SHARED variable, keeping NEW GLOBAL SHARED ones out.
 * Example: DEFINE NEW SHARED VARIABLE x AS INTEGER. is reported. DEFINE SHARED VARIABLE x AS
 * INTEGER. has no NEW and is not, and DEFINE NEW GLOBAL SHARED VARIABLE is excluded by the GLOBAL
 * test.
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

@Rule(priority = Priority.CRITICAL, name = "Avoid using SHARED variables", tags = { "rssw", "sharedvars" })
@SqaleConstantRemediation("1h")
public class SharedVariable extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "shared";
    }

    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit) lUnit;

        for (JPNode lNode : lParseUnit.getTopNode().queryStateHead(ABLNodeType.DEFINE)) {

            // Both keyword tests search the whole statement subtree, not only its direct children.
            if (lNode.asIStatement().getNodeType2() == ABLNodeType.VARIABLE
                    // NEW keyword present 
                    && lNode.query(ABLNodeType.NEW).size() > 0
                    // but not NEW GLOBAL SHARED
                    && lNode.query(ABLNodeType.GLOBAL).isEmpty()) {
                reportIssue(lInputFile, lNode, "NEW SHARED variable declared");
            }
        }
    }

}
