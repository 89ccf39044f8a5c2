/*
 * Reports database-table record references that both need sort access and use only whole-index
 * searches, listing the table, the sort fields and the index names. It applies the same filter as
 * the plain sort-access rule and adds a test over the search indexes. In each pair, the second
 * value marks a whole index and the first is the index name.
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

/**
 * Report queries with SORT-ACCESS and WHOLE-INDEX option.
 * 
 *
 */
@Rule(priority = Priority.BLOCKER, name = "Sort access and whole index", tags = { "rssw", "xref" })
@SqaleConstantRemediation("1h")
public class SortAccessWholeIndexAnalyzer extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "sortaccess-wholeindex";
    }

    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit)lUnit;
        
        for (JPNode lNode : lParseUnit.getTopNode().query(ABLNodeType.RECORD_NAME)) {
            RecordNameNode lRecordNameNode = (RecordNameNode) lNode;
            
            if (lRecordNameNode.getStoreType() == ITable.DB_TABLE && !lRecordNameNode.getSortAccess().isEmpty() && lRecordNameNode.getTableBuffer() != null) {
                // Report only if every search index is a whole index
                boolean lHasWholeIndex = true;
                
                // Every pair must be whole for the flag to stay true, so [(cust-num, true), (name,
                // false)] gives false and no issue. An empty index list leaves the flag true, so
                // such a reference is reported with an empty index list in its message.
                for (Pair<String, Boolean> lPair : lRecordNameNode.getSearchIndexes()) {
                    lHasWholeIndex = lHasWholeIndex && lPair.getO2();
                }
                
                if (lHasWholeIndex) {
                    reportIssue(lInputFile, lRecordNameNode, 
                            "Sort access and WHOLE INDEX on table " 
                            + lRecordNameNode.getTableBuffer().getTargetFullName() 
                            + " - Sort fields: " 
                            + lRecordNameNode.getSortAccess().stream().collect(Collectors.joining(", "))
                            + " - Indexes: "
                            + lRecordNameNode.getSearchIndexes().stream().map(e -> e.getO1()).collect(Collectors.joining(", ")),
                            true);
                }
            }
        }
    }

}
