/*
 * Reports DEFINE statements whose widget name looks like an automatically numbered default.
 * execute picks frames, buttons and variables that have a VIEW-AS phrase, and checkWidgetName
 * tests the first ID found in each one against a fixed pattern. The configurable exclusion
 * expression suppresses names it matches.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * This rule warns about default (meaningless) AppBuilder widget names.
 *
 */
@Rule(priority = Priority.MINOR, name = "Default widget names shouldn't be used", tags = {"rssw", "prolint", "convention"})
@SqaleConstantRemediation("10min")
public class DefaultWidgetName extends AbstractCommercialRule  {

	// Regular expression tested against the whole widget name with String.matches; a name it
	// matches is never reported.
	@RuleProperty(description = "Exclusion pattern (regular expression)", defaultValue = "")
	public String exclusion = "";

	@Override
	public String getNoSonarKeyword() {
		return "";
	}

	@Override
	public boolean reportIssueOnAppBuilderCode() {
		return true;
	}
	
	@Override
	public void execute(InputFile file, Object contextObj) {
		ParseUnit parseUnit = (ParseUnit)contextObj;
		JPNode topNode = parseUnit.getTopNode();
		List<JPNode> nodeList = topNode.queryStateHead(ABLNodeType.DEFINE);

		for (final JPNode node: nodeList) {
			// Frames and buttons are always checked, whatever their other options.
			if ((node.asIStatement().getNodeType2() == ABLNodeType.FRAME) || (node.asIStatement().getNodeType2() == ABLNodeType.BUTTON)) {
				checkWidgetName(file, node);
			}

			// A variable is treated as a widget only when a VIEWAS node appears anywhere under its
			// statement.
			if (node.asIStatement().getNodeType2() == ABLNodeType.VARIABLE) {
				if (!node.query(ABLNodeType.VIEWAS).isEmpty()) {
					checkWidgetName(file, node);
				}
			}
		}
	}
	
	private void checkWidgetName(InputFile file, JPNode node) {
		List<JPNode> ids;

		// Statements with no ID node are ignored; otherwise only the first ID is checked.
		if ((ids = node.query(ABLNodeType.ID)).isEmpty()) {
			return;
		}
		
		JPNode idNode = ids.get(0);
		String widgetName = ids.get(0).getText();
		// The pattern must match the whole name and is case-sensitive: BUTTON-1 and FILL-IN-12
		// match, while btn-1 or OkButton do not.
		Pattern errRegex = Pattern.compile("[A-Z\\-]+\\-(\\d)+");
		Matcher matcher =  errRegex.matcher(widgetName);
		
		// A name is reported only when it matches the default pattern and does not fully match the
		// exclusion expression.
		if (matcher.matches() && !widgetName.matches(exclusion)) {
			MessageFormat fmt = new MessageFormat("{0} is not a meaningful widget name");
			reportIssue(file, idNode, fmt.format(new Object[] { widgetName }), true);
		}
	}

}
