/*
 * Lets a template rule track chosen keywords. initialize turns the comma-separated keywords
 * property into a set of node types, and execute reports each node whose isNatural() is true and
 * whose type is in that set. initialize has to run first, because the set stays null until it
 * does.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;

@Rule(priority = Priority.INFO, name = "Track keywords", tags = { "rssw", "template" })
@RuleTemplate
public class KeywordMatch extends AbstractCommercialRule {

    @RuleProperty(
            description = "Comma-separated list of keywords",
            defaultValue = "")
    public String keywords = "";

    // Stays null until initialize fills it; execute reads it without a null check.
    private Set<ABLNodeType> types = null;

    // Parses the property once; names that are no keyword are dropped.
    @Override
    public void initialize() {
        // A new set on each call, so running initialize again does not keep keywords from an
        // earlier value.
        types = EnumSet.noneOf(ABLNodeType.class);
        // Parts are trimmed and empty ones dropped, so " DEFINE , ,FIND" gives DEFINE and FIND.
        for (String str : Splitter.on(',').trimResults().omitEmptyStrings().split(keywords)) {
            ABLNodeType type = ABLNodeType.getLiteral(str);
            // A name for which getLiteral returns null is dropped without a log message.
            if (type != null) {
                types.add(type);
            }
        }
    }

    @Override
    public void execute(InputFile file, Object unit) {
        ParseUnit parseUnit = (ParseUnit) unit;
        // With an empty property the set is empty and no node is reported.
        for (JPNode node : parseUnit.getTopNode().query2(n -> n.isNatural() && types.contains(n.getNodeType()))) {
            reportIssue(file, node, MessageFormat.format("Keyword {0} found", node.getText()), true);
        }
    }

}
