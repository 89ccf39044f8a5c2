/*
 * Reports quoted strings carrying a T attribute whose text has leading or trailing whitespace,
 * because that whitespace would be trimmed. Strings directly under an annotation, strings with
 * empty text and strings without a T attribute are skipped before the whitespace test.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProgressString;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
  name = "Attribute :T will trim string",
  priority = Priority.MINOR,
  tags = {"rssw", "tranman", "prolint"})
@SqaleConstantRemediation("2min")
@ExcludeFromProfile
public class ColonTTrim extends AbstractCommercialRule {
  @Override
  public String getNoSonarKeyword() {
    return "colon-t";
  }

  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    final List<JPNode> qstrings = pu.getTopNode().query(ABLNodeType.QSTRING);

    for (JPNode qstring : qstrings) {
      JPNode n = qstring.getParent();
      if ((n != null) && (n.getNodeType() == ABLNodeType.ANNOTATION)) {
        continue;
      }

      ProgressString text = new ProgressString(qstring.getText());
      if (text.getText().isEmpty()) {
        continue;
      }

      // Lowercasing the attributes lets both :T and :t trigger the check.
      String attrs = text.getAttributes().toLowerCase();
      if (attrs.indexOf('t') == -1) {
        continue;
      }

      // For a text of "  abc", trim gives length 3 against 5, so an issue is raised; "abc" passes
      // unchanged.
      if (text.getText().trim().length() != text.getText().length()) {
        reportIssue(file, qstring, ":T attribute will trim string", true);
      }
    }
  }
}
