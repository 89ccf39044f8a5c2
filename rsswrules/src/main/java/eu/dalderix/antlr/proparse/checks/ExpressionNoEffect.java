/*
 * Flags expression statements that change nothing. It walks every EXPR_STATEMENT head in the parse
 * unit and looks for anything that could have an effect: method, local method, user function or
 * NEW calls, built-in functions that report a side effect, handle attributes named in the method
 * list, or COM-handle attribute references. A built-in call with NO-ERROR on a date, numeric or
 * logical argument is skipped entirely when the next statement is an IF whose condition tests
 * ERROR-STATUS:ERROR. Statements with none of these get one of two messages, depending on whether
 * they touch a handle attribute. COM-handle references get their own report only when
 * reportComHandleAttributes is on.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.AttributeReferenceNode;
import org.quavirex.core.nodetypes.BuiltinFunctionNode;
import org.quavirex.core.nodetypes.IExpression;
import org.quavirex.core.nodetypes.IStatement;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Check for all expressions that have no effect.
 */
@Rule(name = "Expression has no effect", priority = Priority.CRITICAL, tags = {"rssw", "bug"})
@SqaleConstantRemediation("15min")
public class ExpressionNoEffect extends AbstractCommercialRule {

    // Matches ERROR-STATUS:ERROR
    private static final Predicate<JPNode> errorStatusRefPredicate = node -> {
        // The third direct child is read by index, so at least three children are required before
        // the other checks run, and the system handle's own first child must be ERRORSTATUS.
        if ((node.getNodeType() == ABLNodeType.ATTRIBUTE_REF) && (node.getNumberOfChildren() >= 3)
                && (node.getFirstChild().getNodeType() == ABLNodeType.SYSTEM_HANDLE_REF)
                && (node.getFirstChild().getFirstChild().getNodeType() == ABLNodeType.ERRORSTATUS)
                && (node.getDirectChildren().get(2).getNodeType() == ABLNodeType.ERROR)) {
            return true;
        }
        return false;
    };
    // Node types of a built-in function's first child for which a following ERROR-STATUS:ERROR
    // test exempts the NO-ERROR statement.
    private static final EnumSet<ABLNodeType> valueTypes = EnumSet.of(ABLNodeType.DATE, ABLNodeType.DATETIME, ABLNodeType.DATETIMETZ,
            ABLNodeType.INTEGER, ABLNodeType.LOGICAL, ABLNodeType.DECIMAL, ABLNodeType.INTEGER, ABLNodeType.INT64);
    // Attribute names are lowercased before lookup, so entries here must stay lowercase.
    private static final List<String> handleMethodNames = Arrays.asList("query-open", "query-close", "buffer-create", "buffer-delete",
            "buffer-release", "get-first", "get-next", "get-last", "get-prev");

    // Off by default, in which case COM-handle references only suppress the no-effect report and
    // are never flagged themselves.
    @RuleProperty(description = "Report com-handle method calls without parenthesis", defaultValue = "false")
    public boolean reportComHandleAttributes = false;

    @Override
    public String getNoSonarKeyword() {
        // Keyword that silences this rule on a line.
        return "exprnofx";
    }

    @Override
    public void execute(InputFile inputFile, Object treeParserData) {
        ParseUnit parseUnit = (ParseUnit) treeParserData;

        for (JPNode expressionNode : parseUnit.getTopNode().queryStateHead(ABLNodeType.EXPR_STATEMENT)) {
            boolean hasSideEffect = false;
            // A single call-like node anywhere in the statement, however deeply nested, is enough
            // to suppress the no-effect report.
            boolean hasMethodCall = !expressionNode
                    .query(ABLNodeType.METHOD_REF, ABLNodeType.LOCAL_METHOD_REF, ABLNodeType.USER_FUNC, ABLNodeType.NEW_TYPE_REF)
                    .isEmpty();
            boolean builtInFuncQueryReturn = false;
            boolean noErrorStatusQueryReturn = false;
            boolean hasHandleAttributeRef = false;
            boolean hasComHandleAttributeRef = false;

            // The exemption applies only when NO-ERROR is a direct child and the statement starts
            // with a built-in function.
            if ((expressionNode.findDirectChild(ABLNodeType.NOERROR) != null)
                    && (expressionNode.getFirstChild().getNodeType() == ABLNodeType.BUILTIN_FUNCTION)) {
                BuiltinFunctionNode builtInNode = (BuiltinFunctionNode) expressionNode.getFirstChild();
                // INVALID_NODE is the default, so a built-in call with no first child never
                // matches valueTypes.
                ABLNodeType valueType = ABLNodeType.INVALID_NODE;

                if (builtInNode.getFirstChild() != null) {
                    valueType = builtInNode.getFirstChild().getNodeType();
                }

                if (valueTypes.contains(valueType)) {
                    // Only the immediately following statement is inspected; query2 searches the
                    // whole IF condition, so ERROR-STATUS:ERROR nested inside a larger condition
                    // also counts.
                    IStatement stmt = expressionNode.asIStatement().getNextStatement();

                    if (stmt != null) {
                        JPNode stmtNode = stmt.asJPNode();

                        if (stmtNode.getNodeType() == ABLNodeType.IF) {
                            if ((stmtNode.getFirstChild() != null) && stmtNode.getFirstChild().isIExpression()) {
                                IExpression expr = stmtNode.getFirstChild().asIExpression();
                                noErrorStatusQueryReturn = !expr.asJPNode().query2(errorStatusRefPredicate).isEmpty();
                            }
                        }
                    }
                }
            }

            // When the exemption holds, neither the no-effect message nor the COM-handle message
            // is reported.
            if (!noErrorStatusQueryReturn) {
                // Scan for side-effects
                for (JPNode child : expressionNode.query(ABLNodeType.BUILTIN_FUNCTION)) {
                    BuiltinFunctionNode builtInNode = (BuiltinFunctionNode) child;
                    // OR-accumulated, so one side-effecting built-in among several is enough.
                    hasSideEffect |= builtInNode.hasSideEffect();
                }

                for (JPNode child : expressionNode.query(ABLNodeType.ATTRIBUTE_REF)) {
                    AttributeReferenceNode attrRefNode = (AttributeReferenceNode) child;
                    // The attribute's owner expression is the first child; its data type decides
                    // the handle checks below.
                    IExpression expr = (IExpression) attrRefNode.getFirstChild();

                    if (expr.getDataType() == DataType.HANDLE) {
                        // For example QUERY-OPEN on a HANDLE-typed expression lowercases to
                        // "query-open" and is treated like a method call.
                        if (handleMethodNames.contains(attrRefNode.getAttributeName().toLowerCase())) {
                            builtInFuncQueryReturn = true;
                        }
                    }

                    // Assigned rather than OR-ed, so after the loop this reflects only the last
                    // attribute reference visited.
                    hasHandleAttributeRef = expr.getDataType() == DataType.HANDLE;
                    // Any expression under the owner that is typed COMPONENT_HANDLE sets the flag.
                    hasComHandleAttributeRef |= attrRefNode.getFirstChild().queryExpressions().stream().map(IExpression::getDataType)
                            .anyMatch(type -> {
                                if (type == DataType.COMPONENT_HANDLE) {
                                    return true;
                                }
                                return false;
                            });
                }

                // A COM-handle reference suppresses this report whatever the property says.
                if (!hasMethodCall && !hasSideEffect && !builtInFuncQueryReturn && !hasComHandleAttributeRef) {
                    // Handle attribute access may be a method written without parentheses, hence
                    // the wider message.
                    if (hasHandleAttributeRef) {
                        reportIssue(inputFile, expressionNode.firstNaturalChild(),
                                "Expression has no effect or is a call without parenthesis", false);
                    } else {
                        reportIssue(inputFile, expressionNode.firstNaturalChild(), "Expression has no effect", false);
                    }
                }

                // Evaluated independently of the no-effect report above.
                if (hasComHandleAttributeRef && reportComHandleAttributes) {
                    reportIssue(inputFile, expressionNode.firstNaturalChild(),
                            "Expression is either a method call without parenthesis or an attribute access without any effect",
                            false);
                }
            }
        }
    }
}
