/*
 * Uses the tree parser's symbol read counts to find CATCH statements whose caught variable is
 * never read, and reports that variable's node. The variable name configured in exceptionName is
 * exempt, compared ignoring case.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Reports CATCH blocks whose exception variable is never read, unless the variable has the name given by
 * property 'exceptionName'.
 */
@Rule(
    name = "Log or rethrow exception",
    priority = Priority.CRITICAL,
    tags = {"rssw", "prolint", "unused"})
@SqaleConstantRemediation("1h")
public class LogRethrowException extends AbstractCommercialRule {
  @RuleProperty(
      description = "Skip issue when caught exception variable has this name",
      defaultValue = "uncaught")
  public String exceptionName = "uncaught";

  @Override
  public String getNoSonarKeyword() {
    return "";
  }

  @Override
  public void execute(InputFile inputFile, Object source) {
    final ParseUnit unit = (ParseUnit) source;

    List<JPNode> nodes = unit.getTopNode().queryStateHead(ABLNodeType.CATCH);
    for (JPNode node : nodes) {
      // The first child of a CATCH head holds the caught variable; a head with no child, or whose
      // symbol is not a Variable, is passed over without an issue.
      JPNode exceptionNode = node.getFirstChild();
      if (exceptionNode != null && exceptionNode.getSymbol() instanceof Variable) {
        Symbol symbol = exceptionNode.getSymbol();

        // With the default, a variable named Uncaught or UNCAUGHT is skipped even with zero reads;
        // any other name is reported only when its read count is exactly zero.
        if (exceptionName.equalsIgnoreCase(symbol.getName()) || symbol.getNumReads() != 0)
          continue;

        reportIssue(inputFile, exceptionNode, MessageFormat.format("Log or rethrow {0}", symbol.getName()));
      }
    }
  }
}
