/*
 * Flags keyword nodes whose text contains any lowercase ASCII letter, visiting the whole syntax
 * tree depth-first from the top node. KeywordCase.checkKeywordCase decides whether a node is
 * tested and applies lowerCasePredicate to it.
 */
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

@Rule(name="Use uppercase keywords",
		priority=Priority.INFO,
		status="DEPRECATED",
		tags={"rssw","convention"})
@SqaleConstantRemediation("1min")
@ExcludeFromProfile
public class UpperCaseKeywords extends AbstractCommercialRule {
	// Only 'a' to 'z' match: "Display" is flagged, "DISPLAY" is not, and text with no ASCII
	// letters never is.
	private static final Predicate<JPNode> lowerCasePredicate = node -> {
        return CharMatcher.inRange('a', 'z').matchesAnyOf(node.getText());
    };
	
	
	private void reportLowerCaseKeywords(InputFile inFile, JPNode n) {
		// If the node contains any lower case char, it must be reported.
		if (KeywordCase.checkKeywordCase(n, lowerCasePredicate)) {
			reportIssue(inFile, n, "Use uppercase keywords " + n.getText(), true);
		}
		
		// Recursion continues below a reported node, so a nested keyword is judged separately from
		// its parent.
		for (JPNode child : n.getDirectChildren()) {
			reportLowerCaseKeywords(inFile, child);
		}
	}
	
	
	@Override
	public void execute(InputFile inputFile, Object compilationUnit) {
		ParseUnit pu = (ParseUnit)compilationUnit;
		reportLowerCaseKeywords(inputFile, pu.getTopNode());
	}
}
