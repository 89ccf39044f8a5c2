/*
 * Reports each READKEY statement as an issue on its statement head node.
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

@Rule(name = "Keyword 'READKEY'", priority = Priority.BLOCKER, tags = { "rssw", "deprecation" })
@SqaleConstantRemediation("1d")
public class ReadkeyKeyword extends AbstractCommercialRule {

  @Override
  public String getNoSonarKeyword() {
    return "readkeykeyword";
  }

  @Override
  public void execute(InputFile inputFile, Object unitObject) {
    ParseUnit unit = (ParseUnit) unitObject;
    // queryStateHead returns statement heads, so a single READKEY statement produces one issue.
    for (JPNode node : unit.getTopNode().queryStateHead(ABLNodeType.READKEY)) {
      reportIssue(inputFile, node, "READKEY keyword detected", true);
    }
  }

}
