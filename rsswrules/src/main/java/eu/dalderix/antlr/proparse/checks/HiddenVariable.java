/*
 * Reports a variable of a procedure, function or method scope that has the same name, ignoring
 * case, as a variable of the root scope. The issue is anchored on the inner variable's define
 * node, and the message gives the line where the outer variable is defined. Nested scopes at any
 * depth are examined, and one issue is raised for each matching pair.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.TreeParserSymbolScope;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MAJOR, name = "Variable hides a variable of the main block", tags = { "rssw", "confusing" })
@SqaleConstantRemediation("10min")
public class HiddenVariable extends AbstractCommercialRule {
    // Scopes whose routine has any other node type are skipped.
    private static final Set<ABLNodeType> ROUTINES = EnumSet.of(ABLNodeType.PROCEDURE, ABLNodeType.FUNCTION, ABLNodeType.METHOD);

    @Override
    public void execute(InputFile file, Object unit) {
        ParseUnit parseUnit = (ParseUnit) unit;

        for (TreeParserSymbolScope scope : parseUnit.getRootScope().getChildScopesDeep()) {
            // Scopes without a routine are skipped before the routine's node type is read.
            if ((scope.getRoutine() == null) || !ROUTINES.contains(scope.getRoutine().getNodeType())) {
                continue;
            }
            for (Variable inner : scope.getVariables()) {
                for (Variable outer : parseUnit.getRootScope().getVariables()) {
                    if (outer.getName().equalsIgnoreCase(inner.getName())) {
                        reportIssue(file, inner.getDefineNode(), MessageFormat.format("Variable {0} hides variable defined at line {1}",
                                inner.getName(), String.valueOf(outer.getDefineNode().getLine())));
                    }
                }
            }
        }
    }

}
