/*
 * Checks that each routine's parameter and variable definitions form one uninterrupted run of
 * statements. execute sends every program root and procedure through both the parameter and
 * variable checks, and functions and methods through the variable check only. Each check collects
 * definition statements, sorts them by line, and requires every statement to be the direct
 * successor of the one before it.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;
import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.IStatement;
import org.quavirex.treeparser.Parameter;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Routine;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.Severity;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Prohibit execution blocks between variable definitions.
 * 
 * <p>When defining more than one variable in a program, give each variable its own DEFINE statement
 * all in one block.</p>
 *
 */
@Rule(name = "Parameters and variables should be defined in a single section", priority = Priority.MINOR, tags = {"rssw", "convention"})
@SqaleConstantRemediation("1min")
public class DefineVariableBlock extends AbstractCommercialRule {

	// checkParam chooses whether parameters are checked; variables are always checked.
	private void checkRoutineBlocks(InputFile file, Routine scope, boolean checkParam) {
        if (checkParam) {
            checkParameterBlock(file, scope);
        }
		checkVariableBlock(file, scope);
	}
	
	private void checkParameterBlock(InputFile file, Routine scope) {
        List<JPNode> statements;
        // Collects parameter definitions that exist, are statements and sit at file index 0, so
        // definitions from other file indexes are left out, then sorts them by line.
        if (!(statements = scope.getParameters().stream().filter(param -> (param.getDefinitionNode() != null)).map(Parameter::getDefinitionNode)
                .filter(JPNode::isIStatement).filter(n -> (n.getFileIndex() == 0)).sorted((a, b) -> (a.getLine() - b.getLine()))
                .collect(Collectors.toList())).isEmpty()) {
            IStatement currentStmt = statements.get(0).asIStatement();

            for (int i = 1; i < statements.size(); i++) {
                IStatement st = statements.get(i).asIStatement();
    
                if ((currentStmt.getNextStatement() != st)) {
                    NewIssue issue =
                            createIssue(file, st.asJPNode().firstNaturalChild(),
                                    "Parameter should be defined immediately after line " + currentStmt.asJPNode().getLine(), true);
                    if (issue != null) {
                        // Parameter gaps are raised to CRITICAL severity, while variable gaps keep
                        // the rule's default severity.
                        issue.overrideSeverity(Severity.CRITICAL);
                        issue.save();
                    }
                }
                // Advancing to st even after a report means each gap gives one issue, not one for
                // every later definition.
                currentStmt = st;
            }
        }
	}
	
	private void checkVariableBlock(InputFile file, Routine scope) {
	    List<JPNode> statements;
	    // Variables whose defining statement is CATCH, ACCUMULATE, FORMAT or MESSAGE are dropped,
	    // so only variables declared by their own statement are compared.
	    if (!(statements = scope.getRoutineScope().getVariables().stream().filter(v -> (v.getType() == Variable.Type.VARIABLE)).map(Symbol::getDefineNode)
	            .map(JPNode::getStatement).filter(n ->
                (n.getNodeType() != ABLNodeType.CATCH) && (n.getNodeType() != ABLNodeType.ACCUMULATE) && (n.getNodeType() != ABLNodeType.FORMAT)
                        && (n.getNodeType() != ABLNodeType.MESSAGE))
	            .filter(JPNode::isIStatement)
	            .filter(n -> (n.getFileIndex() == 0)).sorted((a, b) -> (a.getLine() -
	                    b.getLine()))
	            .collect(Collectors.toList()))
	            .isEmpty()
	    ) {
	        IStatement currentStmt = statements.get(0).asIStatement();
	        
	        for (int i = 1; i < statements.size(); i++) {
	            IStatement st = statements.get(i).asIStatement();
	            // Definitions annotated @VisualDesigner.FormMember may sit anywhere without being
	            // reported.
	            if (!st.asJPNode().hasAnnotation("@VisualDesigner.FormMember") && (currentStmt.getNextStatement() != st)) {
	                reportIssue(file, st.asJPNode().firstNaturalChild(), "Variable should be defined immediately after line " + currentStmt.asJPNode().getLine(), true);
	            }
	            
	            currentStmt = st;
	        }
	    }
	}

	@Override
	public String getNoSonarKeyword() {
		return "var_definition";
	}

	@Override
	public void execute(InputFile file, Object contextObj) {
		ParseUnit unit = (ParseUnit)contextObj;

		for (Routine routine: unit.getRootScope().getRoutines()) {
			// Routines of any other node type are not checked at all.
			if ((routine.getNodeType() == ABLNodeType.PROGRAM_ROOT) || (routine.getNodeType() == ABLNodeType.PROCEDURE)) {
				checkRoutineBlocks(file, routine, true);
			} else if ((routine.getNodeType() == ABLNodeType.FUNCTION) || (routine.getNodeType() == ABLNodeType.METHOD)) {
				checkRoutineBlocks(file, routine, false);
			}
		}
	}
}
