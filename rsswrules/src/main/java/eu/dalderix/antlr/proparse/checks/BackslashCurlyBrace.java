/*
 * Reports string literals and FILENAME tokens that contain a backslash immediately followed by an
 * opening curly brace. One issue per token lists every such position.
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
 * Report on backslash followed by curly braces in a literal string.
 */
@Rule(priority = Priority.CRITICAL, name = "Backslash followed by curly brace in string", tags = { "rssw", "portability", "bug" })
@SqaleConstantRemediation("1min")
public class BackslashCurlyBrace extends AbstractCommercialRule {

    // Only quote characters at either end are removed by trimFrom; quotes inside the text stay.
    private static CharMatcher quoteChars = CharMatcher.anyOf("'\"");
    private static CharMatcher backslashMatcher = CharMatcher.is('\\');

    private void checkBraces(InputFile file, JPNode node) {
        String text = quoteChars.trimFrom(node.getText());
        int pos = -1;
        List<Integer> positions = new ArrayList<>();
        // Each search starts one past the previous hit, beginning at index 0 because pos starts at
        // -1. The loop ends when no further backslash exists.
        while ((pos = backslashMatcher.indexIn(text, pos + 1)) != -1) {
            // The bounds check keeps a trailing backslash from reading past the end.
            if (pos < (text.length() - 1) && text.charAt(pos + 1) == '{') {
                // Positions are 0-based in the trimmed text. For example, 'a\{b}' trims to a\{b},
                // where the backslash is at index 1, so "1" is reported.
                positions.add(pos);
            }
        }
        if (!positions.isEmpty()) {
            reportIssue(file, node, MessageFormat.format("Backslash followed by curly brace found at position(s) {0}", Joiner.on(", ").skipNulls().join(positions)));
        }
    }

    @Override
    public String getNoSonarKeyword() {
        return "backslash";
    }

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        // Quoted strings and FILENAME tokens are checked by the same routine.
        for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.QSTRING)) {
            checkBraces(file, node);
        }
        for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.FILENAME)) {
            checkBraces(file, node);
        }
    }

}
