/*
 * Reports each source line whose leading run of whitespace contains a tab character. It reads the
 * raw file contents line by line through a Guava LineProcessor and keeps a one-based line counter.
 * It reports at most once per line and ignores read failures.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;

import java.io.IOException;

import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.INFO, name = "Tabulation characters should not be used to indent code", tags = {"rssw", "convention"})
@SqaleConstantRemediation("15min")
@ExcludeFromProfile
public class TabsIndent extends AbstractCommercialRule {
    @Override
    public void execute(final InputFile inputFile, final Object obj) {
        try {
            // Lines are numbered from 1 as processLine increments lineNumber before each check.
            CharSource.wrap(inputFile.contents()).readLines(new LineProcessor<Object>() {
                private int lineNumber = 0;

                @Override
                public boolean processLine(String line) {
                    lineNumber++;
                    // Only leading whitespace is inspected
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        // The first non-space character ends the scan. For example, "  \tx" is
                        // reported but "x\ty" is not, and a line is reported at most once.
                        if (c == '\t') {
                            reportIssue(inputFile, lineNumber, "Don't use tabs to indent source code");
                            break;
                        } else if (c != ' ')
                            break;
                    }
                    // Returning true keeps the reader going through every line.
                    return true;
                }

                @Override
                public Object getResult() {
                    // No aggregate result is needed; issues are reported as lines are read.
                    return null;
                }
            });
        } catch (IOException ex) {
            // Unreadable file content is silently skipped
        }
    }
}
