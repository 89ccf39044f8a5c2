/*
 * Reports RETURN, NEXT, LEAVE, UNDO and THROW statements found under each FINALLY statement of the
 * parse unit. A match is reported only when the statement's enclosing block is the same as the
 * FINALLY statement's enclosing block.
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
 * No flow-control statement in FINALLY block.
 * 
 *
 */
@Rule(priority = Priority.CRITICAL, name = "Flow-control statements in FINALLY block",
  tags = {"rssw", "suspicious", "bug"})
@SqaleConstantRemediation("15min")
public class NoReturnInFinally extends AbstractCommercialRule
{
   @Override
   public String getNoSonarKeyword()
   {
      return "returnfinally";
   }

   @Override
   public void execute(InputFile file, Object result)
   {
      ParseUnit unit = (ParseUnit) result;

      for (JPNode finally_ : unit.getTopNode().queryStateHead(ABLNodeType.FINALLY))
      {
         for (JPNode stmt : finally_.queryStateHead(ABLNodeType.RETURN, ABLNodeType.NEXT, ABLNodeType.LEAVE,
             ABLNodeType.UNDO, ABLNodeType.THROW))
         {
            // Matches whose enclosing block differs from that of the FINALLY statement are
            // skipped, so they produce no issue.
            if (stmt.asIStatement().getEnclosingBlock() == finally_.asIStatement().getEnclosingBlock())
            {
               reportIssue(file, stmt, "Flow-control statement found in FINALLY block", true);
            }
         }
      }
   }
}
