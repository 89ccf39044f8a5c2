/*
 * Parses test resources with the generated dump-file parser and checks, through a visitor, the
 * order in which sequences, tables, triggers, fields, extents, indexes, index fields and the
 * footer are reached. A second test feeds malformed text and expects the parse to abort. The
 * shared helper installs ANTLR's bail strategy, so the first syntax error throws
 * ParseCancellationException instead of being recovered from.
 */
package eu.dalderix.antlr.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.junit.jupiter.api.Test;

class DumpFileGrammarTest {

  private static DumpFileGrammarParser parser(String text) {
    DumpFileGrammarParser parser = new DumpFileGrammarParser(new CommonTokenStream(new DumpFileGrammarLexer(CharStreams.fromString(text))));
    // Without the bail strategy ANTLR would recover from errors and dump() would still return a
    // tree, so syntaxErrorIsReported would fail.
    parser.setErrorHandler(new BailErrorStrategy());
    return parser;
  }

  @Test
  void visitorSeesEveryTableFieldAndIndex() throws Exception {
    List<String> seen = new ArrayList<>();
    // The resource must sit at the root of the test classpath; the bytes are decoded with the
    // platform default charset.
    parser(new String(getClass().getResourceAsStream("/sports.df").readAllBytes())).dump().accept(new DumpFileGrammarBaseVisitor<Void>() {
      @Override
      public Void visitAddSequence(DumpFileGrammarParser.AddSequenceContext ctx) {
        seen.add("seq " + ctx.QUOTED_STRING().getText());
        // Returning null stops the descent at this node; only table, field and index visits call
        // visitChildren, which is how nested triggers, extents and index fields are reached.
        return null;
      }

      @Override
      public Void visitAddTable(DumpFileGrammarParser.AddTableContext ctx) {
        seen.add("table " + ctx.QUOTED_STRING().getText());
        // Visiting the children after recording the table keeps each table's trigger, fields and
        // indexes listed right after it.
        return visitChildren(ctx);
      }

      @Override
      public Void visitTableTrigger(DumpFileGrammarParser.TableTriggerContext ctx) {
        // A trigger has several quoted strings; only the first one is recorded.
        seen.add("trigger " + ctx.QUOTED_STRING(0).getText());
        return null;
      }

      @Override
      public Void visitAddField(DumpFileGrammarParser.AddFieldContext ctx) {
        // Records the first quoted string and the unquoted word, e.g. "field \"CustNum\" integer".
        seen.add("field " + ctx.QUOTED_STRING(0).getText() + " " + ctx.UNQUOTED().getText());
        return visitChildren(ctx);
      }

      @Override
      public Void visitFieldExtent(DumpFileGrammarParser.FieldExtentContext ctx) {
        seen.add("extent " + ctx.NUMBER().getText());
        return null;
      }

      @Override
      public Void visitAddIndex(DumpFileGrammarParser.AddIndexContext ctx) {
        seen.add("index " + ctx.QUOTED_STRING(0).getText());
        return visitChildren(ctx);
      }

      @Override
      public Void visitIndexField(DumpFileGrammarParser.IndexFieldContext ctx) {
        seen.add("index-field " + ctx.QUOTED_STRING().getText());
        return null;
      }

      @Override
      public Void visitFooter(DumpFileGrammarParser.FooterContext ctx) {
        seen.add("footer " + ctx.NUMBER().getText());
        return null;
      }
    });
    // getText keeps the quotes around names and the footer's leading zeros, as in 0000001234,
    // because tokens are compared as text and never parsed.
    assertEquals(List.of("seq \"NextCustNum\"", "table \"Customer\"", "trigger \"CREATE\"", "field \"CustNum\" integer",
        "field \"Name\" character", "field \"Phone\" character", "extent 3", "index \"CustNum\"", "index-field \"CustNum\"",
        "index \"Name\"", "index-field \"Name\"", "index-field \"CustNum\"", "table \"Item\"", "field \"ItemNum\" decimal",
        "footer 0000001234"), seen);
  }

  @Test
  void syntaxErrorIsReported() {
    // A lone ADD FIELD line is not accepted by dump(), so the bail strategy throws during the
    // parse.
    assertThrows(ParseCancellationException.class, () -> parser("ADD FIELD \"x\" AS integer\n").dump());
  }
}
