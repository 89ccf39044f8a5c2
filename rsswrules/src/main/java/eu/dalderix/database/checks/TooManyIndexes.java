/*
 * Counts the ADD INDEX statements of each table in a .df file and reports each table defined there
 * whose count exceeds maxIndexes. Both maps are filled during a single visit and compared
 * afterwards, so the order of tables and indexes in the file doesn't matter.
 */
package eu.dalderix.database.checks;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

import eu.dalderix.antlr.database.DumpFileGrammarBaseVisitor;
import eu.dalderix.antlr.database.DumpFileGrammarParser;

/**
 * Each index slows down every write to its table.
 */
@Rule(priority = Priority.MINOR, name = "Table with too many indexes", tags = { "rssw", "database", "performance" })
@SqaleConstantRemediation("1h")
public class TooManyIndexes extends OpenEdgeDumpFileCheck {

  // A table is reported only above this value. With the default 10, a table with eleven indexes is
  // reported and one with ten is not.
  @RuleProperty(
    description = "Maximum number of indexes of a table",
    defaultValue = "10")
  public int maxIndexes = 10;

  @Override
  public void execute(InputFile file, DumpFileGrammarParser.DumpContext tree) {
    Map<String, DumpFileGrammarParser.AddTableContext> tables = new LinkedHashMap<>();
    Map<String, Integer> counts = new HashMap<>();
    tree.accept(new DumpFileGrammarBaseVisitor<Void>() {
      @Override
      public Void visitAddTable(DumpFileGrammarParser.AddTableContext ctx) {
        tables.put(DumpFiles.name(ctx.QUOTED_STRING()).toLowerCase(Locale.ROOT), ctx);
        return null;
      }

      @Override
      public Void visitAddIndex(DumpFileGrammarParser.AddIndexContext ctx) {
        // Keyed by the lower-cased name of the table of the index. merge starts a new table at 1
        // and adds 1 for each further index.
        counts.merge(DumpFiles.name(ctx.QUOTED_STRING(1)).toLowerCase(Locale.ROOT), 1, Integer::sum);
        return null;
      }
    });
    for (Map.Entry<String, DumpFileGrammarParser.AddTableContext> entry : tables.entrySet()) {
      // A table without any index counts 0. Counts for tables not defined in this file are never
      // read.
      int count = counts.getOrDefault(entry.getKey(), 0);
      if (count > maxIndexes) {
        reportIssue(file, entry.getValue().getStart().getLine(), MessageFormat.format("Table {0} has {1} indexes, more than {2}",
            DumpFiles.name(entry.getValue().QUOTED_STRING()), String.valueOf(count), String.valueOf(maxIndexes)));
      }
    }
  }
}
