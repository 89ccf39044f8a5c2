/*
 * Reports each table defined in a .df file that no ADD INDEX statement of the same file refers to.
 * The visitor only collects table definitions and the table names of indexes. The check runs after
 * the whole tree is visited, so an index may come before or after its table.
 */
package eu.dalderix.database.checks;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

import eu.dalderix.antlr.database.DumpFileGrammarBaseVisitor;
import eu.dalderix.antlr.database.DumpFileGrammarParser;

/**
 * A table without index is read whole for each query.
 */
@Rule(priority = Priority.MAJOR, name = "Table without index", tags = { "rssw", "database", "performance" })
@SqaleConstantRemediation("30min")
public class NoIndexes extends OpenEdgeDumpFileCheck {

  @Override
  public void execute(InputFile file, DumpFileGrammarParser.DumpContext tree) {
    // Keyed by lower-cased name. Insertion order makes the issues follow the order of the tables
    // in the file, and a repeated name keeps its last definition.
    Map<String, DumpFileGrammarParser.AddTableContext> tables = new LinkedHashMap<>();
    Set<String> indexed = new HashSet<>();
    tree.accept(new DumpFileGrammarBaseVisitor<Void>() {
      @Override
      public Void visitAddTable(DumpFileGrammarParser.AddTableContext ctx) {
        tables.put(DumpFiles.name(ctx.QUOTED_STRING()).toLowerCase(Locale.ROOT), ctx);
        return null;
      }

      @Override
      public Void visitAddIndex(DumpFileGrammarParser.AddIndexContext ctx) {
        // The second quoted string names the table of the index. Lower-casing makes "Customer" and
        // "customer" match.
        indexed.add(DumpFiles.name(ctx.QUOTED_STRING(1)).toLowerCase(Locale.ROOT));
        return null;
      }
    });
    for (Map.Entry<String, DumpFileGrammarParser.AddTableContext> entry : tables.entrySet()) {
      if (!indexed.contains(entry.getKey())) {
        reportIssue(file, entry.getValue().getStart().getLine(),
            MessageFormat.format("Table {0} has no index", DumpFiles.name(entry.getValue().QUOTED_STRING())));
      }
    }
  }
}
