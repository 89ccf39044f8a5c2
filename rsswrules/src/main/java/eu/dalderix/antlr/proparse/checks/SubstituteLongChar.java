/*
 * Reports SUBSTITUTE calls whose first argument is a CHARACTER expression while a later argument
 * is LONGCHAR or CLOB. For each SUBSTITUTE node, it reads the first child of each PARAMETER_ITEM
 * child and compares data types through the expression interface. Arguments that are not
 * expressions are ignored on either side.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MAJOR, name = "Mix of CHAR and LONGCHAR in SUBSTITUTE statement", tags = {"rssw", "bug"})
@SqaleConstantRemediation("30min")
public class SubstituteLongChar extends AbstractCommercialRule {
    @Override
    public void execute(InputFile inputFile, Object parseUnitObj) {
        ParseUnit unit = (ParseUnit) parseUnitObj;
        for (JPNode node : unit.getTopNode().query(ABLNodeType.SUBSTITUTE)) {
            // The PARAMETER_ITEM children appear in argument order; element 0 holds the format
            // string.
            List<JPNode> nodes = node.getDirectChildren(ABLNodeType.PARAMETER_ITEM);
            JPNode firstParam = nodes.get(0).getFirstChild();
            // Later arguments are inspected only when the first argument resolves to CHARACTER. A
            // LONGCHAR format string mixed with CHAR arguments is never reported.
            if (firstParam.isIExpression() && firstParam.asIExpression().getDataType() == DataType.CHARACTER) {
                // Check if one parameter is a LONGCHAR
                for (int i = 1; i < nodes.size(); i++) {
                    firstParam = nodes.get(i).getFirstChild();
                    // Each matching argument reports its own issue on the same SUBSTITUTE node, so
                    // two LONGCHAR arguments produce two issues.
                    if (firstParam.isIExpression() && (firstParam.asIExpression().getDataType() == DataType.LONGCHAR || firstParam.asIExpression().getDataType() == DataType.CLOB))
                      reportIssue(inputFile, node, "Mixed usage of CHAR and LONGCHAR in SUBSTITUTE statement");
                }
            }
        }
    }
}
