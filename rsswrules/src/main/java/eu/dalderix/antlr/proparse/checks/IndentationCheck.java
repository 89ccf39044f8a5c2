/*
 * Walks the statement tree of a parse unit, starting at its top node, and reports statements whose
 * start column breaks block indentation. checkBlockIndentation does most of the work. It compares
 * a block's first statement with a keyword node, then requires each later statement to start in
 * the same column as that first statement. It also recurses into nested blocks and hands ON, WHEN,
 * OTHERWISE and IF to helpers that choose which keyword node the body is measured against. Every
 * position test needs both nodes in the same file index and the checked node on a later line, so
 * code that shares a line with its reference node is never reported. Assignments also get their
 * EQUAL children checked for alignment.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;
import java.util.function.BiFunction;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.IStatement;
import org.quavirex.core.nodetypes.IStatementBlock;
import org.quavirex.core.nodetypes.IfStatementNode;
import org.quavirex.core.nodetypes.StatementBlockNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Checks that statements are indented consistently.
 *
 */
@Rule(name = "Statements should be indented consistently", priority = Priority.CRITICAL, tags = {
        "rssw", "bug"})
@SqaleConstantRemediation("1min")
public class IndentationCheck extends AbstractCommercialRule {
    // When true, isMisindented lets a body statement sit in the same column as its block node, but
    // only when that node's type is PROCEDURE or FUNCTION.
    @RuleProperty(
            description = "Allow first-level statements of procedures, functions and methods to be at the same level as the parent block",
            defaultValue = "false")
    public boolean allowNoIndentOnProcedures = false;

    // True only when node is on a later line of the same file and starts strictly left of parent.
    // With parent at column 5, a node at column 5 gives false and one at column 3 gives true. A
    // null argument gives false.
    private static final BiFunction<JPNode, JPNode, Boolean> indentLessTest = (node, parent) -> {
        return node != null && parent != null && node.getFileIndex() == parent.getFileIndex()
                && node.getLine() > parent.getLine()
                && node.getColumn() < parent.getColumn();
    };

    // Same as indentLessTest but also true for an equal column, so a body statement must start
    // strictly right of its block node. With parent at column 5, a node at column 5 is reported
    // and one at column 7 passes.
    private static final BiFunction<JPNode, JPNode, Boolean> indentLessOrEqualTest = (node, parent) -> {
        return node != null && parent != null && node.getFileIndex() == parent.getFileIndex()
                && node.getLine() > parent.getLine()
                && node.getColumn() <= parent.getColumn();
    };

    // Used for siblings: any column difference counts as a mismatch once the node is on a later
    // line of the same file.
    private static final BiFunction<JPNode, JPNode, Boolean> indentNotEqualTest = (node, parent) -> {
        return node != null && parent != null && node.getFileIndex() == parent.getFileIndex()
                && node.getLine() > parent.getLine()
                && node.getColumn() != parent.getColumn();
    };

    // blockNode is the keyword node the first statement is measured against. When it is null, a
    // StatementBlockNode is measured against its own node, and any other block skips that first
    // comparison. An empty block returns without any check.
    private void checkBlockIndentation(InputFile source, IStatementBlock block, JPNode blockNode) {
        IStatement firstStatement = block.getFirstStatement();
        if (firstStatement == null) {
            return;
        }

        // The position of this node, possibly replaced below by a natural descendant, is the
        // column that every later statement in the block must match.
        JPNode firstStatementNode = firstStatement.asJPNode();

        // Check first statement with block
        if (blockNode == null && block instanceof StatementBlockNode) {
            checkStatementIndentation(source, block.asJPNode(), firstStatement);
        } else if (blockNode != null) {
            checkStatementIndentation(source, blockNode, firstStatement);
        }

        // Check first statement in block
        if (firstStatementNode.getNodeType() == ABLNodeType.ASSIGN
                && firstStatementNode.getToken().isSynthetic()) {
            // A synthetic ASSIGN token has no source position, so the reference moves to the first
            // natural node under the first child of its first child, the same node
            // checkStatementIndentation measures.
            firstStatementNode = firstStatementNode.getFirstChild().getFirstChild()
                    .firstNaturalChild();
        }
        // Any other synthetic statement token falls back to its first natural child for the
        // reference position.
        if (firstStatementNode.getToken().isSynthetic()) {
            firstStatementNode = firstStatementNode.firstNaturalChild();
        }
        // A first statement that is itself a block is descended into. ON, WHEN and IF need their
        // own keyword as the comparison node; other blocks recurse with null and are measured
        // against their own node.
        if (firstStatement.asJPNode().isIStatementBlock()) {
            if (firstStatement.asJPNode().getNodeType() == ABLNodeType.ON) {
                checkNestedBlockIndentation(source, firstStatement.asJPNode().asIStatementBlock());
            } else if (firstStatement.asJPNode().getNodeType() == ABLNodeType.WHEN) {
                checkWhenBlockIndentation(source, firstStatement.asJPNode().asIStatementBlock());
            } else if (firstStatement.asJPNode().getNodeType() == ABLNodeType.IF) {
                checkIfStatementIndentation(source, (IfStatementNode) firstStatement);
            } else {
                checkBlockIndentation(source, firstStatement.asJPNode().asIStatementBlock(), null);
            }
        }

        // Check for alignment with first statement
        IStatement statement = firstStatement.getNextStatement();
        // Later statements are compared only with the first statement, not with each other. Blocks
        // among them are also descended into, and OTHERWISE is handled only here, never as a first
        // statement.
        while (statement != null) {
            if (statement.asJPNode().isIStatement()) {
                checkNextStatementIndentation(source, firstStatementNode, statement);
            }

            if (statement.asJPNode().isIStatementBlock()) {
                if (statement.asJPNode().getNodeType() == ABLNodeType.OTHERWISE) {
                    checkOtherwiseBlockIndentation(source,
                            statement.asJPNode().asIStatementBlock());
                } else if (statement.asJPNode().getNodeType() == ABLNodeType.ON) {
                    checkNestedBlockIndentation(source,
                            statement.asJPNode().asIStatementBlock());
                } else if (statement.asJPNode().getNodeType() == ABLNodeType.WHEN) {
                    checkWhenBlockIndentation(source, statement.asJPNode().asIStatementBlock());
                } else if (statement.asJPNode().getNodeType() == ABLNodeType.IF) {
                    checkIfStatementIndentation(source, (IfStatementNode) statement);
                } else {
                    checkBlockIndentation(source, statement.asJPNode().asIStatementBlock(), null);
                }
            }

            statement = statement.getNextStatement();
        }
    }

    // Reports the statement if it does not start right of blockNode on a later line. The node
    // measured depends on the kind of statement: an expression statement uses its first natural
    // child, a natural ASSIGN uses itself, and a synthetic ASSIGN uses the first natural node two
    // levels down.
    private void checkStatementIndentation(InputFile source, JPNode blockNode,
            IStatement statement) {
        JPNode statementNode = statement.asJPNode();

        // Handle special case with expression statement
        if (statementNode.getNodeType() == ABLNodeType.EXPR_STATEMENT) {
            JPNode expressionNode = statementNode.firstNaturalChild();
            if (isMisindented(expressionNode, blockNode)) {
                reportIssue(source, expressionNode,
                        "Indentation of statement is not correct", true);
            }

        } else if (statementNode.getNodeType() == ABLNodeType.ASSIGN) {
            // Handle special case with assignment

            if (statementNode.isNatural() && isMisindented(statementNode, blockNode)) {
                reportIssue(source, statementNode, "Indentation of statement is not correct", true);
            } else if (!statementNode.isNatural()) {
                JPNode firstNodeOfExpression = statementNode.getFirstChild().getFirstChild()
                        .firstNaturalChild();
                if (isMisindented(firstNodeOfExpression, blockNode)) {
                    reportIssue(source, firstNodeOfExpression,
                            "Indentation of statement is not correct", true);
                }
            }

            // Runs for every ASSIGN, whether or not an indentation issue was reported above.
            checkEqualAlignment(source, statementNode);
        } else {
            // Handle normal statement
            if (isMisindented(statementNode, blockNode)) {
                reportIssue(source, statementNode, "Indentation of statement is not correct", true);
            }
        }
    }

    // Mirrors checkStatementIndentation, but tests for an exact column match with firstStatement,
    // the reference node found by checkBlockIndentation.
    private void checkNextStatementIndentation(InputFile source, JPNode firstStatement,
            IStatement statement) {
        JPNode statementNode = statement.asJPNode();

        // Without this early return, a closing END would be required to share the body's column.
        if (statementNode.getNodeType() == ABLNodeType.END) {
            // END node are not checked
            return;
        }

        // Handle special case with expression statement
        if (statementNode.getNodeType() == ABLNodeType.EXPR_STATEMENT) {
            JPNode expressionNode = statementNode.firstNaturalChild();
            if (isColumnMismatch(expressionNode, firstStatement)) {
                reportIssue(source, expressionNode,
                        "Indentation of statement is not correct", true);
            }

        } else if (statementNode.getNodeType() == ABLNodeType.ASSIGN) {
            // Handle special case with assignment

            if (statementNode.isNatural() && isColumnMismatch(statementNode, firstStatement)) {
                reportIssue(source, statementNode, "Indentation of statement is not correct", true);
            } else if (!statementNode.isNatural()) {
                JPNode firstNodeOfExpression = statementNode.getFirstChild().getFirstChild()
                        .firstNaturalChild();
                if (isColumnMismatch(firstNodeOfExpression, firstStatement)) {
                    reportIssue(source, firstNodeOfExpression,
                            "Indentation of statement is not correct", true);
                }
            }

            checkEqualAlignment(source, statementNode);
        } else {
            // Handle normal statement
            if (isColumnMismatch(statementNode, firstStatement)) {
                reportIssue(source, statementNode, "Indentation of statement is not correct", true);
            }
        }
    }

    // Handles ON blocks. The body's first statement is measured against the ON node, and a DO body
    // gets an extra test of its own keyword's position.
    private void checkNestedBlockIndentation(InputFile source, IStatementBlock block) {
        IStatement firstStatement = block.getFirstStatement();
        if (firstStatement == null) {
            return;
        }

        if (firstStatement.asJPNode().getNodeType() == ABLNodeType.DO) {
            // A DO statement on a later line must not start left of the enclosing block keyword
            JPNode firstStatementNode = firstStatement.asJPNode();
            JPNode blockNode = block.asJPNode();
            // Less-than is used, so a DO on the next line in the same column as ON passes, while
            // one column further left is reported.
            if (firstStatementNode.getFileIndex() == blockNode.getFileIndex()
                    && firstStatementNode.getLine() > blockNode.getLine()
                    && firstStatementNode.getColumn() < blockNode.getColumn()) {
                reportIssue(source, firstStatementNode,
                        "Indentation of statement is not correct", true);
            }
        }

        if (firstStatement.asJPNode().isIStatementBlock()) {
            // The cast requires the ON block to be a StatementBlockNode. The statements inside the
            // DO are then measured against the ON node rather than the DO node.
            checkBlockIndentation(source, firstStatement.asJPNode().asIStatementBlock(),
                    (StatementBlockNode) block);
        } else {
            checkStatementIndentation(source, block.asJPNode(),
                    firstStatement.asJPNode().asIStatement());
        }
    }

    // WHEN bodies are measured against the WHEN node, whether the body is a single statement or a
    // block.
    private void checkWhenBlockIndentation(InputFile source, IStatementBlock block) {
        JPNode firstNode = block.getFirstStatement().asJPNode();
        if (firstNode.isIStatementBlock()) {
            checkBlockIndentation(source, firstNode.asIStatementBlock(),
                    (StatementBlockNode) block);
        } else {
            checkStatementIndentation(source, block.asJPNode(), firstNode.asIStatement());
        }
    }

    private void checkOtherwiseBlockIndentation(InputFile source, IStatementBlock block) {
        // Takes the first child node directly instead of calling getFirstStatement. A child that
        // is neither a block nor a statement is not checked.
        JPNode firstNode = block.asJPNode().getFirstChild();
        if (firstNode.isIStatementBlock()) {
            checkBlockIndentation(source, firstNode.asIStatementBlock(),
                    (StatementBlockNode) block);
        } else if (firstNode.isIStatement()) {
            checkStatementIndentation(source, block.asJPNode(), firstNode.asIStatement());
        }
    }

    // Checks the THEN branch, the ELSE keyword and the ELSE branch. IF, ELSE and branch nodes are
    // kept apart because each branch is measured against a different keyword.
    private void checkIfStatementIndentation(InputFile source, IfStatementNode ifNode) {
        JPNode firstNode = ifNode.getThenBlockOrNode().asJPNode();
        JPNode blockNode = ifNode.asJPNode();
        // In an ELSE IF chain the IF's parent is ELSE. The THEN branch and this IF's own ELSE
        // keyword are then measured against that outer ELSE, so nested ELSE IF levels need no
        // extra indentation.
        if (blockNode.getParent().getNodeType() == ABLNodeType.ELSE) {
            blockNode = blockNode.getParent();
        }

        if (firstNode.isIStatementBlock()) {
            // A THEN branch that is another IF recurses so that its own branches get checked. Any
            // other block is measured against blockNode.
            if (firstNode.getNodeType() == ABLNodeType.IF) {
                checkIfStatementIndentation(source, (IfStatementNode) firstNode);
            } else {
                checkBlockIndentation(source, firstNode.asIStatementBlock(), blockNode);
            }
        } else {
            checkStatementIndentation(source, blockNode, firstNode.asIStatement());
        }

        // getElseBlockOrNode is called only when an ELSE node exists.
        JPNode elseNode = ifNode.getElseNode() == null ? null
                : ifNode.getElseBlockOrNode().asJPNode();
        if (elseNode != null) {
            // The ELSE keyword may sit in the same column as blockNode but not further left, for
            // example ELSE at column 3 under IF at column 3 passes.
            if (ifNode.getElseNode().getFileIndex() == blockNode.getFileIndex()
                    && ifNode.getElseNode().getLine() > blockNode.getLine()
                    && ifNode.getElseNode().getColumn() < blockNode.getColumn()) {
                reportIssue(source, ifNode.getElseNode(),
                        "Indentation of ELSE keyword is not correct", true);
            }
            if (elseNode.isIStatementBlock()) {
                if (elseNode.getNodeType() == ABLNodeType.IF) {
                    checkIfStatementIndentation(source, (IfStatementNode) elseNode);
                } else {
                    // The ELSE branch, whether a block or a single statement, is measured against
                    // the ELSE keyword, not against the IF.
                    checkBlockIndentation(source, elseNode.asIStatementBlock(),
                            ifNode.getElseNode());
                }
            } else {
                checkStatementIndentation(source, ifNode.getElseNode(),
                        elseNode.asIStatement());
            }
        }
    }

    private void checkEqualAlignment(InputFile source, JPNode node) {
        // -1 means no previous EQUAL child yet, so the first one is never reported. Each iteration
        // then replaces the reference, so every node is compared with its predecessor rather than
        // with the first.
        int fileIndex = -1;
        int lineNumber = -1;
        int colNumber = -1;

        List<JPNode> children = node.getDirectChildren(ABLNodeType.EQUAL);
        for (JPNode equalNode : children) {
            JPNode firstNode = equalNode.getFirstChild().firstNaturalChild();

            if (fileIndex != -1 && firstNode.getFileIndex() == fileIndex
                    && firstNode.getLine() > lineNumber && firstNode.getColumn() != colNumber) {
                reportIssue(source, firstNode,
                        "First element of expression is not aligned with previous one", true);
            }

            fileIndex = firstNode.getFileIndex();
            lineNumber = firstNode.getLine();
            colNumber = firstNode.getColumn();
        }
    }

    // Chooses the strict-left test only when the option is on and the block node is a PROCEDURE or
    // FUNCTION. Otherwise a node in the block node's column counts as misindented.
    private boolean isMisindented(JPNode node, JPNode blockNode) {
        if (allowNoIndentOnProcedures && (blockNode.getNodeType() == ABLNodeType.PROCEDURE
                || blockNode.getNodeType() == ABLNodeType.FUNCTION)) {
            return Boolean.TRUE.equals(indentLessTest.apply(node, blockNode));
        }

        return Boolean.TRUE.equals(indentLessOrEqualTest.apply(node, blockNode));
    }

    private static boolean isColumnMismatch(JPNode node, JPNode firstNode) {
        return Boolean.TRUE.equals(indentNotEqualTest.apply(node, firstNode));
    }

    @Override
    public String getNoSonarKeyword() {
        // Keyword for suppressing this rule's issues on a line.
        return "indent";
    }

    @Override
    public void execute(InputFile source, Object parseUnit) {
        ParseUnit unit = (ParseUnit) parseUnit;
        // Entry point: the top node is checked with no explicit comparison node, so its first
        // statement is measured only if the top block is a StatementBlockNode.
        checkBlockIndentation(source, unit.getTopNode().asIStatementBlock(), null);
    }
}
