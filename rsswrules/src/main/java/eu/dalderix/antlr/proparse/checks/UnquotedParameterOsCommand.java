/*
 * Reports unquoted strings in OS-CREATE-DIR and OS-COMMAND statements by collecting the
 * TYPELESS_TOKEN nodes of each such statement. Any such token in OS-CREATE-DIR is reported.
 * OS-COMMAND is reported unless its tokens are a single quoted string. Each issue is placed on the
 * first token.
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

@Rule(
    priority = Priority.INFO,
    name = "Unquoted string in OS-* command",
    tags = { "rssw", "clumsy" })
@SqaleConstantRemediation("5min")
public class UnquotedParameterOsCommand extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object tree) {
        ParseUnit u = (ParseUnit) tree;
        for (JPNode parent : u.getTopNode().queryStateHead(ABLNodeType.OSCREATEDIR,
                ABLNodeType.OSCOMMAND)) {
            List<JPNode> tokenList = parent.queryCurrentStatement(ABLNodeType.TYPELESS_TOKEN);
            if (!tokenList.isEmpty()) {
                if (parent.getNodeType() == ABLNodeType.OSCREATEDIR) {
                    reportIssue(file, tokenList.get(0),
                            "OS-CREATE-DIR statement contains unquoted strings", true);
                } else if (parent.getNodeType() == ABLNodeType.OSCOMMAND) {
                    // A lone token whose first and last characters are the same quote passes:
                    // "c:\windows" starts and ends with a double quote. A bare c:\windows starts
                    // with 'c' and is reported, as is any statement with two or more tokens.
                    char first = tokenList.get(0).getText().charAt(0);
                    char last = tokenList.get(0).getText().charAt(tokenList.get(0).getText().length()
                            - 1);
                    // Quoted string like "c:\windows" is ok
                    if (tokenList.size() > 1 || (first != '\'' && first != '"') || first != last) {
                        reportIssue(file, tokenList.get(0),
                                "OS-COMMAND statement contains unquoted strings", true);
                    }
                }
            }
        }
    }

}
