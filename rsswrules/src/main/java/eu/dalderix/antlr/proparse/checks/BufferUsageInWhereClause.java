/*
 * Flags record lookups whose WHERE clause does not properly restrict the buffer being searched.
 * execute walks FOR statement heads, FIND statements and, when scanCanFind is set, CAN-FIND nodes.
 * For each record search with a WHERE expression it builds a fresh ExpressionVisitor bound to the
 * searched TableBuffer. The visitor's collect methods must run before reportRecordUsage, which
 * reads the gathered comparisons, field references and OF buffers. An issue is raised either when
 * nothing in the clause refers to the buffer, or with one location per comparison whose left
 * operand is another buffer's field, a variable, a constant, a handle, a widget or ROWID of
 * another buffer.
 */
package eu.dalderix.antlr.proparse.checks;

import static org.quavirex.core.ABLNodeType.CANFIND;
import static org.quavirex.core.ABLNodeType.FIELD_REF;
import static org.quavirex.core.ABLNodeType.FIND;
import static org.quavirex.core.ABLNodeType.FOR;
import static org.quavirex.core.ABLNodeType.OF;
import static org.quavirex.core.ABLNodeType.OR;
import static org.quavirex.core.ABLNodeType.RECORD_NAME;
import static org.quavirex.core.ABLNodeType.RECORD_SEARCH;
import static org.quavirex.core.ABLNodeType.ROWID;
import static org.quavirex.core.ABLNodeType.WHERE;
import static org.quavirex.core.ABLNodeType.XOR;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.BuiltinFunctionNode;
import org.quavirex.core.nodetypes.ConstantNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.nodetypes.IExpression;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.nodetypes.SingleArgumentExpression;
import org.quavirex.core.nodetypes.SystemHandleNode;
import org.quavirex.core.nodetypes.TwoArgumentsExpression;
import org.quavirex.core.nodetypes.WidgetNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.FieldBuffer;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Detect usage of record buffers in record search WHERE clauses
 */
@Rule(priority = Priority.CRITICAL, name = "Check that buffer is correctly accessed in WHERE clause", tags = {
        "rssw", "bug" }, status = "BETA")
@SqaleConstantRemediation("15min")
public class BufferUsageInWhereClause extends AbstractCommercialRule {
    static final Logger LOGGER = LoggerFactory.getLogger(BufferUsageInWhereClause.class);

    // Rule setting; when false, execute does not visit CAN-FIND expressions and checks only FOR
    // and FIND statements.
    @RuleProperty(
            description = "Scan CAN-FIND expressions",
            defaultValue = "true")
    public boolean scanCanFind = true;

    // Holds the state for one search: the buffer under test plus lists filled by the collect
    // methods. A new instance is built for each WHERE clause.
    private class ExpressionVisitor {
        /**
         * Comparison nodes (relational operators, MATCHES, BEGINS, CONTAINS) reached through AND,
         * OR, XOR and single-argument wrappers.
         */
        private List<TwoArgumentsExpression> comparisons;
        /**
         * Every field reference anywhere under the WHERE expression, whether or not it sits inside
         * a comparison.
         */
        private List<FieldRefNode>           fieldRefs;
        /**
         * Buffers named in OF clauses inside the WHERE expression; stays empty on the FOR path,
         * which never calls collectOfBuffers.
         */
        private List<TableBuffer>            ofBuffers;
        private final InputFile              inputFile;
        private final TableBuffer            tableBuffer;

        ExpressionVisitor(final InputFile inputFile, final TableBuffer tableBuffer) {
            comparisons = new ArrayList<>();
            fieldRefs = new ArrayList<>();
            ofBuffers = new ArrayList<>();

            this.inputFile = inputFile;
            this.tableBuffer = tableBuffer;
        }

        /**
         * Adds the buffer of each OF node in the subtree whose first child is a record name with a
         * resolved buffer; OF nodes on anything else are ignored.
         */
        final void collectOfBuffers(JPNode node) {
            for (JPNode ofNode : node.query(OF)) {
                if (ofNode.getFirstChild().getNodeType() == RECORD_NAME) {
                    if (ofNode.getFirstChild().getTableBuffer() != null) {
                        ofBuffers.add(ofNode.getFirstChild().getTableBuffer());
                    }
                }
            }
        }

        final void collectFieldRefs(JPNode node) {
            fieldRefs.addAll(node.query(FIELD_REF).stream().map(FieldRefNode.class::cast).collect(Collectors.toList()));
        }

        /**
         * Recurses through single-argument wrappers and the operands of AND, OR and XOR,
         * collecting only comparison operators. Any other two-argument node, such as arithmetic,
         * stops the descent, so comparisons nested inside it are not collected. Example: a = 1 AND
         * b = 2 OR c > 3 yields three comparisons.
         */
        final void collectComparisons(IExpression expression) {
            if (expression instanceof SingleArgumentExpression) {
                collectComparisons(((SingleArgumentExpression) expression).getExpression());
            } else if (expression instanceof TwoArgumentsExpression) {
                switch (expression.asJPNode().getNodeType()) {
                    case EQUAL:
                    case EQ:
                    case GTORLT:
                    case NE:
                    case RIGHTANGLE:
                    case GTHAN:
                    case GTOREQUAL:
                    case GE:
                    case LEFTANGLE:
                    case LTHAN:
                    case LTOREQUAL:
                    case LE:
                    case MATCHES:
                    case BEGINS:
                    case CONTAINS:
                        comparisons.add((TwoArgumentsExpression) expression);
                        break;
                    case OR:
                    case AND:
                    case XOR:
                        collectComparisons(((TwoArgumentsExpression) expression).getLeftExpression());
                        collectComparisons(((TwoArgumentsExpression) expression).getRightExpression());
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * The clause counts as referring to the buffer when it has at least one comparison, a
         * field of the buffer, or an OF naming the buffer. With none of these a single issue is
         * reported and the comparison checks are skipped.
         */
        final void reportRecordUsage(RecordNameNode recNode) {
            boolean okForReport = !comparisons.isEmpty() || hasFieldRefToBuffer() || hasOfBufferMatch();
            if (!okForReport) {
                reportIssue(inputFile, recNode,
                        "WHERE clause does not have any reference to buffer " + recNode.getTableBuffer().getName(), true);
                return;
            }
            if (recNode.getTableBuffer() != null) {
                // The issue is only built here; it is saved below only if some comparison added a
                // location, so a clause where every left operand is a field of the searched buffer
                // produces nothing.
                NewIssue issue = createIssue(inputFile, recNode,
                        "WHERE clause of buffer " + recNode.getTableBuffer().getName(), true);
                if (issue != null) {
                    boolean reported = false;
                    for (TwoArgumentsExpression comparison : comparisons) {
                        // The non-short-circuit |= makes every comparison get checked and add its
                        // own location, even after an earlier one has already reported.
                        reported |= checkComparison(issue, comparison);
                    }
                    if (reported) {
                        issue.save();
                    }
                }
            } else {
                // Reached when the record name has no resolved buffer; the search is logged
                // instead of reported.
                LOGGER.info("BufferUsageInWhereClause rule - No table buffer on recNode {} -- {} - {}",
                        recNode.firstNaturalChild(), inputFile, recNode.firstNaturalChild().getToken());
            }
        }

        /**
         * True when some collected field reference resolves to a field of the searched buffer;
         * references to variables or to other buffers don't count.
         */
        private boolean hasFieldRefToBuffer() {
            for (FieldRefNode fieldRefNode : fieldRefs) {
                if (fieldRefNode.asJPNode().getSymbol() instanceof FieldBuffer) {
                    FieldBuffer fieldBuffer = (FieldBuffer) fieldRefNode.asJPNode().getSymbol();
                    if (tableBuffer.equals(fieldBuffer.getBuffer())) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean hasOfBufferMatch() {
            for (TableBuffer ofBuffer : ofBuffers) {
                if (tableBuffer.equals(ofBuffer)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the left operand is examined. Example for a search on customer: order.custnum =
         * customer.custnum adds a location naming order, and customer.custnum = 1 adds nothing. 1
         * = customer.custnum goes to checkOperand, where the constant adds a location.
         */
        private boolean checkComparison(NewIssue issue, final TwoArgumentsExpression comparison) {
            boolean reported = false;
            IExpression leftExpression = comparison.getLeftExpression();
            if (leftExpression instanceof FieldRefNode) {
                if (leftExpression.asJPNode().getSymbol() instanceof FieldBuffer) {
                    FieldBuffer fieldBuffer = (FieldBuffer) leftExpression.asJPNode().getSymbol();
                    // True when the field belongs to a buffer other than the searched one, which
                    // is the case that gets a location.
                    boolean bufferReferenced = tableBuffer.equals(fieldBuffer.getBuffer()) ? false : true;
                    if (bufferReferenced) {
                        addLocation(issue, inputFile, leftExpression.asJPNode().firstNaturalChild(),
                                "...has a reference to buffer " + fieldBuffer.getBuffer().getName()
                                        + " in left part of the comparison",
                                true);
                        reported = true;
                    }
                } else {
                    // A variable on the left is reported only when no OR or XOR lies between the
                    // comparison and the top of the expression; under a disjunction it is left
                    // alone.
                    if (isOnlyConjoined(comparison)) {
                        addLocation(issue, inputFile, leftExpression.asJPNode().firstNaturalChild(),
                                "... has a reference to a variable in left part of the comparison", true);
                        reported = true;
                    }
                }
            } else {
                // Check rowid(buffer) and other
                reported = checkOperand(issue, leftExpression);
            }
            return reported;
        }

        /**
         * Unwraps single-argument expressions, then reports constants, system handles and widgets,
         * since none of them can refer to the buffer. A ROWID builtin is reported only when its
         * argument is a record of another buffer; any other operand kind returns false.
         */
        private boolean checkOperand(NewIssue issue, final IExpression expression) {
            boolean reported = false;

            if (expression instanceof SingleArgumentExpression) {
                reported = checkOperand(issue, ((SingleArgumentExpression) expression).getExpression());
            } else if (expression instanceof ConstantNode || expression instanceof SystemHandleNode
                    || expression instanceof WidgetNode) {
                addLocation(issue, inputFile, expression.asJPNode().firstNaturalChild(),
                        "...has no reference to buffer in left part of the comparison", true);
                reported = true;
            } else if (expression instanceof BuiltinFunctionNode) {
                if (expression.asJPNode().getFirstChild().getNodeType() == ROWID) {
                    // rowid(buffername) may reference a buffer without an OF clause
                    JPNode firstParameter = expression.asJPNode().getFirstChild();
                    // With three children, that is the argument between its two parentheses, the
                    // middle child is the argument. Any other count leaves the reference null, so
                    // nothing is reported.
                    JPNode rowidReference = firstParameter.getNumberOfChildren() == 3 // rowid followed two parenthesis
                            ? firstParameter.getDirectChildren().get(1)
                            : null;
                    if (rowidReference instanceof RecordNameNode) {
                        if (!tableBuffer.equals(((RecordNameNode) rowidReference).getTableBuffer())) {
                            addLocation(issue, inputFile, rowidReference.firstNaturalChild(),
                                    "...has a reference to buffer "
                                            + ((RecordNameNode) rowidReference).getTableBuffer().getName()
                                            + " in left part of the comparison",
                                    true);
                            reported = true;
                        }
                    }
                }
            }
            return reported;
        }

        /**
         * Walk up the parent expressions of the comparison, stopping at OR or XOR operators.
         */
        private boolean isOnlyConjoined(final IExpression expression) {
            // The result is false on reaching an OR or XOR. Otherwise it is taken from the parent
            // expression, and it is true where the parent is missing or not an expression.
            boolean conjunctionsOnly = true;
            if (expression instanceof SingleArgumentExpression) {
                JPNode parent = expression.asJPNode().getParent();
                // The walk ends at the first ancestor that isn't an expression node, so only the
                // enclosing expression tree is inspected.
                if (parent != null && parent.isIExpression()) {
                    conjunctionsOnly = isOnlyConjoined(parent.asIExpression());
                }
            } else if (expression instanceof TwoArgumentsExpression) {
                if (expression.asJPNode().getNodeType() == OR || expression.asJPNode().getNodeType() == XOR) {
                    return false;
                }
                JPNode parent = expression.asJPNode().getParent();
                if (parent != null && parent.isIExpression()) {
                    conjunctionsOnly = isOnlyConjoined(parent.asIExpression());
                }
            }
            return conjunctionsOnly;
        }
    }

    @Override
    public String getNoSonarKeyword() {
        return "bufwhere";
    }

    // Shared path for FIND statements and CAN-FIND nodes. A missing record search, record name,
    // buffer, WHERE or WHERE expression makes it return silently before any visitor is built.
    private void checkWhereClauseBuffer(final InputFile inputFile, JPNode node) {
        JPNode recordSearch = node.findDirectChild(ABLNodeType.RECORD_SEARCH);
        if (recordSearch == null) {
            return;
        }

        JPNode recordName = recordSearch.findDirectChild(RECORD_NAME);
        if (recordName == null || recordName.getTableBuffer() == null) {
            return;
        }

        JPNode where = recordSearch.findDirectChild(WHERE);
        if (where == null || where.getFirstChild() == null) {
            return;
        }

        RecordNameNode recNode = (RecordNameNode) recordName;
        if (recNode.getTableBuffer() == null) {
            return;
        }
        // Only database tables are analysed. Every other table is skipped.
        if (recNode.getTableBuffer().getTable().getStoretype() != ITable.DB_TABLE) {
            return;
        }

        // All three collections are filled here, so an OF clause naming the buffer also counts as
        // a reference.
        ExpressionVisitor visitor = new ExpressionVisitor(inputFile, recordName.getTableBuffer());
        visitor.collectOfBuffers(where.getFirstChild());
        visitor.collectFieldRefs(where.getFirstChild());
        visitor.collectComparisons(where.getFirstChild().asIExpression());
        visitor.reportRecordUsage(recNode);
    }

    // CAN-FIND nodes are found anywhere in the tree, including inside other WHERE clauses, and
    // each one is checked against its own record search.
    @Override
    public void execute(InputFile inputFile, Object rootObj) {
        ParseUnit unit = (ParseUnit) rootObj;

        for (JPNode forEach : unit.getTopNode().queryStateHead(FOR)) {
            // A FOR statement may hold several record searches, and each is checked against its
            // own buffer.
            for (JPNode recordSearch : forEach.getDirectChildren(RECORD_SEARCH)) {
                RecordNameNode recNode = (RecordNameNode) recordSearch.findDirectChild(RECORD_NAME);
                JPNode where = recordSearch.findDirectChild(WHERE);
                // Unlike checkWhereClauseBuffer, this path skips the database-table check and OF
                // collection, so searches on non-database tables are analysed here and OF clauses
                // never count as a reference.
                if ((recNode.getTableBuffer() == null) || (where == null) || (where.getFirstChild() == null)) {
                    continue;
                }

                ExpressionVisitor visitor = new ExpressionVisitor(inputFile, recNode.getTableBuffer());
                visitor.collectComparisons(where.getFirstChild().asIExpression());
                visitor.collectFieldRefs(where.getFirstChild());
                visitor.reportRecordUsage(recNode);
            }
        }

        for (JPNode find : unit.getTopNode().queryStateHead(FIND)) {
            checkWhereClauseBuffer(inputFile, find);
        }

        if (scanCanFind) {
            for (JPNode find : unit.getTopNode().query(CANFIND)) {
                checkWhereClauseBuffer(inputFile, find);
            }
        }
    }

}
