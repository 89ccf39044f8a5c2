/*
 * Reports statements that carry the NO-ERROR option. The excludedKeywords property is parsed once
 * in initialize into two filters: plain statement types, and pairs of statement type plus second
 * statement type. execute then visits every statement head, skips those matched by either filter,
 * and places the issue on the first NO-ERROR node of the rest. initialize must run before execute,
 * because both filter sets are null until then.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MAJOR, name = "Don't use NO-ERROR option", tags = { "rssw", "smell" })
@SqaleConstantRemediation("30min")
@ExcludeFromProfile
public class AvoidNoError extends AbstractCommercialRule {

    // A plain entry such as FIND excludes that statement type. An entry of the form A^B excludes
    // statement type A only when its second statement type is B.
    @RuleProperty(
            description = "Statements that never raise an issue",
            defaultValue = "FIND")
    public String excludedKeywords = "FIND";

    // Both sets are filled only by initialize.
    private Set<ABLNodeType> excludedTypes = null;
    private Set<ABLNodeTypePair> excludedPairs = null;

    // Holds a statement type together with the second type a statement must also have for the
    // exclusion to apply.
    private class ABLNodeTypePair {
        final ABLNodeType nodeType;
        final ABLNodeType statementType;

        public ABLNodeTypePair(final ABLNodeType nodeType, final ABLNodeType statementType) {
            this.nodeType = nodeType;
            this.statementType = statementType;
        }

    }

    @Override
    public void initialize() {
        excludedTypes = new HashSet<>();
        excludedPairs = new HashSet<>();
        Iterable<String> tk = Splitter.on(',').trimResults().omitEmptyStrings().split(excludedKeywords);
        for (String s : tk) {
            // Splits on the caret. Entries with more than two parts match neither branch and are
            // silently ignored.
            String[] sp = s.split("\\^");
            if (sp.length == 1) {
                excludedTypes.add(ABLNodeType.getLiteral(s));
            } else if (sp.length == 2) {
                excludedPairs.add(new ABLNodeTypePair(ABLNodeType.getLiteral(sp[0]), ABLNodeType.getLiteral(sp[1])));
            }
        }
    }

    @Override
    public String getNoSonarKeyword() {
        return "avoidnoerror";
    }

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        for (JPNode node : parseUnit.getTopNode().queryStateHead()) {
            boolean skip = excludedTypes.contains(node.getNodeType());

            if (!skip) {
                // A pair matches only when the node type equals the pair's first type and the node
                // is a statement whose second type equals the pair's second type.
                for (ABLNodeTypePair pair : excludedPairs) {
                    if (pair.nodeType == node.getNodeType()) {
                        if (node.isIStatement() && pair.statementType == node.asIStatement().getNodeType2()) {
                            skip = true;
                            break;
                        }
                    }
                }
            }

            // The NO-ERROR search covers the whole subtree of the statement. Statements containing
            // a CODE_BLOCK are skipped, so a block statement is not reported for NO-ERROR
            // belonging to statements nested inside it; those nested heads are visited on their
            // own. IF statements are never reported.
            if (!skip && !node.query(ABLNodeType.NOERROR).isEmpty() && node.query(ABLNodeType.CODE_BLOCK).isEmpty() && node.getNodeType() != ABLNodeType.IF) {
                // The issue is attached to the first NO-ERROR node found, and the message uses the
                // enum constant name of the statement type.
                reportIssue(file, node.query(ABLNodeType.NOERROR).get(0), "NO-ERROR option in '" + node.getNodeType().name() + "' statement");
            }

        }

    }

}
