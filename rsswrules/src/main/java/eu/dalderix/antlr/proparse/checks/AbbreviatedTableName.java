/*
 * Finds every RECORD_NAME node in the tree and reports those that were written in abbreviated form
 * and whose store type is a database table. Any other store type is never reported.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Report on usage of abbreviated table name.
 */
@Rule(priority = Priority.MINOR, name = "Abbreviated table names", tags = { "rssw", "prolint", "abbreviated", "convention" })
@SqaleConstantRemediation("1min")
public class AbbreviatedTableName extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        for (JPNode node : parseUnit.getTopNode().query(ABLNodeType.RECORD_NAME)) {
            RecordNameNode tableName = (RecordNameNode) node;
            // Both conditions must hold. The message quotes the name exactly as it appears in the
            // source.
            if (tableName.getStoreType() == ITable.DB_TABLE && tableName.isAbbreviated()) {
                reportIssue(file, tableName, "Abbreviated table name " + tableName.getText());
            }
        }
    }

}
