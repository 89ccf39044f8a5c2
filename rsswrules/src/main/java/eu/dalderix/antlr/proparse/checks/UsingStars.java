/*
 * Reports USING statements whose imported name ends in "*", attaching the issue to the statement
 * node with the name in the message.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name="Wildcard imports should not be used",
		priority=Priority.MINOR,
		tags={"rssw","prolint","convention"})
@SqaleConstantRemediation("15min")
public class UsingStars extends AbstractCommercialRule {
	@Override
	public String getNoSonarKeyword() {
		return "usingpkg";
	}
	
	
	@Override
	public void execute(InputFile inputFile, Object compilationUnit) {
		ParseUnit pu = (ParseUnit)compilationUnit;
		// Only statement-head USING nodes are collected, so USING tokens in other positions are
		// ignored.
		List<JPNode> nodes = pu.getTopNode().queryStateHead(ABLNodeType.USING);
		
		for (JPNode n : nodes) {
			// Example: USING Foo.Bar.* is reported as "USING Foo.Bar.*", while USING Foo.Bar.Baz
			// is not.
			if (n.getFirstChild().getText().endsWith("*")) {
				reportIssue(inputFile, n, MessageFormat.format("USING {0}", n.getFirstChild().getText()));
			}
		}
	}
}
