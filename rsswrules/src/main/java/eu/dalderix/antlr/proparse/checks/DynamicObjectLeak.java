package eu.dalderix.antlr.proparse.checks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.treeparser.Block;
import org.quavirex.treeparser.ExecutionGraph;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Modifier;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name = "Dynamic object leak",
        priority = Priority.BLOCKER,
        tags = {"rssw", "leak"})
@SqaleConstantRemediation("15min")
public class DynamicObjectLeak extends AbstractCommercialRule {

    /**
     * Check if something that fulfill <tt>predicate</tt> can be reached starting from <tt>node</tt>.
     * @param graph execution graph.
     * @param node starting point to look for answer.
     * @param predicate condition to match to answer "yes" to method name.
     * @return true if predicate can be match following the execution graph.
     */
    static boolean isMatchReachable(ExecutionGraph graph, final JPNode node, final Predicate<JPNode> predicate) {
        // Walks the graph depth-first from the successors of vertex 0, ignoring every vertex until
        // the statement that holds node is reached. The predicate is tested only on vertices
        // visited after that one, never on the statement itself, and the walk from there may visit
        // again what it passed before, such as the start of a loop. Returns false if the statement
        // is never visited.
        boolean foundpredicate = false;
        boolean skipping = true;
        final JPNode statement = node.getStatement();
        Deque<Integer> q = new ArrayDeque<>();
        Set<Integer> s = new HashSet<>();

        // Vertex 0 is not tested itself; the walk starts from its successors.
        q.addAll(graph.getEdges().get(0));
        while (!q.isEmpty()) {
          int next = q.removeFirst();
          // The visited set stops loops in the graph from being walked forever.
          if (!s.contains(next)) {
            s.add(next);
            JPNode jpnode = graph.getVertices().get(next);
            if (!skipping) {
              if (!jpnode.query2(predicate).isEmpty()) {
                foundpredicate = true;
                break;
              }
            } else if (jpnode == statement) {
              skipping = false;
              s.clear();
              s.add(next);
            }

            List<Integer> edges = graph.getEdges().get(next);
            // Successors are pushed to the front in reverse, so the first edge is explored first
            // and the order stays depth-first.
            for (int ix = edges.size() - 1; ix >= 0; ix--)
              q.addFirst(edges.get(ix));
          }
        }
        return foundpredicate;      
    }
    
    /**
     * Check is the variable is defined as an output parameter.
     * @param var variable to check.
     * @return true if defined as output or input-output parameter.
     */
    static boolean isOutputParameter(Variable var) {
      // An OUTPUT or INPUT-OUTPUT parameter hands the object back to the caller, so it is not
      // reported as a leak.
      if (var.getType() == Variable.Type.PARAMETER && 
          (var.getModifiers().contains(Modifier.OUTPUT) || var.getModifiers().contains(Modifier.INPUT_OUTPUT)))
        return true;
      return false;
    }
    
    /**
     * Find root block for a given block. The returned root block is the
     * first root block found in <tt>block</tt> or its parents.
     * 
     * @param block block to get root.
     * @return root block, null if none is found.
     */
    static Block findRootBlock(Block block) {
      // Climbs the parent chain until a block is the root block of its own symbol scope; returns
      // null when the chain runs out.
      Block b = block;
      while (b != null) {
        if (b.getSymbolScope().getRootBlock() == b) {
          return b;
        } else {
          b = b.getParentBlock();
        }
      }
      return null;
    }

    /**
     * Look in the root block to see if the RETURN statement returns the variable.
     * If the return statement returns the variable, the "leak" is really not an issue,
     * as the object is escaping the code block on purpose.
     * @param root Root block to get return statement from.
     * @param var Variable to check if return statement returns it.
     * @return True if one of the return statements is returning the variable.
     */
    static boolean returnsVariable(Block root, Variable var) {
      // Every RETURN statement under the root node counts, and the variable may appear anywhere
      // inside it.
      List<JPNode> returns = root.getNode().queryStateHead(ABLNodeType.RETURN);
      for (JPNode ret : returns) {
        if (!ret.query2(r -> {
          if (r.getSymbol() == var)
            return true;
          return false;
        }).isEmpty())
          return true;
      }
      return false;
    }
    
    @Override
    public String getNoSonarKeyword() {
        return "dynobj_leak";
    }
    
    @Override
    public void execute(InputFile file, Object object) {
        ParseUnit unit = (ParseUnit)object;
        
        Predicate<JPNode> p = node -> {
            if (node.isStateHead()) {
                if (node.getNodeType() == ABLNodeType.CREATE) return true;
            }
            return false;
        };
        Predicate<JPNode> r = node -> {
            if (node.isIStatement()) {
                if (node.asIStatement().getNodeType2() == ABLNodeType.BUFFER) return true;
            }
            return false;
        };
        Predicate<JPNode> r2 = node -> {
          if (node.isIStatement()) {
              if (node.asIStatement().getNodeType2() == ABLNodeType.DATASET) return true;
          }
          return false;
        };
        Predicate<JPNode> r3 = node -> {
          if (node.isIStatement()) {
              if (node.asIStatement().getNodeType2() == ABLNodeType.QUERY) return true;
          }
          return false;
        };
        Predicate<JPNode> r4 = node -> {
          if (node.isIStatement()) {
              if (node.asIStatement().getNodeType2() == ABLNodeType.TEMPTABLE) return true;
          }
          return false;
        };
        Predicate<JPNode> wp = node -> {
            return node.queryCurrentStatement(ABLNodeType.WIDGETPOOL).isEmpty();
        };
        // Matches CREATE BUFFER, DATASET, QUERY or TEMP-TABLE statements with no WIDGET-POOL in
        // the same statement. Objects created in a widget pool are not checked.
        Predicate<JPNode> x = p.and(r.or(r2).or(r3).or(r4)).and(wp);
        
        for (JPNode jpnode : unit.getTopNode().query2(x)) {
            // The node after the CREATE keyword is the handle target. Only a plain reference to a
            // variable is checked.
            JPNode variable = jpnode.getFirstChild().getNextSibling();
            if (variable instanceof FieldRefNode && variable.getSymbol() instanceof Variable) {
                Variable var = (Variable)variable.getSymbol();
                if (isOutputParameter(var))
                  continue;

                Block a = jpnode.getStatement().asIStatement().getEnclosingBlock();
                Block blck = findRootBlock(a);
                // Find root block for variable.
                Block var_block = var.getScope().getRootBlock();
                
                // Only checked when the CREATE is in the same root block as the variable's scope.
                // A null root block skips the statement.
                if (blck != null && blck == var_block) {
                    // A variable returned by the routine, or a scope with no routine and so no
                    // execution graph, is not reported.
                    if (!returnsVariable(var_block, var) && var.getScope().getRoutine() != null) {
                        final ExecutionGraph graph = var.getScope().getRoutine().getExecutionGraph();

                        // Find out if we can reach a DELETE statement for the create
                        // statement we found. Also make sure that the DELETE targets
                        // the same variable.
                        final boolean foundupdate = isMatchReachable(graph, jpnode, 
                                ((Predicate<JPNode>)node -> { 
                                    // Only a DELETE statement head can release the object.
                                    if (node.isStateHead()) {
                                        if (node.getNodeType() == ABLNodeType.DELETE) return true; 
                                    }
                                    return false; 
                                }).and(((Predicate<JPNode>)node -> {
                                    if (node.isIStatement()) {
                                        // DELETE OBJECT counts only when its target is this same
                                        // variable.
                                        if (node.asIStatement().getNodeType2() == ABLNodeType.OBJECT) {
                                            if (node.getFirstChild().getNextSibling() instanceof FieldRefNode &&
                                                    node.getFirstChild().getNextSibling().getSymbol() == var) return true;
                                        }
                                    }
                                    return false;
                                }).or(node -> {
                                    if (node.isIStatement()) {
                                        // DELETE WIDGET holds its target one level deeper, as the
                                        // first child of the second child.
                                        if (node.asIStatement().getNodeType2() == ABLNodeType.WIDGET) {
                                            if (node.getFirstChild().getNextSibling().getFirstChild() instanceof FieldRefNode &&
                                                    node.getFirstChild().getNextSibling().getFirstChild().getSymbol() == var) return true;
                                        }
                                    }
                                    return false;
                                }))
                        );
                        if (!foundupdate) 
                            reportIssue(file, jpnode, "Memory allocated to this object is not released in this code block", true);
                    }
                }
            }
        }
    }
}
