/*
 * Reports FOR statements whose first record search is FIRST or LAST on a buffer that also appears
 * in a BY clause of the same statement. For each FOR head it collects the BY expressions that are
 * buffer field references and checks only the first RECORD_SEARCH. It then builds one issue, with
 * a secondary location for each BY field on that buffer, and saves it.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;
import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.FieldBuffer;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Report FOR FIRST / LAST statements with a BY clause on the same buffer.
 */
@Rule(name = "FOR FIRST / LAST and BY clause", priority = Priority.CRITICAL, tags = {"rssw", "bug"})
@SqaleConstantRemediation("5min")
public class ForFirstBy extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "for_first_by";
    }

    @Override
    public void execute(InputFile inputFile, Object treeParserData) {
        ParseUnit unit = (ParseUnit) treeParserData;
        List<FieldRefNode> filteredFields;
        List<JPNode> findNodes;
        JPNode firstOrLastNode;
        List<FieldRefNode> filteredList;
        NewIssue issue;

        // FOR statements
        for (JPNode node : unit.getTopNode().queryStateHead(ABLNodeType.FOR)) {
            // Collect BY clauses
            filteredFields = node.queryCurrentStatement(ABLNodeType.BY).stream().filter(x -> x.getFirstChild() instanceof FieldRefNode)
                    .map(JPNode::getFirstChild).map(FieldRefNode.class::cast)
                    .filter(x -> x.getSymbol() instanceof FieldBuffer).collect(Collectors.toList());

            // Record searches of the statement
            findNodes = node.queryCurrentStatement(ABLNodeType.RECORD_SEARCH);
            // A statement without a record search has nothing to check; otherwise only the first
            // record search in the statement is judged.
            if (findNodes.isEmpty()) {
                continue;
            }

            // Check the first FIRST or LAST
            firstOrLastNode = findNodes.get(0);
            // FOR FIRST customer BY name passes this test, while FOR EACH is skipped.
            if ((firstOrLastNode.getFirstChild().getNodeType() != ABLNodeType.FIRST)
                    && (firstOrLastNode.getFirstChild().getNodeType() != ABLNodeType.LAST)) {
                // Not interested
                continue;
            }

            // Find the corresponding BY clause, if any
            RecordNameNode recordName = (RecordNameNode) firstOrLastNode.findDirectChild(ABLNodeType.RECORD_NAME);

            TableBuffer tableBuffer = recordName.getTableBuffer();
            // An unresolved buffer cannot be matched against the BY fields, so the statement is
            // skipped.
            if (tableBuffer == null) {
                // Eh ? no TableBuffer ?
                continue;
            }

            // BY fields are kept only when their buffer equals the searched one, so sorting on
            // another buffer of a join does not trigger a report.
            filteredList = filteredFields.stream()
                    .filter(x -> tableBuffer.equals(((FieldBuffer) x.getSymbol()).getBuffer())).collect(Collectors.toList());
            if (filteredList.isEmpty()) {
                // The buffer has no BY clause
                continue;
            }

            // The node type is printed as text, giving for example "FIRST customer will not be the
            // first one according to the BY clause".
            issue = createIssue(inputFile, recordName.firstNaturalChild(), firstOrLastNode.getFirstChild().getNodeType()
                    + " " + recordName.getText() + " will not be the first one according to the BY clause", true);
            // When createIssue returns null, no locations are added and nothing is saved.
            if (issue != null) {
                for (FieldRefNode elt : filteredList) {
                    FieldBuffer symbol = (FieldBuffer) elt.getSymbol();

                    // One secondary location is added for each matching BY field, named after its
                    // schema field.
                    addLocation(issue, inputFile, elt.firstNaturalChild(), "Sort by " + symbol.getField().getName(), true);
                }
                // The issue is saved only after all locations have been attached.
                issue.save();
            }
        }
    }

}
