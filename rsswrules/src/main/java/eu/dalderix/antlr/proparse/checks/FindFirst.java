/*
 * Flags FIND FIRST/LAST statements, and optionally CAN-FIND expressions, whose WHERE clause fixes
 * every field of the one unique index the search uses, which makes the FIRST or LAST qualifier
 * redundant. checkFindQualifier returns early for searches that are not FIRST/LAST or have no
 * WHERE, no table buffer, a non-database table, or zero or several search indexes. It then
 * compares the sorted names of the index fields with the sorted fields that collectBufferFields
 * extracts from the WHERE clause. execute calls it for FIND statement heads and, when scanCanFind
 * is set, for CAN-FIND nodes.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.nodetypes.IExpression;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.nodetypes.SingleArgumentExpression;
import org.quavirex.core.nodetypes.TwoArgumentsExpression;
import org.quavirex.core.schema.IField;
import org.quavirex.core.schema.IIndex;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.FieldBuffer;
import org.quavirex.treeparser.symbols.Symbol;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Search for a FIND FIRST on a unique index could probably be replaced by a FIND using the unique index
 */
@Rule(name = "FIND FIRST vs. unique index", priority = Priority.MINOR, tags = {"rssw", "xref"})
@SqaleConstantRemediation("5min")
public class FindFirst extends AbstractCommercialRule {

    // On by default; when false, CAN-FIND nodes are never examined.
    @RuleProperty(description = "Scan CAN-FIND expressions", defaultValue = "true")
    public boolean scanCanFind = true;

    private void checkFindQualifier(InputFile inputFile, JPNode findNode, boolean isCanFind) {
        JPNode recordSearchNode;
        JPNode whereNode;
        JPNode recordNameNode;
        RecordNameNode recordNameNodeClass;
        IIndex searchIndex;
        String indexName;

        recordSearchNode = findNode.findDirectChild(ABLNodeType.RECORD_SEARCH);
        if ((recordSearchNode.getFirstChild().getNodeType() != ABLNodeType.FIRST)
                && (recordSearchNode.getFirstChild().getNodeType() != ABLNodeType.LAST)) {
            // We only care about queries with FIRST or LAST
            return;
        }

        // Check WHERE clause
        recordNameNode = recordSearchNode.findDirectChild(ABLNodeType.RECORD_NAME);
        // Without a WHERE clause there are no fields to compare with the index.
        whereNode = recordSearchNode.findDirectChild(ABLNodeType.WHERE);

        if (whereNode == null) {
            return;
        }

        recordNameNodeClass = (RecordNameNode) recordNameNode;

        if (recordNameNodeClass.getTableBuffer() == null) {
            // Maybe we should report this ?
            return;
        }

        if (recordNameNodeClass.getTableBuffer().getTable().getStoretype() != ITable.DB_TABLE) {
            // Other store types are not checked
            return;
        }

        // Null or empty search indexes mean there is no index information to judge uniqueness.
        if ((recordNameNodeClass.getSearchIndexes() == null) || recordNameNodeClass.getSearchIndexes().isEmpty()) {
            return;
        }

        if (recordNameNodeClass.getSearchIndexes().size() >= 2) {
            // We cannot report a unique index
            return;
        }

        // The text after the first dot is looked up, for example "customer.CustNum" becomes
        // "CustNum"; without a dot indexOf returns -1 and substring(0) keeps the whole name.
        indexName = recordNameNodeClass.getSearchIndexes().get(0).getO1();
        searchIndex = recordNameNodeClass.getTableBuffer().getTable()
                .lookupIndex(indexName.substring(indexName.indexOf('.') + 1));

        // A missing or non-unique index cannot guarantee a single result.
        if ((searchIndex == null) || !searchIndex.isUnique()) {
            return;
        }

        // Find if index columns is present in the where clause
        String indexFields = searchIndex.getFields().stream().map(IField::getName).sorted()
                .collect(Collectors.joining(","));
        // Only fields of this record's buffer are kept. For example, a unique index on
        // CustNum,Region gives "CustNum,Region", and WHERE Region = x AND CustNum = y gives the
        // same string. An extra or repeated field makes the strings differ, so nothing is
        // reported.
        String whereFields = collectBufferFields((IExpression) whereNode.getFirstChild(), recordNameNode.getSymbol().getName())
                .stream().map(IField::getName).sorted().collect(Collectors.joining(","));

        if (indexFields.equalsIgnoreCase(whereFields)) {
            // The message names CAN-FIND or FIND and the qualifier in upper case.
            reportIssue(inputFile, recordNameNode, String.format(
                    "%s expression doesn't need '%s' qualifier as the WHERE clause will return a unique result",
                    isCanFind ? "CAN-FIND" : "FIND", recordSearchNode.getFirstChild().getNodeType().getText().toUpperCase()),
                    true);
        }
    }

    // Recurses through AND and EQ into both operands and through PAREN_EXPR into the inner
    // expression. A field reference on the named buffer contributes its field, and every other
    // node, such as OR, other comparisons or constants, contributes nothing.
    private List<IField> collectBufferFields(IExpression expr, String recordName) {
        List<IField> list = new ArrayList<>();

        if (expr instanceof TwoArgumentsExpression) {
            // Record.field1 = ? and Record.field2 = ?
            JPNode leftExpr = expr.asJPNode().getFirstChild();
            JPNode rightExpr = expr.asJPNode().getDirectChildren().get(1);

            if ((expr.asJPNode().getNodeType() == ABLNodeType.AND) || (expr.asJPNode().getNodeType() == ABLNodeType.EQ)) {
                list.addAll(collectBufferFields((IExpression) leftExpr, recordName));
                list.addAll(collectBufferFields((IExpression) rightExpr, recordName));
            }
        } else if (expr instanceof SingleArgumentExpression) {
            // We can meet PARENTHESIS
            if (expr.asJPNode().getNodeType() == ABLNodeType.PAREN_EXPR) {
                // The child at index 1 holds the inner expression; the first child is skipped.
                list.addAll(collectBufferFields((IExpression) expr.asJPNode().getDirectChildren().get(1), recordName));
            }
        } else if (expr instanceof FieldRefNode) {
            Symbol symbol = ((FieldRefNode) expr).getSymbol();

            if (symbol instanceof FieldBuffer) {
                FieldBuffer fb = (FieldBuffer) symbol;

                // Buffer names are compared ignoring case, so in a join condition such as a.x =
                // b.y only the named buffer's field is added.
                if (recordName.equalsIgnoreCase(fb.getBuffer().getName())) {
                    list.add(fb.getField());
                }
            }
        }

        return list;
    }

    @Override
    public String getNoSonarKeyword() {
        return "findfirst";
    }

    @Override
    public void execute(InputFile inputFile, Object treeParserData) {
        ParseUnit parseUnit = (ParseUnit) treeParserData;

        // Queries search
        for (JPNode findNode : parseUnit.getTopNode().queryStateHead(ABLNodeType.FIND)) {
            checkFindQualifier(inputFile, findNode, false);
        }

        if (scanCanFind) {
            for (JPNode canFindNode : parseUnit.getTopNode().query(ABLNodeType.CANFIND)) {
                checkFindQualifier(inputFile, canFindNode, true);
            }
        }

    }

}
