/*
 * Reports DEFINE statements for properties, variables, temp-tables and parameters that lack
 * NO-UNDO. execute dispatches on the statement's second node type. requireExplicitNoUndo decides
 * whether a variable's or temp-table's LIKE source, or a temp-table's own NO-UNDO flag, can excuse
 * a missing keyword. Each finding calls reportIssue, in most cases on the first natural child of
 * the defined identifier.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.ISymbol;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
		priority = Priority.MAJOR,
		name = "Variables and parameters without NO-UNDO",
		tags = { "rssw", "performance", "prolint" }
)
@SqaleConstantRemediation("30min")
public class NoUndo extends AbstractCommercialRule {
	// When true, variables and temp-tables need the keyword in their own DEFINE; when false, a
	// LIKE source whose DEFINE statement contains NO-UNDO or UNDO also satisfies the rule.
	@RuleProperty(
		description = "Report issue even if NO-UNDO is implied by LIKE attribute ",
		defaultValue = "true"
	)
	public boolean requireExplicitNoUndo = true;
	
	// Follows the identifier's symbol to its LIKE symbol and that symbol's define node; returns
	// false when any link is null, and true only when the source statement contains a NOUNDO or an
	// UNDO node.
	private static boolean likeDefinitionHasNoUndo(JPNode defNode) {
		// Let's see if we have a LIKE in definition
		ISymbol varSymbol = defNode.getIdNode().getSymbol();
		if (varSymbol == null) {
			return false;
		}
		ISymbol likeSymbol = varSymbol.getLikeSymbol();
		if (likeSymbol == null) {
			return false;
		}
		JPNode likeDef = likeSymbol.getDefineNode();
		if (likeDef == null) {
			return false;
		}
		if (likeDef.getStatement().query(ABLNodeType.NOUNDO).isEmpty() && likeDef.getStatement().query(ABLNodeType.UNDO).isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public String getNoSonarKeyword() {
		return "noundo";
	}

	@Override
	public void execute(InputFile file, Object rootNode) {
		ParseUnit parseUnit = (ParseUnit) rootNode;
		JPNode topNode = parseUnit.getTopNode();
		
		for (JPNode defNode : topNode.queryStateHead(ABLNodeType.DEFINE)) {
			switch (defNode.asIStatement().getNodeType2()) {
				case PROPERTY: {
					// Properties always need an explicit NOUNDO, whatever requireExplicitNoUndo
					// says.
					if (defNode.query(ABLNodeType.NOUNDO).isEmpty()) {
						this.reportIssue(file, defNode.getIdNode().firstNaturalChild(), "NO-UNDO not specified in property declaration", true);
					}
					break;
				}
				case VARIABLE  : {
					// Does VARIABLE define has NO-UNDO ?
					boolean explicitNoUndo = !defNode.query(ABLNodeType.NOUNDO).isEmpty();
					// In explicit mode the check ends here; the LIKE lookup below runs only when
					// requireExplicitNoUndo is false.
					if (this.requireExplicitNoUndo) {
						if (!explicitNoUndo) {
							this.reportIssue(file, defNode.getIdNode().firstNaturalChild(), "NO-UNDO not specified in variable declaration", true);
						}
						break;
					}
					// Check if NO-UNDO is "defined" in LIKE clause
					if (!explicitNoUndo) { 
						explicitNoUndo = likeDefinitionHasNoUndo(defNode);
					}
						
					// If there is no NO-UNDO attribute, report the issue
					if (!explicitNoUndo) {
						// This path reports on the identifier node itself rather than on its first
						// natural child.
						this.reportIssue(file, defNode.getIdNode(), "NO-UNDO not specified in variable declaration", true);
					}
					break;
				}
				case TEMPTABLE: {
					Symbol tempTable = defNode.getIdNode().getSymbol();
					// Does TEMPTABLE define has NO-UNDO ?
					boolean explicitNoUndo = !defNode.query(ABLNodeType.NOUNDO).isEmpty();
					
					// If there is no NO-UNDO attribute, report the issue
					if (!explicitNoUndo) {
						// For temp-tables an UNDO node in the definition also counts as explicit,
						// in both modes.
						explicitNoUndo = !defNode.query(ABLNodeType.UNDO).isEmpty();
					}
					
					if (!this.requireExplicitNoUndo) {
						// Check if DEFINE TEMPTABLE is referenced by a DEFINE BUFFER
						if (tempTable instanceof TableBuffer) {
							TableBuffer tb = (TableBuffer) tempTable;
							if (!tb.getTable().isNoUndo()) {
								// We have all informations
								this.reportIssue(file, defNode.getIdNode().firstNaturalChild(), "NO-UNDO not specified in temp-table declaration", true);
							}
							continue;
						}
						
						// Check is NO-UNDO is implied by LIKE clause
						if (!explicitNoUndo) { 
							explicitNoUndo = likeDefinitionHasNoUndo(defNode);
						}
					}
	
					if (!explicitNoUndo) {
						this.reportIssue(file, defNode.getIdNode().firstNaturalChild(), "NO-UNDO not specified in temp-table declaration", true);
					}
					break;
				}
				case PARAMETER: {
					// Only the first PARAMETER node is examined; a statement with none reports
					// nothing.
					List<JPNode> parameters = defNode.query(ABLNodeType.PARAMETER);
					if (!parameters.isEmpty()) {
						// Let's test to make sure that there is no BUFFER parameter after
						JPNode firstParam = parameters.get(0);
						// Parameters whose first PARAMETER node is followed by BUFFER, TABLE,
						// TABLE-HANDLE, DATASET or DATASET-HANDLE are skipped.
						if (firstParam.getNextSibling() != null && (firstParam.getNextSibling().getNodeType() == ABLNodeType.BUFFER)) {
							continue;
						}
						if (firstParam.getNextSibling() != null && (firstParam.getNextSibling().getNodeType() == ABLNodeType.TABLE)) {
							continue;
						}
						if (firstParam.getNextSibling() != null && (firstParam.getNextSibling().getNodeType() == ABLNodeType.TABLEHANDLE)) {
							continue;
						}
						if (firstParam.getNextSibling() != null && (firstParam.getNextSibling().getNodeType() == ABLNodeType.DATASET)) {
							continue;
						}
						if (firstParam.getNextSibling() != null && (firstParam.getNextSibling().getNodeType() == ABLNodeType.DATASETHANDLE)) {
							continue;
						}
						
						// Climbs over ancestors that are not natural, stopping at the first
						// natural node or PROGRAM_ROOT; parameters inside a PROCEDURE whose
						// subtree contains EXTERNAL are exempt.
						JPNode runNode = defNode.getParent();
						while (runNode != null && runNode.getNodeType() != ABLNodeType.PROGRAM_ROOT && !runNode.isNatural()) {
							runNode = runNode.getParent();
						}
						if (runNode != null && runNode.getNodeType() == ABLNodeType.PROCEDURE && !runNode.query(ABLNodeType.EXTERNAL).isEmpty()) {
							continue;
						}
						
						if (defNode.query(ABLNodeType.NOUNDO).isEmpty()) {
							this.reportIssue(file, defNode.getIdNode().firstNaturalChild(), "NO-UNDO not specified in parameter declaration", true);
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}
}
