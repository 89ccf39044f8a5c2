// Stand-in for the ABL parser library's execution graph of a routine: vertex 0 is the routine, the others its statements; an edge leads to the statement that may run next.
package org.quavirex.treeparser;

import java.util.ArrayList;
import java.util.List;

import org.quavirex.core.JPNode;

public class ExecutionGraph {
  private final List<JPNode> vertices = new ArrayList<>();
  private final List<List<Integer>> edges = new ArrayList<>();

  public int addVertex(JPNode node) {
    vertices.add(node);
    edges.add(new ArrayList<>());
    return vertices.size() - 1;
  }

  public void addEdge(int from, int to) {
    if (!edges.get(from).contains(to)) {
      edges.get(from).add(to);
    }
  }

  public List<JPNode> getVertices() {
    return vertices;
  }

  public List<List<Integer>> getEdges() {
    return edges;
  }
}
