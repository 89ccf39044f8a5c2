/*
 * Reports variable and property definitions whose initial value equals the default for their type.
 * execute walks the root scope and then every nested scope, and reportDefaultInitialValues filters
 * each scope's variables through isVariableDefinition before comparing the initial value by data
 * type. A definition is reported only when its initial value is present and matches the rule for
 * one of the listed primitive types. Each match produces one issue on the defining node, naming
 * the variable.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.TreeParserSymbolScope;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Do not initiliaze variables with its default value.
 * 
 * 
 */
@Rule(name = "Variables should not be initialized to default values", priority = Priority.INFO,
  tags = {"rssw", "convention"})
@SqaleConstantRemediation("2min")
@ExcludeFromProfile
public class NoInitialDefaultValue extends AbstractCommercialRule
{
   /**
    * Report variable definitions that are initialized to its default value.
    * 
    * @param file
    * @param scope
    */
   private void reportDefaultInitialValues(InputFile file, TreeParserSymbolScope scope)
   {
      for (Variable var : scope.getVariables())
      {
         // The check uses the statement that defines the variable, so variables introduced by any
         // statement other than VAR or DEFINE VARIABLE/PROPERTY are skipped.
         if (isVariableDefinition(var.getDefineNode().getStatement()))
         {
            Object initVal = var.getInitialValue();

            // A null initial value is never reported.
            if (initVal != null)
            {
               boolean match = false;

               // For example, a CHARACTER defined with INITIAL "" matches, while an INTEGER with
               // INITIAL 5 does not. Types handled by the default branch are never reported.
               switch (var.getDataType().getPrimitive())
               {
                  case CHARACTER:
                  case LONGCHAR:
                     match = "".equals(initVal);
                     break;
                     
                  case LOGICAL:
                     // These comparisons use ==, so they match only when getInitialValue returns
                     // that same shared instance, not an equal object.
                     match = initVal == Boolean.FALSE;
                     break;

                  case INTEGER:
                  case INT64:
                  case DECIMAL:
                     match = initVal == Variable.CONSTANT_ZERO;
                     break;

                  case DATE:
                  case DATETIME:
                  case DATETIME_TZ:
                     match = initVal == Variable.CONSTANT_NULL;
                     break;

                  default:
                     break;
               }
               
               if (match)
               {
                  reportIssue(file, var.getDefineNode(), MessageFormat.format("Variable {0} initialized with default value", var.getName()), true);
               }
            }
         }
      }

   }
   
   /**
    * Check for a variable node.
    * 
    * @param node
    * @return true, if node is a variable.
    */
   private static boolean isVariableDefinition(JPNode node)
   {
      // && binds tighter than ||, so a VAR statement qualifies on its own, while DEFINE qualifies
      // only when its second node type is VARIABLE or PROPERTY.
      return (node.getNodeType() == ABLNodeType.VAR) ||
             (node.getNodeType() == ABLNodeType.DEFINE) && 
             ((node.asIStatement().getNodeType2() == ABLNodeType.VARIABLE) || (node.asIStatement().getNodeType2() == ABLNodeType.PROPERTY));
   }

   @Override
   public void execute(InputFile file, Object result)
   {
      ParseUnit unit = (ParseUnit) result;

      // The root scope is checked first, then each scope returned by getChildScopesDeep.
      reportDefaultInitialValues(file, unit.getRootScope());

      for (TreeParserSymbolScope scope : unit.getRootScope().getChildScopesDeep())
      {
         reportDefaultInitialValues(file, scope);
      }
   }

}
