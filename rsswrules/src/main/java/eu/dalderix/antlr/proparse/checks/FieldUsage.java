/*
 * Template rule that reports every reference to a configured database field. initialize splits
 * fieldList into two lowercase sets, bare field names and table.field names, and must run before
 * execute. execute resolves each FIELD_REF to its schema field and reports it when either its name
 * or its table-qualified name is in the sets. The message is a format string that receives the
 * table name and the field name, and the suppression keyword is configurable.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.schema.IField;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.FieldBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;

/**
 * Identify database field usage in code.
 */
@Rule(name = "Field usage", tags = {"rssw", "template"})
@RuleTemplate
public class FieldUsage extends AbstractCommercialRule {

    private static final Logger log = LoggerFactory.getLogger(FieldUsage.class);

    @RuleProperty(description = "Comma-separated list of fields to detect (can be field name alone, or tableName.fieldName)",
            type = "TEXT", defaultValue = "")
    public String fieldList = "";

    @RuleProperty(description = "Message in SonarQube - %1$s is replaced by table name - %2$s is replaced by field name")
    public String message = "Field usage: %1$s.%2$s";

    @RuleProperty(description = "Remove warning keyword - Leave blank to disable")
    public String noSonarKeyword = "fieldusage";

    // Filled only by initialize and never cleared, so calling initialize again adds to the
    // existing entries.
    private Set<String> fieldNames = new HashSet<>();
    private Set<String> qualifiedFieldNames = new HashSet<>();

    @Override
    public void initialize() {

        // For example " Customer.Name , phone,," yields qualified "customer.name" and bare
        // "phone"; items are trimmed and empty items are dropped.
        for (String item : Splitter.on(',').omitEmptyStrings().trimResults().split(fieldList)) {
            // Any dot makes an item qualified; it then matches only the full lowercased
            // "table.field" string.
            if (item.indexOf('.') == -1) {
                fieldNames.add(item.toLowerCase());
            } else {
                qualifiedFieldNames.add(item.toLowerCase());
            }
        }
    }

    @Override
    public String getNoSonarKeyword() {
        return noSonarKeyword;
    }

    @Override
    public void execute(InputFile inputFile, Object treeParserData) {
        ParseUnit unit = (ParseUnit) treeParserData;
        IField fld;
        String fldName;
        String qualifiedName;

        for (JPNode node : unit.getTopNode().query(ABLNodeType.FIELD_REF)) {
            FieldRefNode fldRefNode = (FieldRefNode) node;

            // Only references resolved to a FieldBuffer are considered; other symbols are ignored.
            if (fldRefNode.getSymbol() instanceof FieldBuffer) {
                fld = ((FieldBuffer) fldRefNode.getSymbol()).getField();

                fldName = fld.getName().toLowerCase();
                // Table Customer, field Name gives "customer.name", so the configured case does
                // not matter.
                qualifiedName = (fld.getTable().getName() + "." + fld.getName()).toLowerCase();

                if (fieldNames.contains(fldName) || qualifiedFieldNames.contains(qualifiedName)) {
                    // A bad message such as one using %3$s throws an IllegalFormatException; it is
                    // logged, this reference goes unreported, and scanning continues.
                    try {
                        reportIssue(inputFile, fldRefNode.getFirstChild(),
                                String.format(message, fld.getTable().getName(), fld.getName()), true);
                    } catch (IllegalFormatException ifex) {
                        log.error("FieldUsage rule - Invalid format string: {}", ifex.getMessage());
                    }
                }
            }
        }
    }

}
