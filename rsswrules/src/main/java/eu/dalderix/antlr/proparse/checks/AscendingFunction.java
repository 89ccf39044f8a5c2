/*
 * Reports each use of ASCENDING as a built-in function call and suggests ASC instead. ASCENDING
 * tokens that appear in any other position are left alone.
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
 * Report on ASCENDING function call, which should be replaced with ASC.
 */
@Rule(priority = Priority.INFO, name = "ASCENDING function usage", tags = { "rssw", "migration" })
@SqaleConstantRemediation("1min")
public class AscendingFunction extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.ASCENDING)) {
            // The parent must exist and be a BUILTIN_FUNCTION node. The null check covers a token
            // that has no parent.
            if (node.getParent() != null && node.getParent().getNodeType() == ABLNodeType.BUILTIN_FUNCTION) {
                reportIssue(file, node, "Replace ASCENDING function call with ASC", true);
            }
        }
    }

}
