/*
 * Looks at every equality and relational operator node and reports those that are expressions
 * spelled in keyword form. Operators written in any other form pass.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
        name = "Avoid Fortran operators (EQ, NE, GT, ...)",
        priority = Priority.MINOR,
        tags = { "rssw", "style", "prolint" })
@SqaleConstantRemediation("1min")
@ExcludeFromProfile
public class AvoidFortranOperators extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        for (JPNode op : parseUnit.getTopNode().query(ABLNodeType.EQ, ABLNodeType.NE, ABLNodeType.GTHAN, ABLNodeType.GE, ABLNodeType.LTHAN, ABLNodeType.LE)) {
            // The source text is compared, ignoring case, with the type's own keyword text. So
            // "eq" and "EQ" match and are reported, while any other spelling fails the comparison.
            if (op.isIExpression() && op.getText().equalsIgnoreCase(op.getNodeType().getText())) {
                reportIssue(file, op, "Avoid Fortran-style operator", true);
            }
        }

    }

}
