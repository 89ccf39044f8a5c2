/*
 * Reports routine calls found in the WHERE clause of record searches, collecting all findings for
 * one WHERE as locations on a single issue. execute visits each WHERE whose parent is a
 * RECORD_SEARCH and passes each top-level expression to checkWhereExpression. That method unwraps
 * single-argument wrappers, recurses through two-argument operators (testing OR nodes with
 * checkOrCondition first) and sends leaves to reportMethodCall, checkPropertyGetter or
 * checkFunctionOnBuffer, which hands IF to checkIfCondition. Each helper adds a location to the
 * shared issue and returns true when it did. safeRoutineSet must be filled by initialize before
 * execute runs.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.AttributeReferenceNode;
import org.quavirex.core.nodetypes.BuiltinFunctionNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.nodetypes.IExpression;
import org.quavirex.core.nodetypes.LocalMethodCallNode;
import org.quavirex.core.nodetypes.MethodCallNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.nodetypes.SingleArgumentExpression;
import org.quavirex.core.nodetypes.TwoArgumentsExpression;
import org.quavirex.core.nodetypes.UserFunctionCallNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.FieldBuffer;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Specific rule to report build function, method, property getter calls in WHERE clause.
 */
@Rule(
	priority = Priority.CRITICAL,
	name = "Don't use function or method calls in WHERE clause",
	tags = { "rssw", "bug" }
)
@SqaleConstantRemediation("1h")
@ExcludeFromProfile
public class NoRoutineInWhere extends AbstractCommercialRule {
	/**
	 * List of methods / routines that are safe to use in WHERE expression
	 */
	@RuleProperty(
		description = "Safe methods / functions / properties",
		defaultValue = ""
	)
	public String safeRoutines = "";
	// Holds the trimmed, lower-cased names parsed from safeRoutines; reportMethodCall and
	// checkPropertyGetter lower-case the candidate name before lookup, so matching ignores case.
	private Set<String> safeRoutineSet = new HashSet<String>();
	
	// When true, any builtin other than IF, ROWID and RECID that takes a field of the searched
	// buffer as a direct parameter is reported; when false only DYNAMIC-FUNCTION gets that check.
	@RuleProperty(
		description = "Report builtin function calls",
		defaultValue = "false"
	)
	public boolean reportBuiltinFunctionCalls = false;
	
	// When false, execute skips WHERE clauses whose record's store type is not ITable.DB_TABLE.
	@RuleProperty(
		description = "Report issues against temp-tables",
		defaultValue = "false"
	)
	public boolean reportTT = false;
		
	@Override
	public void initialize() {
		super.initialize();
		// Example: safeRoutines " GetId, ,IsValid" splits into " GetId", " " and "IsValid";
		// trimming turns the middle item into an empty string, which is dropped, leaving {"getid",
		// "isvalid"}.
		Iterable<String> items = Splitter
				.on(',')
				.omitEmptyStrings()
				.trimResults()
				.split(safeRoutines);
		for (String item : items) {
			safeRoutineSet.add(item.toLowerCase());
		}
	}

	// Returns true when this subtree added at least one location; any node kind not matched below
	// contributes nothing and returns false.
	private boolean checkWhereExpression(InputFile file, NewIssue issue, IExpression expr, TableBuffer buffer) {
		boolean result = false;
		IExpression exprToTest = expr;
		
		while (exprToTest instanceof SingleArgumentExpression) {
			// Skip single-argument wrappers
			SingleArgumentExpression singExpr = (SingleArgumentExpression) exprToTest;
			exprToTest = singExpr.getExpression();
		}
		
		if (exprToTest instanceof TwoArgumentsExpression) {
			TwoArgumentsExpression twoArgExpr = (TwoArgumentsExpression) exprToTest;
			// An OR is first tested as a whole; when checkOrCondition reports, its operands are
			// not searched again, so that OR yields a single location.
			boolean error = twoArgExpr.getNodeType() == ABLNodeType.OR && checkOrCondition(file, issue, twoArgExpr);
			// The else branch joins operands with the non-short-circuit |, so the right side is
			// still searched and reported after the left side reported; with || those right-side
			// locations would be lost.
			if (error) {
				result = true;
			} else {
				// need to test left and right
				result = checkWhereExpression(file, issue, twoArgExpr.getLeftExpression(), buffer)
						| checkWhereExpression(file, issue, twoArgExpr.getRightExpression(), buffer);
			}
		} else if (exprToTest instanceof LocalMethodCallNode || exprToTest instanceof MethodCallNode || exprToTest instanceof UserFunctionCallNode) {
			result = reportMethodCall(file, issue, exprToTest.asJPNode());
		} else if (exprToTest instanceof FieldRefNode || exprToTest instanceof AttributeReferenceNode) {
			result = checkPropertyGetter(file, issue, exprToTest.asJPNode());
		} else if (exprToTest instanceof BuiltinFunctionNode) {
			result = checkFunctionOnBuffer(file, issue, exprToTest.asJPNode(), buffer);
		}
		
		return result;
	}
	
	// Looks for a field of store type 1105 in the left operand whose symbol (compared by identity)
	// reappears in the right operand under a routine call; the first such match reports the whole
	// OR node and returns at once.
	private boolean checkOrCondition(InputFile file, NewIssue issue, TwoArgumentsExpression twoArgExpr) {
		boolean result = false;
		
		IExpression left = twoArgExpr.getLeftExpression();
		IExpression right = twoArgExpr.getRightExpression();
		
		List<JPNode> fieldList = left.asJPNode().query(ABLNodeType.FIELD_REF);
		for (JPNode node : fieldList) {
			final FieldRefNode leftField = (FieldRefNode) node;
			if (leftField.getStoreType() == 1105) {
				// Game over. Let's see if we have a ABLNodeType.FIELD_REF node with same symbol
				List<JPNode> rightList = right.asJPNode().query2(child -> child.getSymbol() == leftField.getSymbol());
				for (JPNode rightNode : rightList) {
					// containsRoutineCall climbs from the matching node up to, but not including,
					// the right operand's root.
					if (containsRoutineCall(rightNode, right.asJPNode())) {
						return this.reportRuntimeFailure(file, issue, twoArgExpr, "call to OR condition that could fail at runtime");
					}
				}
			}
		}
		return result;
	}
	
	// Walks upward from node through its ancestors, so only calls that enclose node count; calls
	// elsewhere in the operand are ignored. Example: for TRIM(x.f) the BUILTIN_FUNCTION parent has
	// TRIM as first child, which is exempt, so the climb continues; under any builtin keyword
	// outside the set it returns true. If stopNode is not an ancestor the walk runs to the root.
	private static boolean containsRoutineCall(JPNode node, JPNode stopNode) {
		/**
		 * Builtin functions that are not considered as routine calls
		 */
		final EnumSet<ABLNodeType> nonRoutineFunctions = EnumSet.of(
				ABLNodeType.CANDO, 
				ABLNodeType.STRING, 
				ABLNodeType.LOOKUP, 
				ABLNodeType.TRIM, 
				ABLNodeType.INDEX, 
				ABLNodeType.SUBSTITUTE);
		
		JPNode runNode = node;
		
		// The start node itself is tested too; stopNode is never tested, and a null parent ends
		// the walk.
		while (runNode != null && runNode != stopNode) {
			// The builtin's keyword is its first child; the six listed keywords are treated as
			// plain functions.
			if (runNode.getNodeType() == ABLNodeType.BUILTIN_FUNCTION) {
				JPNode firstChild = runNode.getFirstChild();
				if (!nonRoutineFunctions.contains(firstChild.getNodeType())) {
					return true;
				}
			}
			// Named member references, member array references, method references and local method
			// references each count as a routine call.
			if (runNode.getNodeType() == ABLNodeType.NAMED_MEMBER) {
				return true;
			}
			if (runNode.getNodeType() == ABLNodeType.NAMED_MEMBER_ARRAY) {
				return true;
			}
			if (runNode.getNodeType() == ABLNodeType.METHOD_REF) {
				return true;
			}
			if (runNode.getNodeType() == ABLNodeType.LOCAL_METHOD_REF) {
				return true;
			}
			runNode = runNode.getParent();
		}
		return false;
	}
	
	/**
	 * Report
	 * @param file input file
	 * @param issue new issue
	 * @param treatedNode to report
	 * @param message message
	 * @return true is issue was reported
	 */
	private boolean reportRuntimeFailure(InputFile file, NewIssue issue, JPNode treatedNode, String message) {
		// Adds nothing and returns false when no input file is resolved for the node. Sonar line
		// offsets are zero-based, so the start column is decremented while the end column is
		// passed unchanged as the exclusive end.
		InputFile inputFile = this.getInputFile(file, treatedNode);
		if (inputFile != null) {
			NewIssueLocation loc = issue.newLocation().on(inputFile);
            loc.at(inputFile.newRange(treatedNode.getLine(), treatedNode.getColumn() - 1, treatedNode.getEndLine(), treatedNode.getEndColumn()));
            loc.message(message);
            issue.addLocation(loc);
            return true;
		}
		return false;
	}
	
	/**
	 * Detect IF inside WHERE clause. If we find something suspicious, report it.
	 * @param file input file
	 * @param issue issue being handled
	 * @param treatedNode node to report
	 * @return true if issue was reported
	 */
	private boolean checkIfCondition(InputFile file, NewIssue issue, JPNode treatedNode) {
		boolean result = false;
		JPNode ifNode = treatedNode.getFirstChild();
		List<IExpression> operands = ifNode.queryExpressions();
		// The IF builtin's expressions must be exactly condition, THEN and ELSE; any other count
		// skips the check.
		if (operands.size() != 3) {
			return result;
		}
		IExpression conditionExpr = operands.get(0);
		IExpression thenExpr = operands.get(1);
		IExpression elseExpr = operands.get(2);
		
		// First pass: a store-type 1105 field in the condition is reported on the IF node when its
		// symbol appears under a routine call in THEN or in ELSE; the first hit returns.
		List<JPNode> fieldList = conditionExpr.asJPNode().query(ABLNodeType.FIELD_REF);
		for (JPNode node : fieldList) {
			final FieldRefNode leftField = (FieldRefNode) node;
			if (leftField.getStoreType() == 1105) {
				// Game over. Let's see if we have a ABLNodeType.FIELD_REF node with same symbol
				List<JPNode> thenList = thenExpr.asJPNode().query2(child -> child.getSymbol() == leftField.getSymbol());
				for (JPNode thenNode : thenList) {
					if (containsRoutineCall(thenNode, thenExpr.asJPNode())) {
						return this.reportRuntimeFailure(file, issue, ifNode, "call to IF condition that could fail at runtime");
					}
				}
				List<JPNode> elseList = elseExpr.asJPNode().query2(child -> child.getSymbol() == leftField.getSymbol());
				for (JPNode elseNode : elseList) {
					if (containsRoutineCall(elseNode, elseExpr.asJPNode())) {
						return this.reportRuntimeFailure(file, issue, ifNode, "call to IF condition that could fail at runtime");
					}
				}
			}
		}
		
		// Second pass pairs store-type 1105 fields in THEN with their uses in ELSE; fields in ELSE
		// are never a source.
		fieldList = thenExpr.asJPNode().query(ABLNodeType.FIELD_REF);
		for (JPNode node : fieldList) {
			final FieldRefNode leftField = (FieldRefNode) node;
			if (leftField.getStoreType() == 1105) {
				// Game over. Let's see if we have a ABLNodeType.FIELD_REF node with same symbol
				List<JPNode> elseList = elseExpr.asJPNode().query2(child -> child.getSymbol() == leftField.getSymbol());
				for (JPNode elseNode : elseList) {
					if (containsRoutineCall(elseNode, elseExpr.asJPNode())) {
						return this.reportRuntimeFailure(file, issue, ifNode, "call to IF condition that could fail at runtime");
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Check BUILTIN function.
	 * If function is applied on a field of buffer used in WHERE condition, it might not use an index.
	 * @return true if issue was reported
	 */
	private boolean checkFunctionOnBuffer(InputFile file, NewIssue issue, JPNode treatedNode, TableBuffer buffer) {
		boolean result = false;
		JPNode funcNode = treatedNode.getFirstChild();
		// IF is delegated whatever reportBuiltinFunctionCalls says.
		if (funcNode.getNodeType() == ABLNodeType.IF) {
			return this.checkIfCondition(file, issue, treatedNode);
		} else if (funcNode.getNodeType() == ABLNodeType.DYNAMICFUNCTION || this.reportBuiltinFunctionCalls) {
			if (funcNode.getNodeType() == ABLNodeType.ROWID || funcNode.getNodeType() == ABLNodeType.RECID) {
				// Generally safe expression
				return result;
			}
			boolean usesBuffer = false;
			
			// Only direct PARAMETER_ITEM children whose first child is a FIELD_REF bound to a
			// FieldBuffer of the searched buffer count. Example: with buffer Customer, a parameter
			// Customer.Name sets usesBuffer, while a field of another buffer, or one nested inside
			// a larger parameter expression, does not.
			List<JPNode> paramList = funcNode.getDirectChildren(ABLNodeType.PARAMETER_ITEM);
			for (JPNode param : paramList) {
				if (param.getFirstChild().getNodeType() == ABLNodeType.FIELD_REF && 
					((FieldRefNode) param.getFirstChild()).getSymbol() instanceof FieldBuffer) {
					FieldBuffer fieldBuffer = (FieldBuffer) ((FieldRefNode) param.getFirstChild()).getSymbol();
					if (buffer.equals(fieldBuffer.getBuffer())) {
						usesBuffer = true;
					}
				}
			}
			
			if (usesBuffer) {
				// Best guess, is the function an applied on one of the field used in WHERE ?
				InputFile inputFile = this.getInputFile(file, funcNode);
				if (inputFile != null) {
					NewIssueLocation loc = issue.newLocation().on(inputFile);
		            loc.at(inputFile.newRange(funcNode.getLine(), funcNode.getColumn() - 1, funcNode.getEndLine(), funcNode.getEndColumn()));
		            // The message uses the function keyword's full text, and the location covers
		            // the keyword node.
		            loc.message("call to " + funcNode.getNodeType().getFullText() + " function (potential performance problem)");
		            issue.addLocation(loc);
		            result = true;
				}
			}
		}
		
		return result;
	}

	// The name comes from the node type: method name for METHOD_REF and LOCAL_METHOD_REF, node
	// text for USER_FUNC; any other type leaves it empty.
	private boolean reportMethodCall(InputFile file, NewIssue issue, JPNode treatedNode) {
		boolean result = false;
		String rtnName = "";
		
		if (treatedNode.getNodeType() == ABLNodeType.METHOD_REF) {
			rtnName = ((MethodCallNode) treatedNode).getMethodName();
		} else if (treatedNode.getNodeType() == ABLNodeType.LOCAL_METHOD_REF) {
			rtnName = ((LocalMethodCallNode) treatedNode).getMethodName();
		} else if (treatedNode.getNodeType() == ABLNodeType.USER_FUNC) {
			rtnName = treatedNode.getText();
		}
		
		// Is the method safe to user in WHERE 
		if (this.safeRoutineSet.contains(rtnName.toLowerCase())) {
			return false;
		}
		
		JPNode reportNode = treatedNode;
		if (treatedNode.getNodeType() == ABLNodeType.METHOD_REF) {
			// For METHOD_REF the location is narrowed to the third direct child instead of the
			// whole call, so such nodes need at least three direct children.
			reportNode = treatedNode.getDirectChildren().get(2);
		}
		
		InputFile inputFile = this.getInputFile(file, reportNode);
		if (inputFile != null) {
			NewIssueLocation loc = issue.newLocation().on(inputFile);
            loc.at(inputFile.newRange(reportNode.getLine(), reportNode.getColumn() - 1, reportNode.getEndLine(), reportNode.getEndColumn()));
            loc.message("Call to " + rtnName);
            issue.addLocation(loc);
            result = true;
		}
		return result;
	}
	
	// Only Variable symbols of type PROPERTY with a define node qualify; a safe-listed name
	// returns false before the getter is examined.
	private boolean checkPropertyGetter(InputFile file, NewIssue issue, JPNode treatedNode) {
		boolean result = false;
		
		if (!(treatedNode.getSymbol() instanceof Variable)) {
			return result;
		}
		Variable var = (Variable) treatedNode.getSymbol();
		
		if (var.getType() == Variable.Type.PROPERTY && var.getDefineNode() != null) {
			// Are we sure property is not safe ?
			if (this.safeRoutineSet.contains(var.getName().toLowerCase())) {
				return result;
			}
			
			// Let's check if property getter is defined 
			JPNode iStatement = var.getDefineNode().getStatement();
			// The search is limited to the defining statement, and only the first PROPERTY_GETTER
			// is checked; a getter without a CODE_BLOCK, that is without a body, is not reported.
			List<JPNode> method = iStatement.queryCurrentStatement(ABLNodeType.PROPERTY_GETTER);
			if (!method.isEmpty() && !method.get(0).query(ABLNodeType.CODE_BLOCK).isEmpty()) {
				JPNode reportNode = treatedNode;
				// FIELD_REF is narrowed to its first natural child and ATTRIBUTE_REF to its third
				// direct child, which must exist.
				if (treatedNode.getNodeType() == ABLNodeType.FIELD_REF) {
					reportNode = treatedNode.firstNaturalChild();
				} else if (treatedNode.getNodeType() == ABLNodeType.ATTRIBUTE_REF) {
					reportNode = treatedNode.getDirectChildren().get(2);
				}
				
				InputFile inputFile = this.getInputFile(file, reportNode);
				if (inputFile != null) {
					NewIssueLocation loc = issue.newLocation().on(inputFile);
		            loc.at(inputFile.newRange(reportNode.getLine(), reportNode.getColumn() - 1, reportNode.getEndLine(), reportNode.getEndColumn()));
		            loc.message("property " + var.getName() + " with a getter implementation");
		            issue.addLocation(loc);
		            result = true;
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected boolean reportOnlyOnceInIncludeFile() {
		return false;
	}
	
	@Override
	public String getNoSonarKeyword() {
		return "noroutineinwhere";
	}

	@Override
	public void execute(InputFile file, Object rootNode) {
		ParseUnit parseUnit = (ParseUnit) rootNode;
		JPNode topNode = parseUnit.getTopNode();
		
		// WHERE nodes whose parent is not a RECORD_SEARCH are skipped.
		for (JPNode where : topNode.query(ABLNodeType.WHERE)) {
			JPNode recordSearch = where.getParent();
			if (recordSearch.getNodeType() != ABLNodeType.RECORD_SEARCH) {
				continue;
			}
			RecordNameNode recordName = (RecordNameNode) recordSearch.findDirectChild(ABLNodeType.RECORD_NAME);
			// Unless reportTT is set, only records of database tables are checked.
			if (!this.reportTT && recordName.getStoreType() != ITable.DB_TABLE) {
				continue;
			}
			TableBuffer tbBuffer = recordName.getTableBuffer();
			
			// One issue per WHERE is created, anchored on the WHERE node; when createIssue returns
			// null the clause is skipped.
			NewIssue issue = createIssue(file, where, "WHERE clause contains reference to ...", true);
			if(issue == null) {
				continue;
			}
			
			// Each top-level expression that added a location counts once; the issue is saved only
			// when count is positive, so a clause without findings is never saved.
			int count = 0;
			
			for (IExpression expr : where.queryExpressions()) {
				count += this.checkWhereExpression(file, issue, expr, tbBuffer) ? 1 : 0;
			}
			
			if (count > 0) {
				issue.save();
			}
		}
	}
}
