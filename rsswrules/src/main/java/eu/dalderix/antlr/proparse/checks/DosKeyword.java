/*
 * Looks up every statement headed by the DOS keyword under the parse unit's top node and reports
 * one issue on each, while getNoSonarKeyword supplies the fixed string "doskeyword".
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

/**
 * Avoid using DOS keyword.
 */
@Rule(name = "Keyword 'DOS'", priority = Priority.MINOR, tags={"rssw", "deprecation"})
@SqaleConstantRemediation("30min")
public class DosKeyword extends AbstractCommercialRule {

	@Override
	public String getNoSonarKeyword() {
		return "doskeyword";
	}
	
	@Override
	public void execute(InputFile file, Object contextObj) {
		// The cast requires the context object to be a ParseUnit; any other type fails here with a
		// ClassCastException.
		ParseUnit unit = (ParseUnit)contextObj;
		final JPNode topNode = unit.getTopNode();
		// Every statement headed by the DOS keyword is reported, whatever its arguments.
		List<JPNode> nodeList = topNode.queryStateHead(ABLNodeType.DOS);
				
		// If the file has no DOS statement, the list is empty and nothing is reported.
		for (final JPNode dosNode : nodeList) {
			reportIssue(file, dosNode, "DOS keyword detected", true);
		}
	}
}
