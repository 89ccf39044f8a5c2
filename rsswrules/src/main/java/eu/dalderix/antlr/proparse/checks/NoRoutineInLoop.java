/*
 * Reports calls to user-defined functions and local methods inside loop conditions, leaving out
 * names listed in the safeRoutines property. initialize must run before execute, because it fills
 * the lower-cased lookup set from that property. execute picks the condition of each
 * BLOCK_ITERATOR or WHILE node. reportRoutineCallsInLoop then raises at most one issue per
 * condition, on the enclosing statement, with one secondary location for each unsafe call.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * No user-defined method or function call in loop conditions.
 * These calls are a high performance impact: each loop execution requires a
 * function call.
 * 
 *
 */
@Rule(priority = Priority.MINOR, name = "Don't use function or method calls in loop conditions",
  tags = {"rssw", "performance"}, status = "BETA")
@SqaleConstantRemediation("1h")
@ExcludeFromProfile
public class NoRoutineInLoop extends AbstractCommercialRule
{
   // This is a comma-separated list of routine names, compared without regard to case.
   @RuleProperty(description = "Safe methods / functions", defaultValue = "")
   public String safeRoutines = "";

   // This set is filled only in initialize, so it stays empty if initialize is never called.
   private Set<String> safeRoutineSet = new HashSet<>();

   @Override
   public void initialize()
   {
      super.initialize();

      // For example, " Foo, ,Bar " yields the entries foo and bar. Empty pieces are dropped and
      // whitespace is trimmed.
      for (String routine : Splitter.on(',').omitEmptyStrings().trimResults().split(safeRoutines))
      {
         safeRoutineSet.add(routine.toLowerCase());
      }
   }

   /**
    * Report calls to user-defined routines in loop condition.
    * 
    * @param file
    * @param loopCondition
    */
   private void reportRoutineCallsInLoop(InputFile file, JPNode loopCondition)
   {
      // The issue is created lazily on the first unsafe call, so a condition that calls only safe
      // routines produces no issue.
      NewIssue issue = null;

      for (JPNode node : loopCondition.query(ABLNodeType.LOCAL_METHOD_REF, ABLNodeType.USER_FUNC))
      {
         if (!safeRoutineSet.contains(node.getText().toLowerCase()))
         {
            if (issue == null)
            {
               // createIssue may return null, which is why the next block checks again. In that
               // case no locations are added and nothing is saved.
               issue = createIssue(file, loopCondition.getStatement(), "Loop condition contains call to external function / method", true);
            }

            if (issue != null)
            {
               InputFile nodeFile = getInputFile(file, node);

               if (nodeFile != null)
               {
                  NewIssueLocation location = issue.newLocation().on(nodeFile);
                  // Only the start column is reduced by one; the end column is passed to newRange
                  // unchanged.
                  location.at(nodeFile.newRange(node.getLine(), node.getColumn() - 1, node.getEndLine(), node.getEndColumn()));
                  location.message("Call to " + node.getText());
                  issue.addLocation(location);
               }
            }
         }
      }

      // The issue is saved once, after all of its call locations have been attached.
      if (issue != null)
      {
         issue.save();
      }
   }

   @Override
   public String getNoSonarKeyword()
   {
      return "noroutineinloop";
   }

   @Override
   public void execute(InputFile file, Object result)
   {
      ParseUnit unit = (ParseUnit) result;

      // A WHILE node is scanned in full. A BLOCK_ITERATOR node with fewer than five children also
      // falls to the else branch and is scanned in full.
      for (JPNode node : unit.getTopNode().query(ABLNodeType.BLOCK_ITERATOR, ABLNodeType.WHILE))
      {
         // The condition is the 5th child of BLOCK_ITERATOR.
         if ((node.getNodeType() == ABLNodeType.BLOCK_ITERATOR) && (node.getNumberOfChildren() >= 5))
         {
            reportRoutineCallsInLoop(file, node.getDirectChildren().get(4));
         }
         else
         {
            reportRoutineCallsInLoop(file, node);
         }
      }
   }
}
