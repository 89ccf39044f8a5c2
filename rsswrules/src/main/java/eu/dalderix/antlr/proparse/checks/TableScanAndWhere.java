/*
 * Reports statements that combine the TABLE-SCAN option with a WHERE phrase. For each TABLE-SCAN
 * node, it walks back through siblings to a statement head or RECORD_NAME to find the node to
 * report on. It then looks for a WHERE sibling, first backwards and then forwards, stopping at a
 * RECORD_NAME sibling. The issue is placed on the start node, with the TABLE-SCAN and WHERE nodes
 * added as secondary locations when their files resolve.
 */
package eu.dalderix.antlr.proparse.checks;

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

@Rule(priority = Priority.MAJOR, name = "TABLE-SCAN and WHERE options in query", tags = {"rssw", "performance"})
@SqaleConstantRemediation("30min")
public class TableScanAndWhere extends AbstractCommercialRule {
    @Override
    public String getNoSonarKeyword() {
        return "tablescan";
    }

    @Override
    public void execute(InputFile inputFile, Object parseUnitObj) {
        ParseUnit unit = (ParseUnit) parseUnitObj;

        for (JPNode tableScanNode : unit.getTopNode().query(ABLNodeType.TABLESCAN)) {
            // Search start of the statement
            JPNode startStateNode = tableScanNode;
            // Stops at the first statement head or RECORD_NAME sibling. That node anchors the
            // issue, and its node type appears in the message. If neither is reached,
            // startStateNode is null and nothing is reported.
            while (startStateNode != null && !startStateNode.isStateHead() && startStateNode.getNodeType() != ABLNodeType.RECORD_NAME)
                startStateNode = startStateNode.getPreviousSibling();

            // Search WHERE node before TABLE-SCAN in the statement
            JPNode whereNode = null;
            JPNode nodeStatement = tableScanNode;
            // A RECORD_NAME sibling ends the search, so a WHERE beyond it is not matched. The
            // backward pass runs first, and the forward pass runs only when it found nothing.
            while (nodeStatement != null && nodeStatement.getNodeType() != ABLNodeType.RECORD_NAME) {
                if (nodeStatement.getNodeType() == ABLNodeType.WHERE) {
                    whereNode = nodeStatement;
                    break;
                }

                nodeStatement = nodeStatement.getPreviousSibling();
            }

            // Search WHERE node after TABLE-SCAN in the statement
            if (whereNode == null) {
                nodeStatement = tableScanNode;
                while (nodeStatement != null && nodeStatement.getNodeType() != ABLNodeType.RECORD_NAME) {
                    if (nodeStatement.getNodeType() == ABLNodeType.WHERE) {
                        whereNode = nodeStatement;
                        break;
                    }

                    nodeStatement = nodeStatement.getNextSibling();
                }
            }

            // Report issue
            if (startStateNode != null && whereNode != null) {
                NewIssue issue = createIssue(inputFile, startStateNode, startStateNode.getNodeType() + " statement using TABLE-SCAN and WHERE options", true);
                if (issue != null) {
                    // getInputFile can return null for the node, in which case that secondary
                    // location is left out.
                    InputFile nodeInputFile = getInputFile(inputFile, tableScanNode);
                    if (nodeInputFile != null) {
                        // The start column is reduced by one because newRange takes a zero-based
                        // line offset, while the node columns are used here as one-based.
                        NewIssueLocation location = issue.newLocation()
                            .on(nodeInputFile)
                            .at(nodeInputFile.newRange(tableScanNode.getLine(), tableScanNode.getColumn() - 1, tableScanNode.getEndLine(), tableScanNode.getEndColumn()))
                            .message("TABLE-SCAN option");
                        issue.addLocation(location);
                    }

                    nodeInputFile = getInputFile(inputFile, whereNode);
                    if (nodeInputFile != null) {
                        NewIssueLocation location = issue.newLocation()
                            .on(nodeInputFile)
                            .at(nodeInputFile.newRange(whereNode.getLine(), whereNode.getColumn() - 1, whereNode.getEndLine(), whereNode.getEndColumn()))
                            .message("WHERE option");
                        issue.addLocation(location);
                    }

                    // The issue is saved even when neither secondary location could be attached.
                    issue.save();
                }
            }
        }
    }
}
