/*
 * Reports a variable declared as NEW GLOBAL SHARED. It walks every statement headed by DEFINE and
 * flags those whose second node type is VARIABLE and that contain both the NEW and GLOBAL
 * keywords, anchoring the issue on the DEFINE node.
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

@Rule(priority = Priority.CRITICAL, name = "Avoid using GLOBAL SHARED variables", tags = { "rssw", "sharedvars" })
@SqaleConstantRemediation("1h")
public class GlobalSharedVariable extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        // Replaces the base class's keyword with the fixed text globalshared.
        return "globalshared";
    }

    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit) lUnit;

        // Only statement heads of type DEFINE are visited, so DEFINE tokens inside other
        // statements are not examined.
        for (JPNode lDefine : lParseUnit.getTopNode().queryStateHead(ABLNodeType.DEFINE)) {
            // Only the NEW GLOBAL SHARED declaration is reported, not the SHARED definitions that
            // use it.
            if (lDefine.asIStatement().getNodeType2() == ABLNodeType.VARIABLE
                    && !lDefine.query(ABLNodeType.NEW).isEmpty()
                    && !lDefine.query(ABLNodeType.GLOBAL).isEmpty()) {
                // A matching statement is reported once, no matter how often NEW or GLOBAL occur
                // in it.
                reportIssue(lInputFile, lDefine, "NEW GLOBAL SHARED variable declared");
            }
        }
    }

}
