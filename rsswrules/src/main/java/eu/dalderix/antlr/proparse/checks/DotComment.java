/*
 * Raises one issue for every dot comment found anywhere in the parsed unit's tree.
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
 * Dot comment are dangerous ...
 * 
 */
@Rule(priority = Priority.BLOCKER, name = "Dot comment", tags = {"rssw", "cattle-prod", "prolint"})
@SqaleConstantRemediation("5min")
public class DotComment extends AbstractCommercialRule {
	
	@Override
	public void execute(InputFile file, Object contextObj) {
		ParseUnit unit = (ParseUnit)contextObj;
		JPNode topNode = unit.getTopNode();
		// The query walks the whole tree, so dot comments inside nested blocks are reported too.
		List<JPNode> nodes = topNode.query(ABLNodeType.DOT_COMMENT);

		for (JPNode node: nodes) {
			reportIssue(file, node, "Statement commented with a period ...", true);
		}
	}
}
