/*
 * Reports user-defined functions and value-returning methods whose body has no RETURN statement.
 * execute returns at once for interface units. Otherwise it iterates the root scope's routines and
 * inspects the root block node of each routine scope. Forward declarations and abstract methods
 * are skipped. An UNDO statement with a direct THROW or RETURN child also stops the report.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Routine;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * All userdefined function / methods must have a RETURN statement.
 * 
 *
 */
@Rule(priority = Priority.INFO, name = "No RETURN in function or method",
  tags = {"rssw", "bug"})
@SqaleConstantRemediation("30min")
public class NoReturnInFuncOrMethod extends AbstractCommercialRule
{
   @Override
   public void execute(InputFile file, Object result)
   {
      ParseUnit unit = (ParseUnit) result;

      // Nothing is reported for an interface unit.
      if (unit.getRootScope().isInterface())
      {
         return;
      }

      for (Routine routine : unit.getRootScope().getRoutines())
      {
         if (routine.getProgressType() == ABLNodeType.FUNCTION.getType())
         {
            // Function should have a RETURN and no IN FORWARDS statement
            JPNode root = routine.getRoutineScope().getRootBlock().getNode();

            // A function whose statement contains IN or FORWARDS nodes is treated as having no
            // body to check. Only functions without such nodes and without any RETURN statement
            // head go on to the UNDO check.
            if (root.queryCurrentStatement(ABLNodeType.IN, ABLNodeType.FORWARDS).isEmpty() &&
                root.queryStateHead(ABLNodeType.RETURN).isEmpty())
            {
               // No RETURN statement. However, if function contains an UNDO / THROW statement, then its not reported.
               boolean undo = false;

               // For example, UNDO, THROW … has a direct THROW child and counts as an exit, so the
               // function is not reported. A plain UNDO without THROW or RETURN does not count as
               // an exit.
               for (JPNode exitNode : root.queryStateHead(ABLNodeType.UNDO))
               {
                  if ((exitNode.findDirectChild(ABLNodeType.THROW) != null) ||
                      (exitNode.findDirectChild(ABLNodeType.RETURN) != null))
                  {
                     undo = true;
                     break;
                  }
               }

               if (!undo)
               {
                  reportIssue(file, root, "No RETURN statement in function");
               }
            }
         }

         if (routine.getProgressType() == ABLNodeType.METHOD.getType())
         {
            // Non-abstract method that returns a value should have a RETURN statement

            DataType dt = routine.getReturnDatatypeNode();

            // Methods with no return type node or a VOID return type need no RETURN and are
            // skipped.
            if ((dt != null) && (dt != DataType.VOID))
            {
               JPNode root = routine.getRoutineScope().getRootBlock().getNode();

               // query searches the whole subtree of the root node, so an ABSTRACT node anywhere
               // beneath it skips the method.
               if (root.query(ABLNodeType.ABSTRACT).isEmpty())
               {
                  if (root.queryStateHead(ABLNodeType.RETURN).isEmpty())
                  {
                     // No RETURN statement. However, if method contains an UNDO / THROW statement, then its not reported.
                     boolean undo = false;

                     // This is the same exit test as for functions: an UNDO with a direct THROW or
                     // RETURN child suppresses the report.
                     for (JPNode exitNode : root.queryStateHead(ABLNodeType.UNDO))
                     {
                        if ((exitNode.findDirectChild(ABLNodeType.THROW) != null) ||
                            (exitNode.findDirectChild(ABLNodeType.RETURN) != null))
                        {
                           undo = true;
                           break;
                        }
                     }

                     if (!undo)
                     {
                        reportIssue(file, root, "No RETURN statement in method");
                     }
                  }
               }
            }
         }
      }
   }
}
