/*
 * Flags memory allocated into a variable, either by COPY-LOB ... TO a MEMPTR variable or by any
 * SET-SIZE use that is not an assignment of 0, when no matching SET-SIZE(variable) = 0 can be
 * reached in the routine's execution graph. Both passes narrow the candidate the same way: the
 * variable must fail DynamicObjectLeak.isOutputParameter and DynamicObjectLeak.returnsVariable,
 * share its root block with the allocating statement, and belong to a routine. The release test is
 * the buildFilter predicate, passed to DynamicObjectLeak.isMatchReachable together with the
 * allocating node.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.PrimitiveDataType;

import java.util.function.Predicate;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.ConstantNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.treeparser.Block;
import org.quavirex.treeparser.ExecutionGraph;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    name = "MEMPTR memory leak",
    priority = Priority.BLOCKER,
    tags = {"rssw", "leak"}
)
@SqaleConstantRemediation("15min")
public class MemptrLeak extends AbstractCommercialRule {

  // A node matches when it sits directly under a LEFT_PART, has exactly three children, has a
  // PARAMETER_ITEM whose FIELD_REF child resolves to this Variable instance, and passes
  // isZeroAssignment. and() stops at the first false, so p3 only dereferences the PARAMETER_ITEM
  // after p2 found it, and p4 only reads the FIELD_REF after p3 found it; reordering them would
  // feed null into findDirectChild or getSymbol.
  private Predicate<JPNode> buildFilter(final Variable variable) {
    Predicate<JPNode> p1 = node -> {
      if (node.getParent() != null && node.getParent().getNodeType() == ABLNodeType.LEFT_PART) {
        return true;
      } else {
        return false;
      }
    };
    Predicate<JPNode> p2 = node -> {
      if (node.getNumberOfChildren() == 3 && node.findDirectChild(ABLNodeType.PARAMETER_ITEM) != null) {
        return true;
      } else {
        return false;
      }
    };
    Predicate<JPNode> p3 = node -> {
      if (node.findDirectChild(ABLNodeType.PARAMETER_ITEM).findDirectChild(ABLNodeType.FIELD_REF) != null) {
        return true;
      } else {
        return false;
      }
    };
    Predicate<JPNode> p4 = node -> {
      if ((variable == node.findDirectChild(ABLNodeType.PARAMETER_ITEM).findDirectChild(ABLNodeType.FIELD_REF).getSymbol())) {
        return true;
      }
      else {
        return false;
      }
    };
    Predicate<JPNode> p5 = this::isZeroAssignment;
    return p1.and(p2).and(p3).and(p4).and(p5);
  }

  // True only when the node is an assignment target whose right side is the literal 0. The text is
  // compared as written, so SET-SIZE(m) = 0 matches while SET-SIZE(m) = 00 does not.
  private boolean isZeroAssignment(JPNode node) {
    if (node.getParent() != null && node.getParent().getNodeType() == ABLNodeType.LEFT_PART) {
      JPNode sibling = node.getParent().getNextSibling();
      if (sibling instanceof ConstantNode
          && sibling.getNumberOfChildren() == 1 
          && sibling.getFirstChild().getNodeType() == ABLNodeType.NUMBER) {
        return "0".equalsIgnoreCase(sibling.getFirstChild().getText());
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public String getNoSonarKeyword() {
    return "memptr_leak";
  }

  @Override
  public void execute(InputFile file, Object obj) {
    ParseUnit pu = (ParseUnit) obj;
    // COPY-LOB ... TO [OBJECT] memptr variable
    for (JPNode copy : pu.getTopNode().queryStateHead(ABLNodeType.COPYLOB)) {
      final JPNode toPart = copy.findDirectChild(ABLNodeType.TO);
      JPNode next = toPart.getNextSibling();
      // FILE targets are left out, and the optional OBJECT keyword is stepped over to reach the
      // variable reference.
      if (next != null && next.getNodeType() != ABLNodeType.FILE) {
        if (next.getNodeType() == ABLNodeType.OBJECT) {
          next  = next.getNextSibling();
        }
        Symbol symbol;
        if (next != null && next.getNodeType() == ABLNodeType.FIELD_REF && ((symbol = next.getSymbol()) instanceof Variable)) {
          final Variable ref = (Variable) symbol;
          if (!DynamicObjectLeak.isOutputParameter(ref) && ref.getDataType().getPrimitive() == PrimitiveDataType.MEMPTR) {
            final Block localBlock = DynamicObjectLeak.findRootBlock(copy.asIStatement().getEnclosingBlock());
            final Block variableBlock = ref.getScope().getRootBlock();
            // A null root block, or a variable owned by a different root block, ends the check for
            // this statement.
            if (localBlock != null && localBlock == variableBlock && !DynamicObjectLeak.returnsVariable(variableBlock, ref)) {
              if (ref.getScope().getRoutine() != null) {
                
                  final ExecutionGraph graph = ref.getScope().getRoutine().getExecutionGraph();
                  // The search starts at the COPY-LOB node, and an issue is raised only when
                  // nothing matching buildFilter(ref) is reachable from it.
                  if (!DynamicObjectLeak.isMatchReachable(graph, copy, this.buildFilter(ref))) {
                    reportIssue(file, copy, "Memory allocated in COPY-LOB is never released in this code block", true);
                  }
              }
            }
          }
        }
      }
    }
    
    // SET-SIZE(...) = ...
    for (JPNode func : pu.getTopNode().query(ABLNodeType.SETSIZE)) {
      Symbol symbol;
      // SET-SIZE(m) = 0 is itself the release, so it is skipped; every other SET-SIZE node counts
      // as an allocation.
      if (!this.isZeroAssignment(func)) {
        JPNode para = func.findDirectChild(ABLNodeType.PARAMETER_ITEM);
        if (para != null && (para.getFirstChild() instanceof FieldRefNode) && (para.getFirstChild().getSymbol() instanceof Variable)) {
          symbol = para.getFirstChild().getSymbol();
          final Variable ref = (Variable) symbol;
          if (!DynamicObjectLeak.isOutputParameter(ref)) {
            // The SET-SIZE node sits inside an expression, so getStatement() reaches its statement
            // before the enclosing block is asked for.
            final Block localBlock = DynamicObjectLeak.findRootBlock(func.getStatement().asIStatement().getEnclosingBlock());
            final Block variableBlock = ref.getScope().getRootBlock();
            if (localBlock != null && localBlock == variableBlock && !DynamicObjectLeak.returnsVariable(variableBlock, ref)) {
              if (ref.getScope().getRoutine() != null) {
                  final ExecutionGraph graph = ref.getScope().getRoutine().getExecutionGraph();
                  if (!DynamicObjectLeak.isMatchReachable(graph, func, this.buildFilter(ref))) {
                    reportIssue(file, func, "Memory allocated in SET-SIZE is never released in this code block", true);
                  }
              }
            }
          }
        }
      }
    }    
  }
}
