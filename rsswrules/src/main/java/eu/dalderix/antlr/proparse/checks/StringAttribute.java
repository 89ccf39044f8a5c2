/*
 * Reports quoted string literals whose attribute suffix has none of the accepted letters. It
 * parses each QSTRING node with ProgressString and checks the lowercased attribute text character
 * by character. Strings inside annotations, hints and external procedure declarations are skipped,
 * and by default so are empty strings. onlyTU narrows the accepted letters from c, u, t, l, r to
 * just u and t.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProgressString;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MINOR, name = "String attribute", tags = {"rssw", "tranman", "prolint"})
@SqaleConstantRemediation("15min")
@ExcludeFromProfile
public class StringAttribute extends AbstractCommercialRule {
    // When true, only u or t satisfies the rule, so a string carrying just an L attribute is
    // reported.
    @RuleProperty(
        description = "Only allow :T and :U attributes",
        defaultValue = "false")
    public boolean onlyTU = false;

    @RuleProperty(
        description = "Ignore empty strings",
        defaultValue = "true")
    public boolean ignoreEmptyString = true;

    @Override
    public String getNoSonarKeyword() {
        return "strattrib";
    }

    @Override
    public void execute(InputFile inputFile, Object parseUnitObj) {
        ParseUnit unit = (ParseUnit) parseUnitObj;

        // Every quoted string anywhere in the unit's tree is examined, including those in
        // include-derived nodes.
        for (JPNode stringNode : unit.getTopNode().query(ABLNodeType.QSTRING)) {
            // Ignore string in annotations, hints or procedure declaration
            JPNode parent = stringNode.getParent();
            // Each clause checks for null on its own, so a parentless string is never skipped by
            // this filter. An EXTERNAL parent counts only when its statement is a PROCEDURE
            // declaration.
            if ((parent != null && parent.getNodeType() == ABLNodeType.ANNOTATION)
                || (parent != null && parent.getNodeType() == ABLNodeType.HINT)
                || (parent != null && parent.getNodeType() == ABLNodeType.EXTERNAL && parent.getStatement().getNodeType() == ABLNodeType.PROCEDURE))
                continue;

            ProgressString ps = new ProgressString(stringNode.getText());
            // The test uses the parsed text rather than the raw token, so an empty literal that
            // carries attributes is still ignored.
            if (ignoreEmptyString && ps.getText().isEmpty())
                continue;

            // Lowercasing makes :U and :u equivalent. Matching is by character presence, so any
            // attribute text containing r, for example "R20", satisfies the default rule.
            String attribs = ps.getAttributes().toLowerCase();
            if (onlyTU && attribs.indexOf('u') == -1 && attribs.indexOf('t') == -1)
                reportIssue(inputFile, stringNode, "No :T or :U attribute in string", true);
            else if (!onlyTU && attribs.indexOf('c') == -1 && attribs.indexOf('u') == -1 && attribs.indexOf('t') == -1 && attribs.indexOf('l') == -1 && attribs.indexOf('r') == -1)
                reportIssue(inputFile, stringNode, "No :[R|L|C|T][U] attribute in string", true);
        }
    }
}
