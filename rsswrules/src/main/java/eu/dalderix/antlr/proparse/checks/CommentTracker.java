/*
 * Raises an issue on each comment in the main source file that matches a configurable regular
 * expression, using either a search or a full match depending on useFind. initialize compiles the
 * pattern once; execute then walks the whole tree with a callback that reads the hidden tokens
 * attached to each node and reports every match at the comment's line with the configured message.
 * If the expression fails to compile, pattern stays null and execute does nothing.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ICallback;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.treeparser.ParseUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;

@Rule(
  priority = Priority.INFO,
  name = "Track comments matching a regular expression",
  tags = {"rssw", "template"})
@RuleTemplate
public class CommentTracker extends AbstractCommercialRule {
  private static final Logger logger = LoggerFactory.getLogger(CommentTracker.class);

  /**
   * The regular expression.
   */
  @RuleProperty(
    description = "The regular expression",
    defaultValue = "")
  public String regularExpression = "";

  /**
   * The issue message.
   */
  @RuleProperty(
    description = "The issue message",
    defaultValue = "The regular expression matches this comment.")
  public String message = "";

  /**
   * Use find() instead of matches().
   */
  @RuleProperty(
    description = "Use find() instead of matches()",
    defaultValue = "false")
  public boolean useFind = false;

  // Package-private so the nested walker can read it; null until initialize compiles the
  // expression successfully.
  Pattern pattern = null;

  @Override
  public void initialize() {
    super.initialize();

    try {
      // DOTALL lets '.' cross line breaks, so one expression can span a multi-line block comment.
      pattern = Pattern.compile(regularExpression, Pattern.DOTALL);
    } catch (java.util.regex.PatternSyntaxException ex) {
      logger.error("Invalid regular expression '{}' in rule CommentTracker", regularExpression);
    }
  }

  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    if (pattern != null) {
      ParseHiddenTokensWalker walker = new ParseHiddenTokensWalker(this, file);
      pu.getTopNode().walk(walker);
    }
  }

  private static class ParseHiddenTokensWalker implements ICallback {

    private final InputFile file;

    private CommentTracker tracker;

    public ParseHiddenTokensWalker(CommentTracker tracker, InputFile file) {
      this.tracker = tracker;
      this.file = file;
    }

    @Override
    public boolean visitNode(JPNode node) {
      // Avoid following references to include files
      if (node.getFileIndex() > 0) {
        // Returning true keeps the walk going rather than stopping it at this node.
        return true;
      }

      for (ProToken hidden : node.getHiddenTokens()) {
        if (hidden.getNodeType() == ABLNodeType.COMMENT) {
          String comment = hidden.getText();

          // With useFind true a match anywhere in the comment is enough; with false the whole
          // comment text, delimiters included, has to match the expression.
          if ((tracker.useFind && tracker.pattern.matcher(comment).find())
            || (!tracker.useFind && tracker.pattern.matcher(comment).matches())) {

            tracker.reportIssue(file, hidden.getLine(), tracker.message);
          }
        }
      }
      return true;
    }

    @Override
    public Object getResult() {
      return null;
    }
  }
}
