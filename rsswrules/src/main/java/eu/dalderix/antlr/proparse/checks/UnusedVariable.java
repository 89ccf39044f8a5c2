/*
 * Reports variables and properties that are defined but never read or written. An interface unit
 * produces nothing. The root scope is checked unless the unit is an abstract class. Every nested
 * scope is then checked too, abstract classes included, except scopes whose root block node has an
 * IN, SUPER, EXTERNAL or FORWARDS child. For each variable, reportUnusedVariables applies its
 * filters in order: definition kind, SHARED, frame reference, class visibility, and finally the
 * read and write counts.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.TreeParserRootSymbolScope;
import org.quavirex.treeparser.TreeParserSymbolScope;
import org.quavirex.treeparser.symbols.Modifier;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name="Unused variables should be removed",
		priority=Priority.CRITICAL,
		tags={"rssw","prolint","unused"})
@SqaleConstantRemediation("1h")
public class UnusedVariable extends AbstractCommercialRule {
	// Checked through a SHARED keyword found anywhere in the defining statement.
	@RuleProperty(
			description = "Skip shared variables",
			defaultValue = "true"
	)
	public boolean skipSharedVars = true;
	
    @RuleProperty(
        description = "Skip variables when they are referenced in a frame",
        defaultValue = "false"
    )
    public boolean skipVarInFrames = false;
	
	
	// isClass is true only for the root scope of a class. Visibility filtering therefore applies
	// to class members, while nested scopes are checked without it.
	private void reportUnusedVariables(InputFile inFile, TreeParserSymbolScope scope) {
		boolean isClass = (scope instanceof TreeParserRootSymbolScope) &&
				((TreeParserRootSymbolScope)scope).isClass();
	
		for (Variable v : scope.getVariables()) {
			JPNode node = v.getDefineNode().getStatement();
			// Only VAR, DEFINE VARIABLE and DEFINE PROPERTY statements are considered; symbols
			// from other statements are ignored.
			if (isVariableDefinition(node)) {
				if (this.skipSharedVars && !node.query(ABLNodeType.SHARED).isEmpty()) {
					// Shared variable, no need to report it
					continue;
				}

				if (this.skipVarInFrames && v.isReferencedInFrame()) {
				    continue;
				}
				
				if (isClass && !isCheckedVariable(v)) {
					// public, protected or package-protected, no need to report it
					continue;
				}

				// The issue is anchored at the define node itself, unlike UnusedParameter, which
				// anchors at the first natural child of the id node.
				if ((v.getNumWrites() == 0) && (v.getNumReads() == 0)) {
					reportIssue(inFile, v.getDefineNode(), MessageFormat.format("Unused variable {0}",
							v.getName()),
							true);
				}
			}
		}	    
	}
	
	@Override
	public String getNoSonarKeyword() {
		return "varusage";
	}
	
	
	private static boolean isVariableDefinition(JPNode n) {
		// VAR statement, DEFINE VARIABLE or DEFINE PROPERTY
		return (n.getNodeType() == ABLNodeType.VAR) ||
				((n.getNodeType() == ABLNodeType.DEFINE) &&
					((n.asIStatement().getNodeType2() == ABLNodeType.VARIABLE) ||
					 (n.asIStatement().getNodeType2() == ABLNodeType.PROPERTY)));
	}
	
	
	/**
	 * Check if the specified variable must be checked by the rule.
	 * @param v The variable to test.
	 * @return Must the variable to be checked?
	 */
	protected static boolean isCheckedVariable(Variable v) {
		// A symbol of another type, such as a property, is checked only when it carries PRIVATE. A
		// VARIABLE is checked when it is PRIVATE or when containsModifier over all five access
		// modifiers returns false.
		boolean localVar = (v.getType() == Variable.Type.VARIABLE);
		boolean privateVar = v.containsModifier(Modifier.PRIVATE);
		boolean classVar = !v.containsModifier(Modifier.PUBLIC, Modifier.PROTECTED,
				Modifier.PACKAGE_PROTECTED, Modifier.PRIVATE, Modifier.PACKAGE_PRIVATE);

		if (localVar) {
			return privateVar || classVar;
		}
		
		return privateVar;
	}

	
	@Override
	public void execute(InputFile inputFile, Object compilationUnit) {
		ParseUnit pu = (ParseUnit)compilationUnit;
	
		// An interface skips both the root scope and every nested scope.
		if (pu.getRootScope().isInterface()) {
			return;
		}

		// An abstract class skips only its root-scope members; its nested scopes are still walked
		// below.
		if (!(pu.getRootScope().isClass() && pu.getRootScope().isAbstractClass())) {
			reportUnusedVariables(inputFile, pu.getRootScope());
		}
		
		List<TreeParserSymbolScope> childScopes = pu.getRootScope().getChildScopesDeep();
		
		for (TreeParserSymbolScope childScope : childScopes) {
			// Skip forward declarations
			boolean skipRule = false;
			for (JPNode n : childScope.getRootBlock().getNode().getDirectChildren()) {
				if (n.getNodeType() == ABLNodeType.IN ||
						n.getNodeType() == ABLNodeType.SUPER ||
						n.getNodeType() == ABLNodeType.EXTERNAL ||
						n.getNodeType() == ABLNodeType.FORWARDS) {
					skipRule = true;
				}
			}
			if (skipRule) {
				continue;
			}
			reportUnusedVariables(inputFile, childScope);
		}
	}
}
