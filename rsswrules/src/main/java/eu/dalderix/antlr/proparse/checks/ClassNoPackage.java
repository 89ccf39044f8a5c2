/*
 * Reports a class or interface whose name contains no dot, meaning it sits in the default unnamed
 * package, and anchors the issue on the type name of the first CLASS or INTERFACE statement.
 */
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
      String className = pu.getRootScope().getClassName();
      final List<JPNode> classNodes = pu.getTopNode().query(ABLNodeType.CLASS, ABLNodeType.INTERFACE);
      JPNode leaf = null;
      // If no CLASS or INTERFACE node exists there is nothing to report on, so the check ends
      // here.
      if (classNodes.isEmpty()) {
        return;
      }
      if (!classNodes.get(0).queryCurrentStatement(ABLNodeType.TYPE_NAME).isEmpty()) {
        leaf = classNodes.get(0).queryCurrentStatement(ABLNodeType.TYPE_NAME).get(0);
      }
      // A qualified name such as "app.Customer" contains a dot and passes; a bare "Customer" is
      // reported.
      if (className.indexOf('.') == -1) {
        reportIssue(file, leaf, "The default unnamed package should not be used", true);
      }
    }
  }
}
