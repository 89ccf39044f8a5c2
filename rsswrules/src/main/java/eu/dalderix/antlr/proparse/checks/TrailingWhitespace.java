/*
 * Reports trailing whitespace line by line. The file contents are read through a Guava CharSource
 * and a LineProcessor, which keeps a running line counter. For each non-empty line it creates and
 * saves an issue covering the span from the last non-whitespace character to the end of the line.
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

@Rule(
    priority = Priority.INFO,
    name = "Trailing white spaces should be removed",
    tags = { "rssw", "style" })
@SqaleConstantRemediation("1min")
@ExcludeFromProfile
public class TrailingWhitespace extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object tree) {
        try {
            final CharSource source = CharSource.wrap(file.contents());
            source.readLines(new LineProcessor<Object>() {

                private int lineNumber = 0;


                @Override
                public Object getResult() {
                    return null;
                }


                @Override
                public boolean processLine(String line) {
                    lineNumber++;
                    if (!line.isEmpty()) {
                        // i0 is the line length and i1 ends one past the last non-whitespace
                        // character: for "abc  " i1 walks from 4 down to 2, then becomes 3, giving
                        // a span from 3 to 5 and the plural message. A whitespace-only line gives
                        // i1 = 0, so the whole line is marked.
                        int i0 = line.length();
                        int i1 = line.length() - 1;
                        while (i1 >= 0 && Character.isWhitespace(line.charAt(i1)))
                            i1--;
                        i1++;
                        if (i0 != i1) {
                            createIssue(file, lineNumber, i1, lineNumber, i0,
                                    "Trailing white space" + (i0 - i1 > 1 ? "s" : ""))
                                            .save();
                        }
                    }
                    return true;
                }

            });
        } catch (IOException e) {
            // Ignore
        }
    }

}
