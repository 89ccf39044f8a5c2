/*
 * Reports routine parameters that are never read or written. Units that are abstract classes or
 * interfaces are skipped entirely. The main procedure's parameters go through a separate branch
 * that only considers DEFINE PARAMETER statements. Other routines are skipped whole when they are
 * forward or external declarations, when they override (an OVERRIDE keyword, or a signature
 * matched against the unit's interfaces through the session type info), or when they have an
 * event-handler shape. With skipOutputParamWithInitialValue set, hasInitialValue removes
 * parameters whose defined initial value differs from the type's default.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;
import eu.dalderix.pct.elements.IMethodElement;
import eu.dalderix.pct.elements.IParameter;
import eu.dalderix.pct.elements.ITypeInfo;
import eu.dalderix.pct.elements.PrimitiveDataType;

import java.text.MessageFormat;
import java.util.Collection;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.Parameter;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Routine;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name="Unused parameter should be removed",
		priority=Priority.CRITICAL,
		tags={"rssw","prolint","unused"})
@SqaleConstantRemediation("4h")
public class UnusedParameter extends AbstractCommercialRule {
    // When true, an unused parameter is left unreported whenever hasInitialValue returns true for
    // its statement. The direction of the parameter is not examined.
    @RuleProperty(
	    description = "Skip output parameters with non-default initial value",
	    defaultValue = "false"
    )
    public boolean skipOutputParamWithInitialValue = false;
    
    
    // Returns true only for a DEFINE PARAMETER statement whose variable carries a non-default
    // initial value. Every other statement returns false, so with the property set, such
    // parameters are still reported. Numeric, logical and date types are compared by identity
    // against the shared constants, so a value counts as default only when it is that exact
    // object.
    private static boolean hasInitialValue(Variable v, JPNode node) {
        if ((node.getNodeType() == ABLNodeType.DEFINE) &&
                (node.asIStatement().getNodeType2() == ABLNodeType.PARAMETER)) {
            if (v.getInitialValue() == null) {
                return false;
            }
            
            // CHARACTER uses equals, so any string other than the empty string counts as an
            // initial value.
            if (v.getDataType() == DataType.CHARACTER) {
                return !"".equals(v.getInitialValue());
            }
            
            if (v.getDataType() == DataType.LOGICAL) {
                return v.getInitialValue() != Boolean.FALSE;
            }
            
            if ((v.getDataType() == DataType.INTEGER) || (v.getDataType() == DataType.DECIMAL) ||
                    (v.getDataType() == DataType.INT64)) {
                return v.getInitialValue() != Variable.CONSTANT_ZERO;
            }
            
            if ((v.getDataType() == DataType.DATE) || (v.getDataType() == DataType.DATETIME) ||
                    (v.getDataType() == DataType.DATETIME_TZ)) {
                return v.getInitialValue() != Variable.CONSTANT_NULL;
            }
            
            // Data types not listed above never count as having an initial value.
            return false;
        }
        
        return false;
    }
    
	
	// Searches the interface's own methods first, then recurses into each parent interface
	// resolved through the session. An interface the session cannot resolve yields null and
	// therefore false.
	private boolean matchesInterfaceMethod(Routine r, ITypeInfo i, ParseUnit pu) {
		if (i == null) {
			return false;
		}

		// Compare interface's methods to parameters
		for (IMethodElement me : i.getMethods()) {
			if (matchesMethod(r, me)) {
				return true;
			}
		}
		
		// Check implemented interfaces
		for (String implIntf : i.getInterfaces()) {
			if (matchesInterfaceMethod(r, pu.getSession().getTypeInfo(implIntf), pu)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	// Matches on a case-insensitive name, an equal parameter count, and then each position's type.
	// Class types are compared by class name ignoring case; other types by DataType identity.
	// Example: interface method Run(INTEGER, CHARACTER) matches routine run(a AS INTEGER, b AS
	// CHARACTER), but not run(a AS INTEGER), which fails on count.
	private static boolean matchesMethod(Routine r, IMethodElement me) {
		if (!me.getName().equalsIgnoreCase(r.getName())) {
			return false;
		}
		if (me.getParameters().length != r.getParameters().size()) {
			return false;
		}
		
		// idx walks the routine's parameter list in step with the array. The earlier length check
		// keeps get(idx) within bounds.
		int idx = 0;
		for (IParameter p : me.getParameters()) {
			Symbol v = r.getParameters().get(idx).getSymbol();
			// A parameter that is not a variable, such as a buffer or table parameter, makes the
			// whole signature a non-match.
			if (!(v instanceof Variable)) {
				return false;
			}
			
			Variable varInParam = (Variable)v;
			if (p.isClassDataType()) {
				if (!p.getDataType().getClassName().equalsIgnoreCase(varInParam.getDataType().getClassName())) {
					return false;
				}
			} else {
				if (p.getDataType() != varInParam.getDataType()) {
					return false;
				}
			}
			
			idx++;
		}
		
		return true;
	}
	
	@Override
	public String getNoSonarKeyword() {
		// UnusedVariable returns the same keyword, and execute also checks for it as a proparse
		// directive on parameter items.
		return "varusage";
	}
	
	
	@Override
	public void execute(InputFile inputFile, Object compilationUnit) {
		ParseUnit pu = (ParseUnit)compilationUnit;

		// Unlike UnusedVariable, an abstract class is skipped here entirely, nested routines
		// included.
		if ((pu.getRootScope().isClass() && pu.getRootScope().isAbstractClass()) || pu.getRootScope().isInterface()) {
			return;
		}

		Collection<Routine> allRoutines = pu.getRootScope().getRoutines();
		
		for (Routine r : allRoutines) {
			// The main procedure takes its own path. A parameter is reported only
			// when it comes from a DEFINE PARAMETER statement. The forward, override and
			// event-handler checks below never apply to it.
			if (r.getProgressType() == ABLNodeType.PROGRAM_ROOT.getType()) {
				// Check parameters of the procedure
				for (Parameter p : r.getParameters()) {
					if (p.getSymbol() instanceof Variable) {
						Variable v = (Variable)p.getSymbol();
						if ((v.getScope() != null) && (v.getScope().getRootBlock() != null) &&
								(v.getScope().getRootBlock().getNode().getNodeType() == ABLNodeType.CATCH)) {
							// Skip exception parameters
							continue;
						}
						
						// The main procedure uses the enclosing statement of the define node.
						// Later routines instead pass the define node itself and call
						// getStatement() only for hasInitialValue.
						JPNode node = v.getDefineNode().getStatement();
						
						if ((node.getNodeType() == ABLNodeType.DEFINE) &&
								(node.asIStatement().getNodeType2() == ABLNodeType.PARAMETER)) {
							if ((v.getNumReads() == 0) && (v.getNumWrites() == 0)) {
								// The two branches send the same report. The property only decides
								// whether hasInitialValue may suppress it.
								if (this.skipOutputParamWithInitialValue) {
									if (!hasInitialValue(v, node)) {
										reportIssue(inputFile, node.getIdNode().firstNaturalChild(),
												MessageFormat.format("Unused parameter {0}", v.getName()), true);
									}
								} else {
									reportIssue(inputFile, node.getIdNode().firstNaturalChild(),
											MessageFormat.format("Unused parameter {0}", v.getName()), true);
								}
							}
						}
					}
				}
				
				// Ends this routine's handling so the main procedure never reaches the forward,
				// override or event-handler checks below.
				continue;
			}
			
			// Do not report anything if 'forward' or 'extern' defines the routine.
			// Rule is obviously not applicable for this kind of routine
			boolean skipRule = false;
			for (JPNode n : r.getDefineNode().getDirectChildren()) {
				if (n.getNodeType() == ABLNodeType.IN ||
						n.getNodeType() == ABLNodeType.SUPER ||
						n.getNodeType() == ABLNodeType.EXTERNAL ||
						n.getNodeType() == ABLNodeType.FORWARDS) {
					skipRule = true;
					break;
				}
			}
			if (skipRule) {
				continue;
			}
			
			// Check if method override
			boolean methodOverride = false;
			// Only methods are tested for overriding. The OVERRIDE keyword alone settles it.
			// Otherwise only the interface list of this unit's own type info is searched,
			// recursively through parent interfaces.
			if (r.getProgressType() == ABLNodeType.METHOD.getType()) {
				if (!r.getDefineNode().getStatement().query(ABLNodeType.OVERRIDE).isEmpty()) {
					methodOverride = true;
				} else {
					if (pu.getTypeInfo() != null) {
						for (String intf : pu.getTypeInfo().getInterfaces()) {
							if (matchesInterfaceMethod(r, pu.getSession().getTypeInfo(intf), pu)) {
								methodOverride = true;
								break;
							}
						}
					}
				}
			}
			
			// Parameters of overriding methods, interface implementations and event handlers
			// (object and EventArgs parameters) cannot be reported
			boolean senderIsObject = false;
			boolean hasEventArgs = false;
			// The event-handler shape needs exactly two parameters, both class-typed, with the
			// second class name ending in EventArgs. Example: (sender AS SomeClass, e AS
			// ClickEventArgs) is skipped; (sender AS SomeClass, n AS INTEGER) is not.
			if (r.getParameters().size() == 2) {
				Symbol s = r.getParameters().get(0).getSymbol();
				if (s instanceof Variable) {
					senderIsObject = ((Variable)s).getDataType().getPrimitive() == PrimitiveDataType.CLASS;
				}
				s = r.getParameters().get(1).getSymbol();
				if (s instanceof Variable) {
					hasEventArgs = ((Variable)s).getDataType().getPrimitive() == PrimitiveDataType.CLASS && 
							           ((Variable)s).getDataType().getClassName().endsWith("EventArgs");
				}
			}
			
			// Either condition skips every parameter of the routine, not just the two event
			// parameters.
			if (methodOverride || (senderIsObject && hasEventArgs)) {
				continue;
			}
			
			for (Parameter p : r.getParameters()) {
				if (p.getSymbol() instanceof Variable) {
					Variable v = (Variable)p.getSymbol();

					if ((v.getNumReads() == 0) && (v.getNumWrites() == 0)) {
						if ((v.getScope() != null) && (v.getScope().getRootBlock() != null) &&
								(v.getScope().getRootBlock().getNode().getNodeType() == ABLNodeType.CATCH)) {
							// Skip exception parameters
							continue;
						}

						// Parameters that reach here have no reads and no writes and are not
						// catch-block parameters.
						JPNode node = v.getDefineNode();
						
						if (this.skipOutputParamWithInitialValue) {
							if (hasInitialValue(v, node.getStatement())) {
								continue;
							}
						}

						// Look for the enclosing parameter item
						JPNode callNode = node;
						// Climbs parents until a PARAMETER_ITEM is found, or ends with null after
						// passing the root.
						while (callNode != null) {
							if (callNode.getNodeType() == ABLNodeType.PARAMETER_ITEM) {
								break;
							}
							callNode = callNode.getParent();
						}

						// Skip parameters annotated with the rule's proparse directive
						if (callNode != null) {
							// The directive is read from the item's first child. When no enclosing
							// item exists, no directive can suppress the report.
							if (callNode.getFirstChild().hasProparseDirective(getNoSonarKeyword())) {
								continue;
							}
						}
						
						reportIssue(inputFile, node.getIdNode().firstNaturalChild(),
								MessageFormat.format("Unused parameter {0}", v.getName()), true);
					}
				}
			}
		}
	}
}
