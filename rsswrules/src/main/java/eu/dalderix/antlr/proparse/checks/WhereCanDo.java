/*
 * Reports every CAN-DO function call under a WHERE clause of the unit, one issue per call.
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

@Rule(priority=Priority.MAJOR, name="CAN-DO in WHERE clause", tags={"rssw", "prolint", "performance"})
@SqaleConstantRemediation("2h")
public class WhereCanDo extends AbstractCommercialRule {

   @Override
   public String getNoSonarKeyword() {
      return "where-cando";
   }

   @Override
   public void execute(InputFile file, Object ctx) {
      ParseUnit unit = (ParseUnit) ctx;

      for (JPNode where : unit.getTopNode().query(ABLNodeType.WHERE)) {
         // The CANDO nodes come from a subtree query on the WHERE node, so calls nested inside
         // parentheses or other expressions are found as well.
         List<JPNode> canDos = where.query(ABLNodeType.CANDO);
         for (JPNode canDo : canDos) {
            reportIssue(file, canDo, "CAN-DO function used in WHERE clause", true);
         }
      }
   }
}
