/*
 * Reports USE-INDEX options found anywhere in the tree, except those inside DEFINE TEMP-TABLE
 * statements. With reportOnFirstLast off, an option is also skipped when the record name beside it
 * follows FIRST or LAST.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MAJOR,
		name = "USE-INDEX keyword",
		tags = {"rssw", "prolint", "performance"})
@SqaleConstantRemediation("1h")
public class UseIndex extends AbstractCommercialRule {
	@RuleProperty(
			description = "Report issues on FIRST/LAST searches",
			defaultValue = "true"
	)
	public boolean reportOnFirstLast = true;
	
	
	@Override
	public String getNoSonarKeyword() {
		return "use-index";
	}
	
	
	@Override
	public void execute(InputFile inputFile, Object compilationUnit) {
		ParseUnit pu = (ParseUnit)compilationUnit;
		// query collects matches at every depth, so nested statements are included.
		List<JPNode> nodes = pu.getTopNode().query(ABLNodeType.USEINDEX);
		
		for (JPNode n : nodes) {
			// Do not report issues on temp-table as there are no real indexes
			
			JPNode statement = n.getStatement();
			if ((statement.getNodeType() == ABLNodeType.DEFINE) &&
					(statement.asIStatement().getNodeType2() == ABLNodeType.TEMPTABLE)) {
				continue;
			}
			
			// With the property on, every USE-INDEX outside a temp-table definition is reported,
			// so the record checks below are skipped.
			if (this.reportOnFirstLast) {
				reportIssue(inputFile, n, "Avoid using USE-INDEX", true);
			} else {
				// Don't report anything on FIRST/LAST towards table
				JPNode recName = n.getSibling(ABLNodeType.RECORD_NAME);
				// Without a RECORD_NAME sibling, or with a record preceded by anything else, the
				// option is still reported; only FIRST customer ... USE-INDEX x is skipped.
				if (recName != null) {
					JPNode firstLast = recName.getPreviousSibling();
					if ((firstLast != null) &&
							((firstLast.getNodeType() == ABLNodeType.FIRST) ||
							 (firstLast.getNodeType() == ABLNodeType.LAST))) {
						// skip report
						continue;
					}					
				}
				
				reportIssue(inputFile, n, "Avoid using USE-INDEX", true);
			}
		}
	}
}
