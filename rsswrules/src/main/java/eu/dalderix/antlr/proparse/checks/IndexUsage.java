/*
 * Reports database-table record references that search using one configured index. initialize
 * joins the table and index properties into a single qualified name. execute then walks every
 * RECORD_NAME node of the parse unit and compares each of that record's search index names with
 * it. initialize must run before execute, because qualifiedIndexName stays unset until then.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.Pair;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;

/**
 * ABL Code must not use the index passed in parameters.
 *
 */
@Rule(
    priority = Priority.MAJOR,
    name = "Index usage",
    tags = {"rssw", "template", "xref", "deprecated"})
@RuleTemplate
public class IndexUsage extends AbstractCommercialRule {
    @RuleProperty(
        description = "Table name",
        defaultValue = "")
    public String tableName = "";

    @RuleProperty(
        description = "Index name",
        defaultValue = "")
    public String indexName = "";

    // Set by initialize from tableName and indexName, and only read by execute.
    private String qualifiedIndexName;

    // An empty table name leaves just the index name. For example, "customer" and " name " give
    // "customer.name", while "" and "name" give "name".
    @Override
    public void initialize() {
        qualifiedIndexName = tableName.trim()
                + (tableName.trim().isEmpty() ? "" : ".")
                + indexName.trim();
    }

    @Override
    public void execute(InputFile source, Object parseUnit) {
        ParseUnit unit = (ParseUnit) parseUnit;

        List<JPNode> recordList = unit.getTopNode().query(ABLNodeType.RECORD_NAME);
        for (JPNode record : recordList) {
            RecordNameNode recnode = (RecordNameNode) record;

            // Index names are compared ignoring case, as qualified names.
            for (Pair<String, Boolean> index : recnode.getSearchIndexes()) {
                // A record whose store type is not ITable.DB_TABLE is skipped even when its index
                // name matches.
                if (recnode.getStoreType() == ITable.DB_TABLE
                        && qualifiedIndexName.equalsIgnoreCase(
                                index.getO1())) {
                    // An issue is raised for each matching entry in the record's search index
                    // list, so one record can be reported more than once.
                    reportIssue(source, recnode, "Index usage: " + qualifiedIndexName, true);
                }
            }
        }
    }
}
