/*
 * Reports each field of a .df file whose EXTENT option is above zero, with the field name, its
 * table and the extent count, at the line where the ADD FIELD statement starts.
 */
package eu.dalderix.database.checks;

import java.text.MessageFormat;

import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

import eu.dalderix.antlr.database.DumpFileGrammarBaseVisitor;
import eu.dalderix.antlr.database.DumpFileGrammarParser;

/**
 * Array fields can't be used from SQL as ordinary columns, and can't be indexed.
 */
@Rule(priority = Priority.MINOR, name = "Field with extents", tags = { "rssw", "database" })
@SqaleConstantRemediation("1h")
public class ExtentsAnalyzer extends OpenEdgeDumpFileCheck {

  @Override
  public void execute(InputFile file, DumpFileGrammarParser.DumpContext tree) {
    tree.accept(new DumpFileGrammarBaseVisitor<Void>() {
      @Override
      public Void visitAddField(DumpFileGrammarParser.AddFieldContext ctx) {
        for (DumpFileGrammarParser.FieldOptionContext opt : ctx.fieldOption()) {
          if (opt instanceof DumpFileGrammarParser.FieldExtentContext) {
            int extent = Integer.parseInt(((DumpFileGrammarParser.FieldExtentContext) opt).NUMBER().getText());
            // An EXTENT of 0 is not reported, while EXTENT 5 gives "has 5 extents". A number too
            // large for an int makes parseInt throw, which stops the visit of the file.
            if (extent > 0) {
              reportIssue(file, ctx.getStart().getLine(), MessageFormat.format("Field {0} of table {1} has {2} extents",
                  DumpFiles.name(ctx.QUOTED_STRING(0)), DumpFiles.name(ctx.QUOTED_STRING(1)), String.valueOf(extent)));
            }
          }
        }
        return null;
      }
    });
  }
}
