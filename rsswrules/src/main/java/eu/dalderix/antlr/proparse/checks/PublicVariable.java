/*
 * Reports public variables defined in the root scope of an ABL class and suggests replacing them
 * with properties; units that are not classes are skipped entirely.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;

import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Modifier;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.CRITICAL, name = "Public variables should be replaced by properties", tags = { "rssw",
    "prolint",
    "ooabl" })
@SqaleConstantRemediation("1h")
public class PublicVariable extends AbstractCommercialRule {

  @Override
  public void execute(InputFile inputFile, Object unitObject) {
    ParseUnit unit = (ParseUnit) unitObject;

    if (unit.getRootScope().isClass()) {
      for (Variable var : unit.getRootScope().getVariables()) {
        // Only symbols of type VARIABLE with the PUBLIC modifier qualify, so other symbol types
        // such as buffers or temp-tables are never reported. Each issue is placed on the
        // variable's define node and names the variable.
        if ((var.getType() == Variable.Type.VARIABLE) && (var.containsModifier(Modifier.PUBLIC))) {
          JPNode varNode = var.getDefineNode();
          reportIssue(inputFile, varNode, MessageFormat.format("Replace public variable {0} by property", var.getName()));
        }
      }
    }
  }

}
