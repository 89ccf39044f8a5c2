/*
 * Reports USE-INDEX clauses in temp-table definitions that name an index the definition does not
 * declare. execute keeps DEFINE statement heads whose second node type is TEMPTABLE and that hold
 * a USE-INDEX node. For each one it collects the names of its INDEX definitions and then tests
 * each USE-INDEX clause against that list. An issue is raised only when the parser has also set
 * isInvalidUseIndex on the node that follows the USE-INDEX keyword.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.ArrayList;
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
 * Detect unknown index in USE-INDEX option.
 *
 */
@Rule(name = "Invalid USE-INDEX clause", priority = Priority.MAJOR, tags = {"rssw", "bug"})
@SqaleConstantRemediation("15min")
public class InvalidUseIndex extends AbstractCommercialRule {
    @Override
    public String getNoSonarKeyword() {
        return "invalid-useindex";
    }

    @Override
    public void execute(InputFile source, Object parseUnit) {
        // Only temp-table definitions that contain at least one USE-INDEX clause are examined.
        ParseUnit unit = (ParseUnit) parseUnit;

        // @formatter:off

        unit.getTopNode().queryStateHead(ABLNodeType.DEFINE).stream()
                .filter(node -> node.asIStatement().getNodeType2() == ABLNodeType.TEMPTABLE)
                .filter(node -> !node.query(ABLNodeType.USEINDEX).isEmpty())
                .forEach(defineNode -> {
                    
                    // Index names are lower-cased so that the membership test is case-insensitive,
                    // matching ABL's case-insensitive identifiers.
                    List<String> definedIndexes = new ArrayList<>();
                    // The first child of each INDEX node holds the index name, so an index written
                    // "CustNum" is stored as "custnum".
                    for (JPNode node : defineNode.query(ABLNodeType.INDEX)) {
                        definedIndexes.add(node.getFirstChild().getText().toLowerCase());
                    }
                    
                    // Any LIKE or LIKE-SEQUENTIAL source supplies the table name used in the
                    // message.
                    List<JPNode> likeNodes = defineNode.query(ABLNodeType.LIKE, ABLNodeType.LIKESEQUENTIAL);

                    for (JPNode indexNode : defineNode.query(ABLNodeType.USEINDEX)) {
                        // Three conditions must all hold: a next node exists, that node is flagged
                        // by isInvalidUseIndex, and the lower-cased name is not in definedIndexes.
                        // The null test comes first, so the flag is never read from a missing
                        // node.
                        if (indexNode.getNextNode() != null && indexNode.getNextNode().isInvalidUseIndex()
                                && !definedIndexes.contains(indexNode.getFirstChild().getText().toLowerCase())) {
                            // With no LIKE source, the literal " LIKE " stands in for the table
                            // name. Otherwise the message uses the text of the node after the
                            // first LIKE or LIKE-SEQUENTIAL keyword.
                            reportIssue(source, indexNode,
                                    "USE-INDEX clause references unknown index "
                                            + indexNode.getNextNode().getText() + " in "
                                            + (likeNodes.isEmpty() ? " LIKE "
                                                    : likeNodes.get(0).getNextNode().getText())
                                            + " temp-table",
                                    true);
                        }
                    }
                });
    }
}
