package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Flags classes and interfaces whose name has no package part.
 */
@Rule(
  priority = Priority.CRITICAL,
  name = "The default unnamed package should not be used",
  tags = {"rssw", "convention"})
@SqaleConstantRemediation("5min")
public class ClassNoPackage extends AbstractCommercialRule {
  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    if ((pu.getRootScope().isClass()) || (pu.getRootScope().isInterface())) {
      String cn = pu.getRootScope().getClassName();
      final List<JPNode> nl = pu.getTopNode().query(ABLNodeType.CLASS, ABLNodeType.INTERFACE);
      JPNode leaf = null;
      if (nl.isEmpty()) {
        return;
      }
      if (!nl.get(0).queryCurrentStatement(ABLNodeType.TYPE_NAME).isEmpty()) {
        leaf = nl.get(0).queryCurrentStatement(ABLNodeType.TYPE_NAME).get(0);
      }
      // No dot means no package: "Foo" is reported and "pkg.Foo" is not. Only the first CLASS or
      // INTERFACE node's TYPE_NAME anchors the issue.
      if (cn.indexOf('.') == -1) {
        reportIssue(file, leaf, "The default unnamed package should not be used", true);
      }
    }
  }
}
