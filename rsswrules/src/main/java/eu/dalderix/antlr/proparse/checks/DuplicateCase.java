/*
 * Finds repeated values among the WHEN branches of each CASE statement. execute gives every CASE
 * node its own map from expression text to first occurrence, and feeds each WHEN value into it. OR
 * chains are flattened recursively by collectCaseValues. collectCaseValue records first
 * occurrences, and reportDuplicateCase raises an issue on a later repeat with a second location
 * pointing at the first.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Issue warning when duplicate value are used in CASE statement.
 * 
 *
 */
@Rule(priority = Priority.MAJOR, name = "Duplicate values in CASE statement", tags = "rssw")
@SqaleConstantRemediation("5min")
public class DuplicateCase extends AbstractCommercialRule {

	/**
	 * Handles only OR nodes with exactly two operands, recursing into any operand that is itself
	 * an OR; other nodes are skipped silently.
	 */
	private void collectCaseValues(InputFile file, JPNode node, Map<String, JPNode> result) {
		if (node.getDirectChildren().size() != 2) {
			return;
		}

		JPNode child1 = node.getFirstChild();
		JPNode child2 = node.getDirectChildren().get(1);
		
		if (child1.getNodeType() == ABLNodeType.OR) {
			collectCaseValues(file, child1, result);
		} else {
			// When an operand is a WHEN node, the value is taken from the node that follows it.
			if (child1.getNodeType() == ABLNodeType.WHEN) {
				child1 = child1.getNextNode();
			}
			collectCaseValue(file, child1, result);
		}
		
		if (child2.getNodeType() == ABLNodeType.OR) {
			collectCaseValues(file, child2, result);
		} else {
			if (child2.getNodeType() == ABLNodeType.WHEN) {
				child2 = child2.getNextNode();
			}
			collectCaseValue(file, child2, result);
		}
	}

	private void collectCaseValue(InputFile file, JPNode node, Map<String, JPNode> expressions) {
		String expr = node.toExpressionString();

		// Values are compared by expression text, not by evaluated value; the first occurrence
		// stays in the map, so a third copy is also reported against the first.
		if (expressions.keySet().contains(expr)) {
			reportDuplicateCase(file, node, expressions.get(expr));
		} else {
			expressions.putIfAbsent(expr, node);
		}
	}

	private void reportDuplicateCase(InputFile file, JPNode caseValue, JPNode duplicateValue) {
		NewIssue issue;

		if ((issue = createIssue(file, caseValue.firstNaturalChild(), "Duplicate value '" + caseValue.toExpressionString().trim() + "' in CASE statement", true)) != null) {
			InputFile inputFile = getInputFile(file, duplicateValue.firstNaturalChild());

			if (inputFile != null) {
				NewIssueLocation location = issue.newLocation().on(inputFile);
				// The start column is lowered by one to give the zero-based offset the Sonar range
				// uses, while the end column is passed unchanged.
				location.at(inputFile.newRange(duplicateValue.firstNaturalChild().getLine(), duplicateValue.firstNaturalChild().getColumn() - 1,
						duplicateValue.firstNaturalChild().getEndLine(), duplicateValue.firstNaturalChild().getEndColumn()));
				issue.addLocation(location);
			}

			issue.save();
		}
	}

	@Override
	public void execute(InputFile file, Object contextObj) {
		ParseUnit unit = (ParseUnit) contextObj;
		final JPNode topNode = unit.getTopNode();
		List<JPNode> nodes = topNode.query(ABLNodeType.CASE);

		for (JPNode caseNode : nodes) {
			// A fresh map per CASE node means values are compared only within one CASE statement,
			// including nested ones found by the query.
			Map<String, JPNode> caseValues = new HashMap<>();

			for (JPNode child : caseNode.getDirectChildren()) {
				if (child.getNodeType() == ABLNodeType.WHEN) {
					JPNode caseValue = child.getFirstChild();

					// Example: WHEN 1 OR 2 followed by WHEN 2 records 1 and 2 from the OR, then
					// reports the second 2 with a location on the first.
					if (caseValue.getNodeType() == ABLNodeType.OR) {
						collectCaseValues(file, caseValue, caseValues);
					} else {
						collectCaseValue(file, caseValue, caseValues);
					}
				}
			}
		}
	}
}
