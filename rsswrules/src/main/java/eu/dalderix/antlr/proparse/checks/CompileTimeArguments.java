/*
 * Reports each RUN statement that contains TYPELESS_TOKEN nodes, which this rule treats as
 * compile-time arguments, and places the issue on the first such token.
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

@Rule(priority = Priority.INFO, name = "RUN statement has compile-time arguments", tags = { "rssw", "clumsy", "bug" })
@SqaleConstantRemediation("5min")
public class CompileTimeArguments extends AbstractCommercialRule {

	@Override
	public void execute(InputFile file, Object unit) {
		ParseUnit pu = (ParseUnit) unit;

		List<JPNode> runs = pu.getTopNode().queryStateHead(ABLNodeType.RUN);

		for (JPNode run : runs) {
			List<JPNode> args = run.queryCurrentStatement(ABLNodeType.TYPELESS_TOKEN);
			String message = "RUN statement contains compile-time arguments";
			// When the statement also has PERSISTENT, the message gains a note, but the issue is
			// still raised.
			if (!run.queryCurrentStatement(ABLNodeType.PERSISTENT).isEmpty()) {
				message += " ; however no runtime issue will be raised due to the PERSISTENT keyword";
			}
			// A RUN without typeless tokens is not reported, even though its message was already
			// built.
			if (!args.isEmpty()) {
				reportIssue(file, args.get(0), message, true);
			}
		}
	}

}
