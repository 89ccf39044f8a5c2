/*
 * Reports calls of a method named write, in any case, that pass exactly one OUTPUT argument of
 * type LONGCHAR when the object's data type is the JsonObject or JsonArray class. Every METHOD_REF
 * node in the parse unit is examined. A call is skipped as soon as one of these conditions fails.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.IExpression;
import org.quavirex.core.nodetypes.MethodCallNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Detects calls to JsonObject or JsonArray Write(OUTPUT ...) with a LONGCHAR parameter.
 *
 */
@Rule(priority = Priority.MAJOR,
        name = "Incorrect usage of write(OUTPUT CHAR) method on JsonConstruct instances",
        tags = {"rssw"})
@SqaleConstantRemediation("2min")
public class JsonWriteLongchar extends AbstractCommercialRule {
    @Override
    public String getNoSonarKeyword() {
        return "jsonwrite";
    }

    @Override
    public void execute(InputFile source, Object parseUnit) {
        ParseUnit unit = (ParseUnit) parseUnit;

        // Each METHOD_REF node is cast to MethodCallNode without a type test.
        List<JPNode> methodList = unit.getTopNode().query(ABLNodeType.METHOD_REF);
        for (JPNode methodNode : methodList) {
            MethodCallNode method = (MethodCallNode) methodNode;
            IExpression objectNode;

            if ("write".equalsIgnoreCase(method.getMethodName())) {
                // Check the first argument
                JPNode paramList = method.findDirectChild(ABLNodeType.METHOD_PARAM_LIST);
                List<JPNode> params = paramList.getDirectChildren(ABLNodeType.PARAMETER_ITEM);
                // The single parameter item must have exactly two children: the OUTPUT keyword
                // followed by an expression. For example, Write(OUTPUT lc) goes on, while
                // Write(lc) or a call with two arguments is skipped.
                if (params.size() != 1 || params.get(0).getDirectChildren().size() != 2
                        || params.get(0).getFirstChild().getNodeType() != ABLNodeType.OUTPUT
                        || !params.get(0).getFirstChild().getNextSibling().isIExpression()) {
                    continue;
                }

                IExpression expr = params.get(0).getFirstChild().getNextSibling().asIExpression();

                // Check the object on which the method is invoked
                if ((objectNode = method.getFirstChild().asIExpression()) != null) {
                    // The call's first child is taken as the object the method is invoked on. A
                    // null from asIExpression skips the call, and the class name comparison below
                    // ignores case.
                    String objectClass = objectNode.getDataType().getClassName();

                    // Detect incorrect usage
                    if (expr.getDataType() == DataType.LONGCHAR
                            && ("Progress.Json.ObjectModel.JsonObject".equalsIgnoreCase(objectClass)
                                    || "Progress.Json.ObjectModel.JsonArray".equalsIgnoreCase(objectClass))) {

                        // The issue is placed on the first natural node of the call's third direct
                        // child.
                        reportIssue(source, method.getDirectChildren().get(2).firstNaturalChild(),
                                "Usage of JsonConstruct.Write(OUTPUT CHAR) method with LONGCHAR parameter",
                                true);
                    }
                }
            }
        }
    }
}
