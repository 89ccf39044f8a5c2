package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.CharMatcher;

import java.util.function.Predicate;

import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * All keywords should be in lowercase.
 * <p>
 * <b>Noncompliant Code Example</b>
 * <p>
 * 
 * <pre>
 * DEFINE VARIABLE myvar as INT NO-UNDO.
 * THIS-OBJECT:method().
 * </pre>
 * 
 * <p>
 * <b>Compliant Solution</b>
 * <p>
 * 
 * <pre>
 * define variable myvar as int no-undo.
 * this-object:method().
 * </pre>
 */
@Rule(priority = Priority.INFO, name = "Use lowercase keywords", tags = {"rssw", "convention"}, status="DEPRECATED")
@SqaleConstantRemediation("1min")
@ExcludeFromProfile
public class LowerCaseKeywords extends AbstractCommercialRule {

  // Flags any keyword containing an uppercase letter, for example "Define" or "DEFINE". Exclusions
  // for member names come from KeywordCase.checkKeywordCase.
  private static final Predicate<JPNode> uppercasePredicate = node -> CharMatcher.inRange('A', 'Z').matchesAnyOf(node.getText());
  private void checkTree(InputFile file, JPNode node) {
    if (KeywordCase.checkKeywordCase(node, uppercasePredicate))
      reportIssue(file, node, "Use lowercase keywords " + node.getText(), true);

    // Recurses over every child, so every node in the unit is visited. Recursion depth equals the
    // tree depth.
    for (JPNode child : node.getDirectChildren()) {
      checkTree(file, child);
    }
  }

  @Override
  public void execute(InputFile inputFile, Object source) {
    final ParseUnit unit = (ParseUnit) source;

    checkTree(inputFile, unit.getTopNode());
  }
}
