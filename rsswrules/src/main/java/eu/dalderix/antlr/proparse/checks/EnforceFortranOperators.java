/*
 * Reports comparison operators not written in the keyword form of their node type. execute queries
 * the six comparison node types and, for those used as expressions, compares the source text with
 * the node type's text, ignoring case. If the type's text is EQ, source written as eq passes and
 * any other spelling is reported.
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
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name = "Use Fortran operators (EQ, NE, GT, ...)",
        priority = Priority.MINOR,
        tags={"rssw", "style", "prolint"})
@SqaleConstantRemediation("1min")
@ExcludeFromProfile
public class EnforceFortranOperators extends AbstractCommercialRule {

    @Override
    public void execute(InputFile inputFile, Object object) {
        ParseUnit unit = (ParseUnit)object;
        
        List<JPNode> nodes = unit.getTopNode().query(ABLNodeType.EQ, ABLNodeType.NE, ABLNodeType.GTHAN, ABLNodeType.GE, ABLNodeType.LTHAN, ABLNodeType.LE);
        for (JPNode node : nodes) {
            // Only expression nodes are checked, so the same node types used outside an expression
            // are not reported.
            if (node.isIExpression()) {
                if (!node.getText().equalsIgnoreCase(node.getNodeType().getText()))
                    reportIssue(inputFile, node, "Use Fortran-style operator", true);
            }
        }
    }
}
