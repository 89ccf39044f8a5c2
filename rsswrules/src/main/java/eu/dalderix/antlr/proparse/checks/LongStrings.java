/*
 * Flags quoted string literals whose text, without its attributes, is longer than length
 * characters. Literals that are direct children of an annotation are left alone. So are literals
 * whose attributes include a u in either case. Each remaining literal is reported at its own node.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProgressString;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    priority = Priority.MAJOR,
    name = "Long strings",
    tags = {"rssw", "tranman", "prolint"})
@SqaleConstantRemediation("30min")
@ExcludeFromProfile
public class LongStrings extends AbstractCommercialRule {
  @RuleProperty(
      description = "Maximum length",
      defaultValue = "188")
  public int length = 188;

  @Override
  public String getNoSonarKeyword() {
    return "longstrings";
  }

  @Override
  public void execute(InputFile inputFile, Object source) {
    final ParseUnit unit = (ParseUnit) source;

    List<JPNode> nodes = unit.getTopNode().query(ABLNodeType.QSTRING);
    for (JPNode node : nodes) {
      // Only the direct parent is tested, so only a literal that is an immediate child of an
      // ANNOTATION node is skipped.
      JPNode parent = node.getParent();
      if (parent != null && parent.getNodeType() == ABLNodeType.ANNOTATION)
        continue;

      ProgressString str = new ProgressString(node.getText());
      // Lowercasing lets one indexOf cover both u and U, so a literal whose attributes contain
      // either letter is skipped whatever its length.
      String attribs = str.getAttributes().toLowerCase();
      if (attribs.indexOf('u') != -1)
        continue;
      // The length excludes the attributes. A string exactly at the limit is not reported: with
      // the default 188, a 189-character string is flagged and a 188-character one is not.
      if (str.getText().length() <= length)
        continue;
      // The message shows the length without attributes, the same figure that was compared against
      // the limit.
      reportIssue(
          inputFile,
          node,
          MessageFormat.format(
              "String is {0} characters long, exceeding maximum length of {1} characters",
              str.getText().length(),
              length));
    }
  }
}
