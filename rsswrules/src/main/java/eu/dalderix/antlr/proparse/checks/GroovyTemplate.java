/*
 * Lets a template rule flag nodes with a Groovy expression. initialize compiles the script
 * property once; execute then runs it for every node of the parse tree, with the node bound to the
 * variable node, and reports each node whose result is true by Groovy's rules. The issue text is
 * the message property. If initialize has not run, or the script did not compile, nothing is
 * reported.
 */
package eu.dalderix.antlr.proparse.checks;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;

/**
 * As a rule template, each rule created from it carries its own script and message.
 */
@Rule(
  priority = Priority.INFO,
  name = "Report nodes matching a Groovy expression",
  tags = {"rssw", "template"})
@RuleTemplate
public class GroovyTemplate extends AbstractCommercialRule {
  private static final Logger logger = LoggerFactory.getLogger(GroovyTemplate.class);

  /**
   * The Groovy expression, evaluated with the variable 'node' bound to each node of the tree.
   */
  @RuleProperty(
    description = "Groovy expression, evaluated for each node (variable 'node')",
    defaultValue = "")
  public String script = "";

  /**
   * The issue message.
   */
  @RuleProperty(
    description = "The issue message",
    defaultValue = "The Groovy expression matches this node.")
  public String message = "";

  // Stays null when the script doesn't compile, and the rule reports nothing.
  private Script compiled = null;

  @Override
  public void initialize() {
    super.initialize();

    try {
      // The rule's own class loader lets the script resolve the same tree classes the plug-in
      // uses. The default empty script compiles to one that returns null, which counts as false,
      // so it reports nothing.
      compiled = new GroovyShell(GroovyTemplate.class.getClassLoader()).parse(script);
    } catch (CompilationFailedException ex) {
      // Only compilation failures are caught; an exception thrown while the script runs propagates
      // from execute.
      logger.error("Invalid Groovy expression '{}' in rule GroovyTemplate", script);
    }
  }

  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    if (compiled == null) {
      return;
    }
    // The always-true predicate selects every node in the tree.
    for (JPNode node : pu.getTopNode().query2(n -> true)) {
      // A fresh binding for each node means variables the script sets never carry over to the next
      // node.
      Binding binding = new Binding();
      binding.setVariable("node", node);
      compiled.setBinding(binding);
      // Groovy truth: null, false, 0, empty strings and empty collections are false.
      if (DefaultTypeTransformation.castToBoolean(compiled.run())) {
        reportIssue(file, node, message);
      }
    }
  }
}
