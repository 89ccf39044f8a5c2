/*
 * Flags a class or interface unit whose fully qualified name does not match a configurable regular
 * expression. initialize compiles the format property once, and execute reuses that compiled
 * pattern for every parse unit, so initialize must run before execute for any issue to be raised.
 * The issue is anchored on the first TYPE_NAME of the first CLASS or INTERFACE statement in the
 * tree.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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

@Rule(
  priority = Priority.MINOR,
  name = "Class names should comply with a naming convention",
  tags = {"rssw", "convention"})
@SqaleConstantRemediation("5min")
public class ClassNamingConvention extends AbstractCommercialRule {
  private static final Logger logger = LoggerFactory.getLogger(ClassNamingConvention.class);
  // Stays null when format fails to compile, which makes execute report nothing for this rule.
  private Pattern compiledPattern = null;

  /**
   * Regular expression used to check the class names.
   */
  @RuleProperty(
    description = "Regular expression used to check the class names",
    defaultValue = "^([a-z_]+(\\.[a-z_][a-z0-9_]*)*\\.)?[A-Z][a-zA-Z0-9]*$")
  public String format = "^([a-z_]+(\\.[a-z_][a-z0-9_]*)*\\.)?[A-Z][a-zA-Z0-9]*$";

  @Override
  public void initialize() {
    super.initialize();

    try {
      // With the default format, "app.util.MyClass" and "MyClass" match, while "App.MyClass" fails
      // because package segments must start with a lowercase letter or underscore; matches()
      // requires the whole name to fit.
      compiledPattern = Pattern.compile(format, Pattern.DOTALL);
    } catch (java.util.regex.PatternSyntaxException ex) {
      logger.error("Invalid regular expression in rule ClassNamingConvention", ex);
    }
  }

  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    if ((pu.getRootScope().isClass()) || (pu.getRootScope().isInterface())) {
      String className = pu.getRootScope().getClassName();
      final List<JPNode> classNodes = pu.getTopNode().query(ABLNodeType.CLASS, ABLNodeType.INTERFACE);
      JPNode leaf = null;
      // Without a CLASS or INTERFACE node there is no statement to anchor the issue on, so nothing
      // is reported.
      if (classNodes.isEmpty()) {
        return;
      }
      // leaf stays null when the statement has no TYPE_NAME.
      if (!classNodes.get(0).queryCurrentStatement(ABLNodeType.TYPE_NAME).isEmpty()) {
        leaf = classNodes.get(0).queryCurrentStatement(ABLNodeType.TYPE_NAME).get(0);
      }
      if ((compiledPattern != null) && !compiledPattern.matcher(className).matches()) {
        reportIssue(file, leaf, MessageFormat.format("Class name {0} doesn''t match naming conventions", className));
      }
    }
  }
}
