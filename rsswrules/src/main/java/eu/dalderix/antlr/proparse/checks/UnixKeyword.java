/*
 * Flags the deprecated UNIX keyword by raising one issue on each statement that begins with it.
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
    name = "Keyword 'UNIX'",
    priority = Priority.MINOR,
    tags = { "rssw", "deprecation" })
@SqaleConstantRemediation("30min")
public class UnixKeyword extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "unixkeyword";
    }


    @Override
    public void execute(InputFile file, Object tree) {
        // The cast fails with a ClassCastException if the tree is not a ParseUnit.
        ParseUnit unit = (ParseUnit) tree;

        // Only statements headed by UNIX are reported, not other occurrences of the keyword.
        for (JPNode expr : unit.getTopNode().queryStateHead(ABLNodeType.UNIX)) {
            reportIssue(file, expr, "UNIX keyword detected", true);
        }
    }

}
