/*
 * Reports DEFINE statements whose secondary statement type is WORKTABLE, placing the issue on the
 * WORKTABLE keyword node.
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

@Rule(name="Use TEMP-TABLE instead of WORK-TABLE and WORKFILE", priority=Priority.CRITICAL, tags={"rssw", "deprecation"})
@SqaleConstantRemediation("8h")
public class WorkTableKeyword extends AbstractCommercialRule {

   @Override
   public String getNoSonarKeyword() {
      return "worktablekeyword";
   }

   @Override
   public void execute(InputFile inputFile, Object ctx) {
      ParseUnit unit = (ParseUnit) ctx;

      for (JPNode definition : unit.getTopNode().queryStateHead(ABLNodeType.DEFINE)) {
         // getNodeType2 identifies which kind of DEFINE the statement head introduces; other
         // DEFINE statements are ignored.
         if (definition.asIStatement().getNodeType2() == ABLNodeType.WORKTABLE) {
            JPNode workTable = definition.findDirectChild(ABLNodeType.WORKTABLE);
            // When no direct WORKTABLE child is found, the statement is skipped without an issue.
            if (workTable != null) {
               reportIssue(inputFile, workTable, "DEFINE WORK-TABLE detected", true);
            }
         }
      }
   }
}
