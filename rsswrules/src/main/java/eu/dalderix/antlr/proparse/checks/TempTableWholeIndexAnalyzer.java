/*
 * Reports temp-table record references whose search indexes are flagged as whole-index scans. Each
 * search-index pair holds an index name first and a whole-index flag second. Each issue names the
 * buffer's full target table and that index. The store type and siblings are checked again for
 * every pair, since they sit in the same condition as the pair's flag.
 */
package eu.dalderix.antlr.proparse.checks;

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

/**
 * Whole-index scans are reported only when the reference has a WHERE sibling and no USE-INDEX
 * sibling.
 */
@Rule(
    priority = Priority.MAJOR,
    name = "Whole index on temp-tables",
    tags = { "rssw", "xref" })
public class TempTableWholeIndexAnalyzer extends AbstractCommercialRule {

    // This keyword differs from "sortaccess-wholeindex", so each of the two temp-table rules can
    // be silenced on its own.
    @Override
    public String getNoSonarKeyword() {
        return "wholeindex";
    }

    @Override
    public void execute(InputFile file, Object tree) {
        // Any tree other than a ParseUnit makes this cast throw a ClassCastException.
        ParseUnit unit = (ParseUnit) tree;
        // A reference with no search indexes never enters the inner loop, so it yields no issue
        // here, unlike the sort-access rule.
        for (JPNode node : unit.getTopNode().query(ABLNodeType.RECORD_NAME)) {
            RecordNameNode recordNode = (RecordNameNode) node;
            // One issue per whole-index pair, so a record with two such pairs is reported twice.
            for (Pair<String, Boolean> p : recordNode.getSearchIndexes()) {
                // Temp-tables only
                if (recordNode.getStoreType() == ITable.TEMP_TABLE
                        && p.getO2()
                        && recordNode.getSibling(ABLNodeType.WHERE) != null
                        && recordNode.getSibling(ABLNodeType.USEINDEX) == null) {
                    reportIssue(file, recordNode,
                            "WHOLE-INDEX search on table "
                                    + recordNode.getTableBuffer().getTargetFullName()
                                    + " - Index used: " + p.getO1(),
                            true);
                }
            }
        }
    }

}
