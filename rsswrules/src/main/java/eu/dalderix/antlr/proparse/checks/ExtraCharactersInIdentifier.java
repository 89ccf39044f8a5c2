/*
 * Reports field, class and table references whose written spelling differs from the name the
 * parser resolved, quoting the raw text next to the interpreted text. Field references are checked
 * through their first child, while record and type names are checked on the node itself; a report
 * is made whenever the raw text is non-null.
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
 * Validate identifiers (table or fields) against the proparse notation.
 */
@Rule(name = "Extra characters in identifiers", priority = Priority.INFO, tags = {"rssw", "clumsy"})
@SqaleConstantRemediation("5min")
public class ExtraCharactersInIdentifier extends AbstractCommercialRule {

    @Override
    public void execute(InputFile inputFile, Object treeParserData) {
        ParseUnit parseUnit = (ParseUnit) treeParserData;
        List<JPNode> tableNodes;

        // TYPE_NAME nodes fall into the table branch below, so they get the "Table reference"
        // message.
        tableNodes = parseUnit.getTopNode().query(ABLNodeType.FIELD_REF, ABLNodeType.RECORD_NAME, ABLNodeType.TYPE_NAME);

        tableNodes.stream().forEach(tableNode -> {
            if (tableNode.getNodeType() == ABLNodeType.FIELD_REF) {
                // Check field name
                JPNode childNode;
                // Field references whose last descendant is a RIGHTBRACE are skipped, as are
                // references with no children.
                if ((tableNode.getLastDescendant().getNodeType() != ABLNodeType.RIGHTBRACE)
                        && ((childNode = tableNode.getFirstChild()) != null)) {
                    // References qualified by INPUT, FRAME or BROWSE are left unchecked.
                    if ((childNode.getNodeType() == ABLNodeType.INPUT) || (childNode.getNodeType() == ABLNodeType.FRAME)
                            || (childNode.getNodeType() == ABLNodeType.BROWSE)) {
                        // Not handled by proparse
                    } else if (childNode.getRawText() != null) {
                        reportIssue(inputFile, tableNode.firstNaturalChild(), "Field / class reference written as '"
                                + childNode.getRawText() + "' while interpreted as '" + childNode.getText() + "'", true);
                    }
                }
            } else {
                // Check table name
                if (tableNode.getRawText() != null) {
                    reportIssue(inputFile, tableNode.firstNaturalChild(),
                            "Table reference written as '" + tableNode.getRawText() + "' while interpreted as '"
                                    + tableNode.getText() + "'",
                            true);

                }
            }
        });
    }

}
