/*
 * A rule template that reports references to configured database tables or buffer names.
 * initialize splits the comma-separated properties into three lowercase sets, and execute matches
 * against them case-insensitively, so initialize must run first. The first pass checks every
 * record reference whose buffer belongs to a database table, by bare name, by dbname.table or by
 * buffer name. The second pass checks the names introduced by DEFINE BUFFER statements against
 * bufferNames only. Messages come from a user format string, and a bad format is logged instead of
 * failing the analysis.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;

@Rule(name = "Table usage", tags = {"rssw", "template"})
@RuleTemplate
public class TableUsage extends AbstractCommercialRule {
    // Used only to log format strings that String.format rejects.
    private static final Logger logger = LoggerFactory.getLogger(TableUsage.class);

    @RuleProperty(
        description = "Comma-separated list of tables to detect (can be table name alone, or databaseName.tableName)",
        type = "TEXT",
        defaultValue = "")
    public String tableList = "";

    @RuleProperty(
        description = "Comma-separated list of buffer names to detect",
        type = "TEXT",
        defaultValue = "")
    public String bufferList = "";

    // Formatted with positional arguments: database name, table name and buffer name, in that
    // order.
    @RuleProperty(
        description = "Message in SonarQube - %1$s is replaced by database name - %2$s is replaced by table name - %3$ is replaced by buffer name")
    public String message = "Table usage: %1$s.%2$s";

    // Returned as the rule's suppression keyword.
    @RuleProperty(
        description = "Remove warning keyword - Leave blank to disable")
    public String noSonarKeyword = "tableusage";

    // Filled only by initialize, and always in lowercase; while they are empty, nothing matches.
    private Set<String> tableNames = new HashSet<>();
    private Set<String> qualifiedTableNames = new HashSet<>();
    private Set<String> bufferNames = new HashSet<>();

    @Override
    public void initialize() {
        // Trims entries and drops empty ones. An entry containing a dot, such as
        // "sports.customer", goes to qualifiedTableNames; a bare "Customer" goes to tableNames as
        // "customer".
        for (String t : Splitter.on(',').omitEmptyStrings().trimResults().split(this.tableList)) {
            int dotIdx = t.indexOf('.');
            if (dotIdx == -1)
                this.tableNames.add(t.toLowerCase());
            else
                this.qualifiedTableNames.add(t.toLowerCase());
        }

        for (String t : Splitter.on(',').omitEmptyStrings().trimResults().split(this.bufferList)) {
            this.bufferNames.add(t.toLowerCase());
        }
    }

    @Override
    public String getNoSonarKeyword() {
        return noSonarKeyword;
    }

    @Override
    public void execute(InputFile inputFile, Object parseUnit) {
        ParseUnit unit = (ParseUnit) parseUnit;
        for (JPNode nameNode : unit.getTopNode().query(ABLNodeType.RECORD_NAME)) {
            RecordNameNode recTok = (RecordNameNode) nameNode;
            TableBuffer buffer = recTok.getTableBuffer();
            // Only tables stored in a database
            if (buffer != null && buffer.getTable().getStoretype() == ITable.DB_TABLE) {
                ITable table = buffer.getTable();
                String tableName = table.getName().toLowerCase();
                // The qualified name is built from the database and table names, then lowercased
                // so it can match entries from qualifiedTableNames.
                String qualifiedTableName = (table.getDatabase().getName() + "." + table.getName()).toLowerCase();
                String bufferName = buffer.getName().toLowerCase();

                if (this.tableNames.contains(tableName) || this.qualifiedTableNames.contains(qualifiedTableName) || this.bufferNames.contains(bufferName)) {
                    // A user message with a bad placeholder throws IllegalFormatException;
                    // catching it keeps the rest of the file analysed.
                    try {
                        reportIssue(inputFile, nameNode, String.format(this.message, table.getDatabase().getName(), table.getName(), buffer.getName()), true);
                    } catch (IllegalFormatException e) {
                        logger.error("TableUsage rule - Invalid format string: {}", e.getMessage());
                    }
                }
            }
        }

        // Search using bufferName with DEFINE BUFFER statement
        for (JPNode nameNode : unit.getTopNode().query(ABLNodeType.DEFINE)) {
            // Only DEFINE statements whose second node type is BUFFER are relevant here.
            if (nameNode.asIStatement().getNodeType2() != ABLNodeType.BUFFER)
                continue;

            JPNode id = nameNode.findDirectChild(ABLNodeType.ID);
            JPNode tableNode = nameNode.findDirectChild(ABLNodeType.RECORD_NAME);
            TableBuffer buffer = tableNode.getTableBuffer();

            // Matches the newly defined buffer's name from its ID child, and passes that text as
            // the third message argument.
            if (buffer != null && this.bufferNames.contains(id.getText().toLowerCase())) {
                try {
                    reportIssue(inputFile, id, String.format(this.message, buffer.getTable().getDatabase().getName(), buffer.getTable().getName(), id.getText()), true);
                } catch (IllegalFormatException e) {
                    logger.error("TableUsage rule - Invalid format string: {}", e.getMessage());
                }
            }
        }
    }
}
