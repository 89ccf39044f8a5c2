/*
 * Reports string literals and FILENAME tokens containing backslashes. Backslashes preceded by a
 * tilde or followed by an opening curly brace are skipped. All remaining positions are collected
 * and reported in one issue per token.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Report on backslash in literal strings (not portable and may create bugs).
 */
@Rule(priority = Priority.INFO, name = "Backslash in string", tags = { "rssw", "portability", "prolint", "bug" })
@SqaleConstantRemediation("5min")
public class BackslashInString extends AbstractCommercialRule {

    private static CharMatcher quoteChars = CharMatcher.anyOf("'\"");
    private static CharMatcher backslashMatcher = CharMatcher.is('\\');

    private void checkBackslashes(InputFile file, JPNode node) {
        String text = quoteChars.trimFrom(node.getText());
        int pos = -1;
        List<Integer> positions = new ArrayList<Integer>();
        // The search begins at index 0 because pos starts at -1, and each later search resumes
        // just after the previous hit.
        while ((pos = backslashMatcher.indexIn(text, pos + 1)) != -1) {
            // Example: 'a\b~\c' trims to a\b~\c. The backslash at index 4 follows a tilde and is
            // skipped, while the one at index 1 is kept.
            if ((pos > 0 && text.charAt(pos - 1) == '~') || (pos < (text.length() - 1) && text.charAt(pos + 1) == '{')) {
                // Ignore escaped backslashes or backslashes before curly braces
            } else {
                // Positions are stored 1-based, so the backslash at index 1 in the example above
                // is reported as "2". This differs from the 0-based positions of the curly-brace
                // rule.
                positions.add(pos + 1);
            }

        }
        if (!positions.isEmpty()) {
            // The list is joined with ", " into a single message, for example "Backslash found at
            // position(s) 2, 7".
            reportIssue(file, node, MessageFormat.format("Backslash found at position(s) {0}", Joiner.on(", ").skipNulls().join(positions)), true);
        }
    }

    @Override
    public String getNoSonarKeyword() {
        return "backslash";
    }

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.QSTRING)) {
            checkBackslashes(file, node);
        }
        for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.FILENAME)) {
            checkBackslashes(file, node);
        }
    }

}
