/*
 * Flags data-losing conversions by visiting every BUILTIN_FUNCTION and LEFT_PART node of the unit
 * once. For STRING() it reports LONGCHAR or CLOB arguments. For INTEGER() it reports INT64,
 * DECIMAL or RECID arguments, class references that are not enums, enums whose getValue returns
 * INT64, and character-typed arguments whose result is assigned directly to an INT64 target. For
 * assignments it compares the target's data type with the assigned expression's. Expression types
 * come from IExpression, and class parents come from the session's type-info lookup.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;
import eu.dalderix.pct.elements.IMethodElement;
import eu.dalderix.pct.elements.ITypeInfo;
import eu.dalderix.pct.elements.PrimitiveDataType;

import java.util.Optional;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.IExpression;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name="Conversion could overflow variable ", priority=Priority.MAJOR, tags={"rssw", "bug"})
@SqaleConstantRemediation("10min")
public class VariableOverflow extends AbstractCommercialRule {

   @Override
   public String getNoSonarKeyword() {
      return "overflow";
   }

   @Override
   public void execute(InputFile file, Object ctx) {
      ParseUnit unit = (ParseUnit) ctx;

      // check STRING and INTEGER function calls, and assignments
      for (JPNode func : unit.getTopNode().query(ABLNodeType.BUILTIN_FUNCTION, ABLNodeType.LEFT_PART)) {
         if (func.getNodeType() == ABLNodeType.BUILTIN_FUNCTION) {
            if (func.getFirstChild().getNodeType() == ABLNodeType.STRING) {
               // special check for LONGCHAR / CLOB expressions cast to CHARACTER
               JPNode param = func.getFirstChild().findDirectChild(ABLNodeType.PARAMETER_ITEM).getFirstChild();
               if (param.isIExpression()) {
                  IExpression expr = param.asIExpression();
                  // Here the primitive kind is compared, whereas the INTEGER branch compares
                  // DataType constants directly.
                  if (expr.getDataType().getPrimitive() == PrimitiveDataType.LONGCHAR || 
                        expr.getDataType().getPrimitive() == PrimitiveDataType.CLOB) {
                     reportIssue(file, func.getFirstChild(), "Conversion from LONGCHAR / CLOB to CHARACTER can raise a runtime error if source expression is longer than 32kb", true);
                  }
               }
            } else if (func.getFirstChild().getNodeType() == ABLNodeType.INTEGER) {
               JPNode param = func.getFirstChild().findDirectChild(ABLNodeType.PARAMETER_ITEM).getFirstChild();
               if (param.isIExpression()) {
                  IExpression expr = param.asIExpression();
                  // DataType constants are compared by reference, so this matches only when
                  // getDataType returns those exact constants.
                  if (expr.getDataType() == DataType.INT64 || expr.getDataType() == DataType.DECIMAL ||
                        expr.getDataType() == DataType.RECID) {
                     reportIssue(file, func.getFirstChild(), String.format("Conversion from %s to INT can overflow if source expression is larger than 2^32", expr.getDataType()), true);
                  } else if (expr.getDataType().getPrimitive() == PrimitiveDataType.CLASS) {
                     ITypeInfo clazz = unit.getSupport().getProparseSession().getTypeInfo(expr.getDataType().getClassName());
                     if (clazz != null) {
                        String parentClassName = clazz.getParentTypeName();
                        ITypeInfo parentClass = null;
                        if (parentClassName != null) {
                           parentClass = unit.getSupport().getProparseSession().getTypeInfo(parentClassName);
                        }
                        // Only the direct parent is examined. A parent whose type name equals the
                        // enum base type, ignoring case, marks an enum; a missing, unresolved or
                        // different parent makes the call suspicious.
                        if (parentClass == null || !"Progress.Lang.Enum".equalsIgnoreCase(parentClass.getTypeName())) {
                           reportIssue(file, func.getFirstChild(), String.format("Suspicious usage of INTEGER function on %s reference", expr.getDataType().getClassName()), true);
                        } else {
                           // manage enums INTEGER(xxEnum)
                           Optional<? extends IMethodElement> getValue = clazz.getMethods().stream()
                                 .filter(m -> "getValue".equalsIgnoreCase(m.getName()))
                                 .findFirst();
                           if (getValue.isPresent() && getValue.get().getReturnType() == DataType.INT64) {
                              reportIssue(file, func.getFirstChild(), "Potential conversion from INT64 to INT", true);
                           }
                        }
                     }
                  } else if ((expr.getDataType() == DataType.CHARACTER || expr.getDataType() == DataType.CLOB || expr.getDataType() == DataType.LONGCHAR) &&
                        func.getParent() != null && func.getParent().getNodeType() == ABLNodeType.EQUAL && func.getParent().getFirstChild() != null &&
                        func.getParent().getFirstChild().getNodeType() == ABLNodeType.LEFT_PART) {
                     
                     JPNode leftPart = func.getParent().getFirstChild();
                     if (leftPart.getFirstChild() != null && leftPart.getFirstChild().isIExpression()) {
                        IExpression leftPartExpr = leftPart.getFirstChild().asIExpression();
                        if (leftPartExpr.getDataType() == DataType.INT64) {
                           reportIssue(file, func.getFirstChild(), "Suspicious assignment of INTEGER() function to INT64 variable. INT64() function should be preferred.", true);
                        }
                     }
                  }
               }
            }
         } else {
            // assignment: compare the target data type with the assigned expression
            JPNode assignment = func.getParent();
            // Here func is the LEFT_PART: its parent assignment node holds the target at index 0
            // and the assigned value at index 1.
            JPNode rightPart = assignment.getDirectChildren().get(1);
            if (func.getFirstChild().isIExpression() && rightPart.isIExpression()) {
               IExpression leftExpr = func.getFirstChild().asIExpression();
               IExpression rightExpr = rightPart.asIExpression();
               // The pairs checked are INTEGER from INT64 or DECIMAL, CHARACTER from LONGCHAR, and
               // DATE from DATETIME or DATETIME-TZ; any other pair produces nothing.
               if (leftExpr.getDataType() == DataType.INTEGER && 
                     (rightExpr.getDataType() == DataType.INT64 || rightExpr.getDataType() == DataType.DECIMAL)) {
                  
                  // The issue is anchored at the first natural child of the LEFT_PART, which is
                  // the target's own token.
                  reportIssue(file, func.firstNaturalChild(), String.format("Conversion from %s to INT can overflow if source expression is larger than 2^32", rightExpr.getDataType()), true);
               } else if (leftExpr.getDataType() == DataType.CHARACTER && rightExpr.getDataType() == DataType.LONGCHAR) {
                  reportIssue(file, func.firstNaturalChild(), "Conversion from LONGCHAR to CHARACTER can overflow if source expression is larger than 32kb", true);
               } else if (leftExpr.getDataType() == DataType.DATE && (rightExpr.getDataType() == DataType.DATETIME || rightExpr.getDataType() == DataType.DATETIME_TZ)) {
                  reportIssue(file, func.firstNaturalChild(), "Conversion from DATETIME to DATE", true);
               }
            }
         }
      }
   }
}
