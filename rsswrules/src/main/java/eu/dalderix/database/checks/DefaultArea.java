/*
 * Walks the parse tree of a .df dump file and reports each ADD TABLE or ADD INDEX statement whose
 * AREA option names the Schema Area, at the line where the statement starts. The table check and
 * the index check run in separate visitor methods, which share only the SCHEMA_AREA constant.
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
 * Tables and indexes should be stored in their own storage areas, not in the Schema Area.
 */
@Rule(priority = Priority.MAJOR, name = "Table or index in the Schema Area", tags = { "rssw", "database" })
@SqaleConstantRemediation("30min")
public class DefaultArea extends OpenEdgeDumpFileCheck {
  // Keeps the quotes because it is compared with the raw token text, which still has them. The
  // comparison ignores case, so "schema area" matches too.
  private static final String SCHEMA_AREA = "\"Schema Area\"";

  @Override
  public void execute(InputFile file, DumpFileGrammarParser.DumpContext tree) {
    tree.accept(new DumpFileGrammarBaseVisitor<Void>() {
      @Override
      public Void visitAddTable(DumpFileGrammarParser.AddTableContext ctx) {
        // A statement with more than one area option is reported once for each matching option.
        for (DumpFileGrammarParser.TableOptionContext opt : ctx.tableOption()) {
          if (opt instanceof DumpFileGrammarParser.TableAreaContext
              && SCHEMA_AREA.equalsIgnoreCase(((DumpFileGrammarParser.TableAreaContext) opt).QUOTED_STRING().getText())) {
            reportIssue(file, ctx.getStart().getLine(),
                MessageFormat.format("Table {0} is in the Schema Area", DumpFiles.name(ctx.QUOTED_STRING())));
          }
        }
        return null;
      }

      @Override
      public Void visitAddIndex(DumpFileGrammarParser.AddIndexContext ctx) {
        for (DumpFileGrammarParser.IndexOptionContext opt : ctx.indexOption()) {
          if (opt instanceof DumpFileGrammarParser.IndexAreaContext
              && SCHEMA_AREA.equalsIgnoreCase(((DumpFileGrammarParser.IndexAreaContext) opt).QUOTED_STRING().getText())) {
            // The first quoted string is the index name and the second is the name of its table.
            reportIssue(file, ctx.getStart().getLine(), MessageFormat.format("Index {0} of table {1} is in the Schema Area",
                DumpFiles.name(ctx.QUOTED_STRING(0)), DumpFiles.name(ctx.QUOTED_STRING(1))));
          }
        }
        return null;
      }
    });
  }
}
