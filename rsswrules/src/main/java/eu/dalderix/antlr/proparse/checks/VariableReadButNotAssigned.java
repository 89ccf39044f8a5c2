/*
 * Reports non-parameter variables that are read but never written, carry no initial value and have
 * no getter with a code block. execute checks the root scope, then each nested scope except CATCH
 * scopes and scopes whose root block has a direct IN, SUPER or EXTERNAL child. LONGCHAR variables
 * and SHARED definitions are excluded, and in class root scopes UnusedVariable.isCheckedVariable
 * decides which variables are checked.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;

import java.text.MessageFormat;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.TreeParserRootSymbolScope;
import org.quavirex.treeparser.TreeParserSymbolScope;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name="Variable is read but never assigned", priority=Priority.MAJOR, tags={"rssw", "unused"})
@SqaleConstantRemediation("1h")
public class VariableReadButNotAssigned extends AbstractCommercialRule {

   private void checkReadNotAssigned(InputFile inputFile, TreeParserSymbolScope scope) {
      boolean isClass = scope instanceof TreeParserRootSymbolScope && ((TreeParserRootSymbolScope) scope).isClass();
      
      // The filters drop parameters, then LONGCHAR variables, then any variable with at least one
      // write or with no reads.
      scope.getVariables().stream()
          .filter(v -> v.getType() != Variable.Type.PARAMETER)
          .filter(v -> v.getDataType() != DataType.LONGCHAR)
          .filter(v -> v.getNumWrites() == 0 && v.getNumReads() > 0)
          .forEach(var -> {
             if (var.getDefineNode().getStatement().queryCurrentStatement(ABLNodeType.SHARED).isEmpty() &&
                   (!isClass || UnusedVariable.isCheckedVariable(var))) {
                
                // check if it has a Getter declaration
                JPNode statement = var.getDefineNode().getStatement();
                // A property whose getter contains a CODE_BLOCK computes its own value, so it is
                // not reported; a getter without a body is still reported.
                JPNode getterDecl = statement.findDirectChild(ABLNodeType.PROPERTY_GETTER);
                if (getterDecl == null || getterDecl.query(ABLNodeType.CODE_BLOCK).isEmpty()) {
                   // An initial value counts as an assignment, so variables that have one are
                   // never reported.
                   if (var.getInitialValue() == null) {
                      reportIssue(inputFile, var.getDefineNode(), MessageFormat.format("Variable {0} is read but never assigned", var.getName()), true);
                   }                  
                }
             }
          });
   }

   @Override
   public String getNoSonarKeyword() {
      return "varusage";
   }

   @Override
   public void execute(InputFile inputFile, Object ctx) {
      ParseUnit unit = (ParseUnit) ctx;

      // check root scope
      checkReadNotAssigned(inputFile, unit.getRootScope());

      // and also the child scopes, except CATCH blocks and those declared with IN, SUPER or EXTERNAL
      for (TreeParserSymbolScope scope : unit.getRootScope().getChildScopesDeep()) {
         // CATCH scopes are recognized by the node type of the scope's root block node itself.
         if (scope.getRootBlock().getNode().getNodeType() != ABLNodeType.CATCH) {
            boolean skipRule = false;
            for (JPNode bodyChild : scope.getRootBlock().getNode().getDirectChildren()) {
               if (bodyChild.getNodeType() == ABLNodeType.IN || bodyChild.getNodeType() == ABLNodeType.SUPER ||
                     bodyChild.getNodeType() == ABLNodeType.EXTERNAL) {
                  skipRule = true;
               }
            }
            if (!skipRule) {
               checkReadNotAssigned(inputFile, scope);
            }
         }
      }
   }
}
