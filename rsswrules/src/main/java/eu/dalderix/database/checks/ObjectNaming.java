/*
 * Checks the names of tables, fields, indexes and sequences in a .df file against the configured
 * regular expression, and reports each name that doesn't match it whole. initialize compiles the
 * pattern once and execute reuses it. When compiling failed, execute reports nothing.
 */
package eu.dalderix.database.checks;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

import eu.dalderix.antlr.database.DumpFileGrammarBaseVisitor;
import eu.dalderix.antlr.database.DumpFileGrammarParser;

/**
 * Table, field, index and sequence names should comply with a naming convention.
 */
@Rule(priority = Priority.MINOR, name = "Database object names should comply with a naming convention", tags = { "rssw", "database", "convention" })
@SqaleConstantRemediation("10min")
public class ObjectNaming extends OpenEdgeDumpFileCheck {
  private static final Logger logger = LoggerFactory.getLogger(ObjectNaming.class);

  // The default requires a letter first, then letters, digits, underscores or hyphens. "Cust_2"
  // passes, while "2Cust" and "Cust Name" don't.
  @RuleProperty(
    description = "Regular expression used to check the names",
    defaultValue = "^[A-Za-z][A-Za-z0-9_-]*$")
  public String format = "^[A-Za-z][A-Za-z0-9_-]*$";

  // Null until initialize succeeds, and it stays null after an invalid expression.
  private Pattern compiledPattern = null;

  @Override
  public void initialize() {
    try {
      compiledPattern = Pattern.compile(format);
    } catch (java.util.regex.PatternSyntaxException ex) {
      // The error is logged, not thrown, so the analysis goes on. The null check in execute then
      // disables the rule.
      logger.error("Invalid regular expression in rule ObjectNaming", ex);
    }
  }

  @Override
  public void execute(InputFile file, DumpFileGrammarParser.DumpContext tree) {
    if (compiledPattern == null) {
      return;
    }
    tree.accept(new DumpFileGrammarBaseVisitor<Void>() {
      @Override
      public Void visitAddTable(DumpFileGrammarParser.AddTableContext ctx) {
        check(ctx, "Table", ctx.QUOTED_STRING());
        return null;
      }

      @Override
      public Void visitAddField(DumpFileGrammarParser.AddFieldContext ctx) {
        check(ctx, "Field", ctx.QUOTED_STRING(0));
        return null;
      }

      @Override
      public Void visitAddIndex(DumpFileGrammarParser.AddIndexContext ctx) {
        check(ctx, "Index", ctx.QUOTED_STRING(0));
        return null;
      }

      @Override
      public Void visitAddSequence(DumpFileGrammarParser.AddSequenceContext ctx) {
        check(ctx, "Sequence", ctx.QUOTED_STRING());
        return null;
      }

      private void check(ParserRuleContext ctx, String kind, TerminalNode name) {
        // matches() needs the whole unquoted name to fit, so an unanchored expression still acts
        // as anchored. The doubled quote in the message is how MessageFormat prints a single
        // apostrophe.
        if (!compiledPattern.matcher(DumpFiles.name(name)).matches()) {
          reportIssue(file, ctx.getStart().getLine(),
              MessageFormat.format("{0} name {1} doesn''t match naming conventions", kind, DumpFiles.name(name)));
        }
      }
    });
  }
}
