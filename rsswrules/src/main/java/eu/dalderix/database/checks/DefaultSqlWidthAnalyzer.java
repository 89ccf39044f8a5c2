/*
 * Reports each character field of a .df file whose MAX-WIDTH equals twice the length in its x(n)
 * FORMAT option, which is the width derived from that format. Fields of other data types are
 * skipped.
 */
package eu.dalderix.database.checks;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

import eu.dalderix.antlr.database.DumpFileGrammarBaseVisitor;
import eu.dalderix.antlr.database.DumpFileGrammarParser;

/**
 * The SQL width of a character field is taken from its display format when the field is created:
 * twice the length of x(n). Such a width is rarely the one the data needs.
 */
@Rule(priority = Priority.MINOR, name = "Character field keeps the default SQL width", tags = { "rssw", "database" })
@SqaleConstantRemediation("10min")
public class DefaultSqlWidthAnalyzer extends OpenEdgeDumpFileCheck {
  // Matches the raw token with its quotes, in either case, and captures the length. "X(30)" gives
  // 30, while a format such as "x(10)!" doesn't match at all.
  private static final Pattern FORMAT = Pattern.compile("\"x\\((\\d+)\\)\"", Pattern.CASE_INSENSITIVE);

  @Override
  public void execute(InputFile file, DumpFileGrammarParser.DumpContext tree) {
    tree.accept(new DumpFileGrammarBaseVisitor<Void>() {
      @Override
      public Void visitAddField(DumpFileGrammarParser.AddFieldContext ctx) {
        if (!"character".equalsIgnoreCase(ctx.UNQUOTED().getText())) {
          return null;
        }
        // The sentinels -1 and -2 differ, so a field with neither option is never reported. The
        // same holds for a field with a non-matching format and no MAX-WIDTH.
        int defaultWidth = -1;
        int maxWidth = -2;
        for (DumpFileGrammarParser.FieldOptionContext opt : ctx.fieldOption()) {
          if (opt instanceof DumpFileGrammarParser.FieldFormatContext) {
            Matcher m = FORMAT.matcher(((DumpFileGrammarParser.FieldFormatContext) opt).QUOTED_STRING().getText());
            // For example, FORMAT "x(8)" gives 16, and with MAX-WIDTH 16 the field is reported. If
            // an option appears more than once, the last one wins.
            defaultWidth = m.matches() ? 2 * Integer.parseInt(m.group(1)) : -1;
          } else if (opt instanceof DumpFileGrammarParser.FieldMaxWidthContext) {
            maxWidth = Integer.parseInt(((DumpFileGrammarParser.FieldMaxWidthContext) opt).NUMBER().getText());
          }
        }
        if (maxWidth == defaultWidth) {
          reportIssue(file, ctx.getStart().getLine(), MessageFormat.format("Field {0} of table {1} keeps the default SQL width {2}",
              DumpFiles.name(ctx.QUOTED_STRING(0)), DumpFiles.name(ctx.QUOTED_STRING(1)), String.valueOf(maxWidth)));
        }
        return null;
      }
    });
  }
}
