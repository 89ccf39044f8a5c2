/*
 * Flags a procedure-style unit in which a PROCEDURE or FUNCTION declaration sits between
 * executable statements. execute finds the first executable statement, then the first routine
 * declaration after it, then the next executable statement after that routine. When all three
 * exist, it walks back from the routine to the nearest earlier executable statement. It then
 * reports one issue on the routine, with the statements before and after it as secondary
 * locations. Every lookup applies the same main-file filter, driven by reportOnlyInMainFile.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.nodetypes.IStatement;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name = "Procedure or function declaration found between executable statements", priority = Priority.MINOR, tags = {"rssw", "convention"})
@SqaleConstantRemediation("10min")
public class StatementOrder extends AbstractCommercialRule {
    // When true, every statement lookup ignores statements whose node file index is not 0, so
    // statements from other files neither trigger an issue nor serve as its surrounding locations.
    @RuleProperty(
        description = "Report issues only in main file",
        defaultValue = "true")
    public boolean reportOnlyInMainFile = true;

    // Walks forward from startStatement, itself included, and returns the first statement that is
    // executable and passes the file filter, or null if the chain ends first. execute calls it a
    // second time on the routine statement, which is never executable, so that call yields the
    // first executable statement after the routine.
    private IStatement findFirstExecutableStatement(IStatement startStatement) {
        for (IStatement stmt = startStatement; stmt != null; stmt = stmt.getNextStatement())
            if (isExecutableStatement(stmt))
                if (!reportOnlyInMainFile || stmt.asJPNode().getFileIndex() == 0)
                    return stmt;
        return null;
    }

    // Definitions, ROUTINE-LEVEL, BLOCK-LEVEL, USING, routine and method declarations and
    // annotations count as non-executable; every other node type is treated as executable.
    private static boolean isExecutableStatement(IStatement stmt) {
        ABLNodeType statementType = stmt.asJPNode().getNodeType();
        if (statementType == ABLNodeType.DEFINE ||
            statementType == ABLNodeType.ROUTINELEVEL ||
            statementType == ABLNodeType.BLOCKLEVEL ||
            statementType == ABLNodeType.USING ||
            statementType == ABLNodeType.PROCEDURE ||
            statementType == ABLNodeType.FUNCTION ||
            statementType == ABLNodeType.METHOD ||
            statementType == ABLNodeType.ANNOTATION)
            return false;
        return true;
    }

    @Override
    public String getNoSonarKeyword() {
        return "statement_order";
    }

    @Override
    public void execute(InputFile inputFile, Object parseUnitObj) {
        ParseUnit unit = (ParseUnit) parseUnitObj;

        // Classes and interfaces are skipped, so only procedure-style units are checked.
        if (unit.isClass() || unit.isInterface())
            return;

        // Find first executable statement
        IStatement firstExecStmt = findFirstExecutableStatement(unit.getTopNode().getFirstStatement());
        if (firstExecStmt == null)
            return;

        // Find first procedure or function definition after first executable statement
        IStatement firstRoutineStmt = null;
        // Starts at the first executable statement, so routine declarations placed before it are
        // allowed. Only PROCEDURE and FUNCTION count here, not METHOD.
        for (IStatement stmt = firstExecStmt; stmt != null; stmt = stmt.getNextStatement()) {
            ABLNodeType statementType = stmt.asJPNode().getNodeType();
            if ((statementType == ABLNodeType.PROCEDURE || statementType == ABLNodeType.FUNCTION)
                && (!reportOnlyInMainFile || stmt.asJPNode().getFileIndex() == 0)) {
                firstRoutineStmt = stmt;
                break;
            }
        }

        if (firstRoutineStmt == null)
            return;

        // Find next executable statement after procedure or function definition
        IStatement nextExecStmt = findFirstExecutableStatement(firstRoutineStmt);
        // Routines that are followed only by declarations are the accepted layout and produce no
        // issue.
        if (nextExecStmt == null)
            return;

        // Find last executable statement before procedure or function definition
        IStatement lastExecStmt = null;
        // Walks backwards from the routine to the nearest executable statement that passes the
        // file filter; this becomes the "Last executable statement" location.
        for (IStatement stmt = firstRoutineStmt; stmt != null; stmt = stmt.getPreviousStatement()) {
            if (isExecutableStatement(stmt)
                && (!reportOnlyInMainFile || stmt.asJPNode().getFileIndex() == 0)) {
                lastExecStmt = stmt;
                break;
            }
        }

        // Report issue
        NewIssue issue = createIssue(inputFile, firstRoutineStmt.asJPNode().firstNaturalChild(),
            MessageFormat.format("Don''t mix {0} declaration and executable statements",
                firstRoutineStmt.asJPNode().getNodeType()), true);

        // The doubled quote in the format above makes MessageFormat print one apostrophe, and {0}
        // becomes the node type, for example PROCEDURE. The issue is saved only if createIssue
        // returned one and a preceding executable statement was found.
        if (issue != null && lastExecStmt != null) {
            addLocation(issue, inputFile, lastExecStmt.asJPNode(), "Last executable statement", true);
            addLocation(issue, inputFile, nextExecStmt.asJPNode(), "Next executable statement", true);
            issue.save();
        }
    }
}
