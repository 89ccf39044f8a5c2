/*
 * Flags class properties whose GET or SET accessor body only repeats the default behavior. execute
 * walks the variables of a class unit's root scope and, for each property, inspects the GETTER and
 * SETTER nodes under its DEFINE statement. A getter counts as default when its code block is a
 * single RETURN of the property itself. A setter counts as default when its code block is a single
 * ASSIGN of its one parameter to the property. Either match raises one issue on the property's
 * definition.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Check for empty or default getter/setter implementations.
 *
 */
@Rule(priority = Priority.MINOR, name = "Use the default GET / SET implementation", tags = {"rssw", "performance", "clumsy"})
@SqaleConstantRemediation("5min")
public class DefaultImplementationForProperty extends AbstractCommercialRule {
    
    
    @Override
    public String getNoSonarKeyword() {
        return "defaultimpl";
    }

    @Override
    public void execute(InputFile file, Object contextObj) {
        ParseUnit unit = (ParseUnit) contextObj;
        
        // Only class units are examined; properties are taken from the variables of the root
        // scope.
        if (unit.isClass()) {
            for (final Variable var : unit.getRootScope().getVariables()) {
                // Accessors are searched among the direct children of the whole DEFINE statement,
                // not of the symbol's own define node.
                final JPNode defineNode = var.getDefineNode().getStatement();
 
                if (var.getType() == Variable.Type.PROPERTY) {
                    // Each flag marks an accessor whose body does nothing beyond the default
                    // behavior.
                    boolean emptyGetter = false;
                    boolean emptySetter = false;
                    JPNode accessor;
                    
                    if ((accessor = defineNode.findDirectChild(ABLNodeType.PROPERTY_GETTER)) != null) {
                        JPNode code;
                        
                        if ((code = accessor.findDirectChild(ABLNodeType.CODE_BLOCK)) != null) {
                            // Example: GET(): RETURN Name. END GET. for property Name gives one
                            // RETURN child whose first child resolves to the same Variable, so the
                            // getter is flagged; RETURN UPPER(Name) would not be, because that
                            // first child is not the property's symbol.
                            if ((code.getDirectChildren().size() == 1) && code.getFirstChild().getNodeType() == ABLNodeType.RETURN) {
                                JPNode id = code.getFirstChild().getFirstChild(); // RETURN variable
                                if ((id != null) && (id.getSymbol() == var)) {
                                    emptyGetter = true;
                                }
                            }
                        }
                    }

                    if ((accessor = defineNode.findDirectChild(ABLNodeType.PROPERTY_SETTER)) != null) {

                        JPNode code;
                        
                        // The setter's scope may hold at most one variable, and that variable must
                        // be a parameter, so a setter that declares locals is never flagged.
                        if (((code = accessor.findDirectChild(ABLNodeType.CODE_BLOCK)) != null)
                                && (accessor.getBlock().getSymbolScope().getVariables().size() <= 1)) {
                            Variable v = accessor.getBlock().getSymbolScope().getVariables().iterator().next();
                            if (v.getType() == Variable.Type.PARAMETER) {
                                // The block must contain exactly one ASSIGN statement with at most
                                // two children, which leaves out multi-field assignments.
                                if ((code.getDirectChildren().size() == 1) && (code.getFirstChild().getNodeType() == ABLNodeType.ASSIGN)
                                        && (code.getFirstChild().getNumberOfChildren() <= 2)) {
                                    JPNode assign = code.getFirstChild().getFirstChild();
                                    JPNode lhs = assign.getDirectChildren().get(0);
                                    JPNode rhs = assign.getDirectChildren().get(1);
                                    // Matches the pattern Name = arg, where the left side's first
                                    // child resolves to the property and the right side resolves
                                    // to the setter parameter; symbols are compared by identity,
                                    // not by name.
                                    if ((lhs.getFirstChild() != null) && (lhs.getFirstChild().getSymbol() == var) && (rhs != null)
                                            && (rhs.getSymbol() == v)) {
                                        emptySetter = true;
                                    }
                                }
                            }
                        }
                    }
                    
                    // A property whose getter and setter both match still produces one issue.
                    if (emptyGetter || emptySetter) {
                        NewIssue issue = createIssue(file, var.getDefineNode(),
                                "Property " + var.getName() + " should use the default getter / setter instead of this empty implementation", true);
                        
                        // createIssue can return null, in which case nothing is saved.
                        if (issue != null) {
                            issue.save();
                        }
                    }
                }
            }
        }
    }
}
