/*
 * Reports translatable quoted strings that look like a comma-separated list of words, skipping
 * strings whose direct parent is an annotation. Each literal is parsed through ProgressString to
 * get its text and its translatable flag before it is split.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProgressString;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MAJOR, name = "Split comma-separated character variables", tags = { "rssw", "tranman" })
@SqaleConstantRemediation("20min")
@ExcludeFromProfile
public class SplitCommaSeparatedStrings extends AbstractCommercialRule {
    @Override
    public String getNoSonarKeyword() {
        return "nonsplittablelist";
    }

    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit) lUnit;

        for (JPNode lNode : lParseUnit.getTopNode().query(ABLNodeType.QSTRING)) {

            // Discard string in annotations
            if (lNode.getParent() != null
                    && lNode.getParent().getNodeType() == ABLNodeType.ANNOTATION) {
                continue;
            }

            ProgressString lStringHandler = new ProgressString(lNode.getText());
            if (lStringHandler.getText().isEmpty() || !lStringHandler.isTrans()) {
                // Ignore empty or untranslatable strings
                continue;
            }

            // Guava trims each piece and then drops the pieces left empty, so "a, ,b" yields two
            // pieces.
            List<String> lSplitStrings = Splitter.on(',').omitEmptyStrings().trimResults().splitToList(lStringHandler.getText());

            // A report needs at least three pieces, each at least four characters long.
            // "Monday,Tuesday,Friday" is reported, "Mon,Tue,Wed" is not, and "Alpha,Beta" has only
            // two pieces.
            boolean lReport = lSplitStrings.size() >= 3;

            for (String lSubstring : lSplitStrings) {
                lReport &= lSubstring.length() >= 4;
            }

            if (lReport) {
                reportIssue(lInputFile, lNode, "Comma-separated list should be split in multiple strings", true);
            }
        }
    }
}
