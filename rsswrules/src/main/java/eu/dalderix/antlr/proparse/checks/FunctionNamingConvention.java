/*
 * Checks the name of each FUNCTION statement in a parse unit against a configurable regular
 * expression, and reports an issue when the name doesn't match. initialize compiles the pattern
 * once, and execute reuses it for each file.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Flags a function whose name fails the configured pattern. The issue is anchored on the name node.
 */
@Rule(
  priority = Priority.MINOR,
  name = "Function names should comply with a naming convention",
  tags = {"rssw", "convention"})
@SqaleConstantRemediation("5min")
public class FunctionNamingConvention extends AbstractCommercialRule {
  private static final Logger logger = LoggerFactory.getLogger(FunctionNamingConvention.class);
  // Set only by initialize. While it stays null, execute reports nothing.
  private Pattern compiledPattern = null;

  /**
   * Regular expression used to check the function names.
   */
  @RuleProperty(
    description = "Regular expression used to check the function names",
    defaultValue = "^[a-z][a-zA-Z0-9]*$")
  public String format = "^[a-z][a-zA-Z0-9]*$";

  @Override
  public void initialize() {
    super.initialize();

    // DOTALL lets a dot in a custom format also match line terminators. It changes nothing for the
    // default format.
    try {
      // If the pattern is invalid, the field stays null and execute reports nothing.
      compiledPattern = Pattern.compile(format, Pattern.DOTALL);
    } catch (java.util.regex.PatternSyntaxException ex) {
      logger.error("Invalid regular expression in rule FunctionNamingConvention", ex);
    }
  }

  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    if (compiledPattern == null) {
      return;
    }
    for (JPNode func : pu.getTopNode().queryStateHead(ABLNodeType.FUNCTION)) {
      // The name is the first direct ID child. A FUNCTION node without one is skipped.
      JPNode name = func.findDirectChild(ABLNodeType.ID);
      // matches() needs the whole name to match. With the default format, 'getName' passes, but
      // 'GetName' and 'get_name' are reported.
      if ((name != null) && !compiledPattern.matcher(name.getText()).matches()) {
        // The doubled quote is MessageFormat escaping and prints one apostrophe.
        reportIssue(file, name, MessageFormat.format("Function name {0} doesn''t match naming conventions", name.getText()));
      }
    }
  }
}
