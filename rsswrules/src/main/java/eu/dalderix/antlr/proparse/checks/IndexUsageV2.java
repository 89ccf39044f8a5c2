/*
 * Reports each search index on a database-table record reference whose name matches the configured
 * list. initialize must run before execute: it splits indexList into lower-cased qualified
 * (table.index) and unqualified names and validates the message pattern. execute queries every
 * RECORD_NAME node and compares each lower-cased search index name with both sets, so matching
 * ignores case.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.Pair;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;

/**
 * Index usage v2. Accepts qualified or unqualified index names (table.index or index).
 *
 */
@Rule(
    name = "Index usage",
    tags = {"rssw", "template", "xref"})
@RuleTemplate
public class IndexUsageV2 extends AbstractCommercialRule {
    private static final Logger logger = LoggerFactory.getLogger(IndexUsageV2.class);

    @RuleProperty(
        description = "Comma-separated list of indexes to detect (as tableName.indexName)",
        defaultValue = "",
        type = "TEXT")
    public String indexList = "";

    @RuleProperty(description = "Message in SonarQube - %1$s is replaced by index name")
    public String message = "Index usage: %1$s";

    @RuleProperty(description = "Remove warning keyword - Leave blank to disable")
    public String noSonarKeyword = "indexusage";

    // Filled by initialize; entries containing a dot go to the qualified set, all others to the
    // unqualified set.
    private Set<String> unqualifiedIndexNames = new HashSet<>();
    private Set<String> qualifiedIndexNames = new HashSet<>();

    /* Public methods */

    @Override
    public void initialize() {
        // Empty entries are dropped and the rest trimmed. For example, "Customer.CustNum, Name ,,"
        // yields the qualified name "customer.custnum" and the unqualified name "name".
        for (String index : Splitter.on(',').omitEmptyStrings().trimResults().split(indexList)) {
            int findChar = index.indexOf('.');
            if (findChar == -1) {
                unqualifiedIndexNames.add(index.toLowerCase());
            } else {
                qualifiedIndexNames.add(index.toLowerCase());
            }
        }

        try {
            // A trial format with a dummy argument checks the pattern. On IllegalFormatException
            // the default message is restored, so execute can format without failing.
            String.format(message, "Test");

        } catch (IllegalFormatException ex) {
            logger.error("IndexUsageV2 rule, invalid message: {}", message);
            message = "Index usage: %1$s";
        }
    }

    @Override
    public String getNoSonarKeyword() {
        return noSonarKeyword;
    }

    @Override
    public void execute(InputFile source, Object parseUnit) {
        ParseUnit unit = (ParseUnit) parseUnit;

        List<JPNode> recordList = unit.getTopNode().query(ABLNodeType.RECORD_NAME);
        for (JPNode record : recordList) {
            RecordNameNode recnode = (RecordNameNode) record;

            // Only the name in each pair is used; the Boolean part is ignored.
            for (Pair<String, Boolean> index : recnode.getSearchIndexes()) {

                String indexName = index.getO1().toLowerCase();
                // The text after the first dot is taken, so "customer.custnum" becomes "custnum".
                // An unqualified entry then matches that index on any table, while a qualified
                // entry matches only the exact table.index name.
                String unqualifiedIndexName = indexName.indexOf('.') == -1
                        ? indexName
                        : indexName.substring(indexName.indexOf('.') + 1);

                // Only DB_TABLE records are considered. Each matching index gives its own issue,
                // so one record can be reported several times.
                if (recnode.getStoreType() == ITable.DB_TABLE
                        && (qualifiedIndexNames.contains(indexName)
                                || unqualifiedIndexNames.contains(unqualifiedIndexName))) {
                    // The reported name is the lower-cased full name as returned by the record
                    // node.
                    reportIssue(source, recnode, String.format(message, indexName), true);
                }
            }
        }
    }
}
