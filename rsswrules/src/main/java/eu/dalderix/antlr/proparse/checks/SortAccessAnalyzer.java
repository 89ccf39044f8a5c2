/*
 * Reports every database-table record reference that has sort-access fields and a resolved table
 * buffer, with one issue per RECORD_NAME node. Temp-table and work-table references are skipped by
 * the store-type test.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;

/**
 * Report queries with SORT-ACCESS option.
 * 
 *
 */
@Rule(priority = Priority.INFO, name = "Sort access", tags = { "rssw", "xref" })
@ExcludeFromProfile
public class SortAccessAnalyzer extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "sortaccess";
    }

    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit)lUnit;
        
        for (JPNode lNode : lParseUnit.getTopNode().query(ABLNodeType.RECORD_NAME)) {
            RecordNameNode lRecordNameNode = (RecordNameNode) lNode;
            
            // The buffer check matters because the message reads the buffer's target full name.
            // The sort fields are joined with a comma and a space, so fields name and city give
            // the text "Fields: name, city".
            if (lRecordNameNode.getStoreType() == ITable.DB_TABLE && !lRecordNameNode.getSortAccess().isEmpty() && lRecordNameNode.getTableBuffer() != null) {
                // Report only records with sort access and a known table buffer
                reportIssue(lInputFile, lRecordNameNode, 
                        "Sort access on table " 
                        + lRecordNameNode.getTableBuffer().getTargetFullName() 
                        + " - Fields: " 
                        + lRecordNameNode.getSortAccess().stream().collect(Collectors.joining(", ")), 
                        true);
            }
        }
    }
}
