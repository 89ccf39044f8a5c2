/*
 * Flags temp-table record references that combine a sort access with a whole-index search. Every
 * RECORD_NAME node in the parse unit is checked. Only nodes whose store type is a temp-table and
 * whose sort-access list is non-empty go on to the index test. A match produces one issue naming
 * the table, the sort fields and the search indexes.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.Pair;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    priority = Priority.MAJOR,
    name = "Sort access and whole index on temp-tables",
    tags = { "rssw", "xref" })
@SqaleConstantRemediation("1h")
public class TempTableSortAccessWholeIndexAnalyzer extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "sortaccess-wholeindex";
    }

    @Override
    public void execute(InputFile file, Object tree) {
        ParseUnit unit = (ParseUnit) tree;
        for (JPNode node : unit.getTopNode().query(ABLNodeType.RECORD_NAME)) {
            RecordNameNode recordNode = (RecordNameNode) node;
            // Temp-tables only
            if (recordNode.getStoreType() == ITable.TEMP_TABLE
                    && !recordNode.getSortAccess().isEmpty()) {
                // Starts true and is ANDed with the second element of each search-index pair, so
                // one false pair clears it: pairs (a, true), (b, false) give false and no issue.
                // With no search indexes the loop never runs, so the record is reported.
                boolean isWholeIndex = true;
                for (Pair<String, Boolean> p : recordNode.getSearchIndexes()) {
                    // The second pair element must be non-null, or the unboxing throws.
                    isWholeIndex = isWholeIndex && p.getO2();
                }

                if (isWholeIndex) {
                    // Sort fields and index names (the first pair elements) are each joined with
                    // ", ", for example "Sort fields: f1, f2 - Index: idx1".
                    reportIssue(file, recordNode,
                            "Sort access and WHOLE INDEX on table "
                                    + recordNode.getTableBuffer().getTargetFullName()
                                    + " - Sort fields: "
                                    + recordNode.getSortAccess().stream()
                                            .collect(Collectors.joining(", "))
                                    + " - Index: "
                                    + recordNode.getSearchIndexes().stream().map(Pair::getO1)
                                            .collect(Collectors.joining(", ")),
                            true);
                }
            }
        }
    }

}
