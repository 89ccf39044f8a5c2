// Stand-in for the ABL parser library's routine: the main block, a procedure, function, method, constructor or property accessor.
package org.quavirex.treeparser.symbols;

import java.util.ArrayList;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.treeparser.ExecutionGraph;
import org.quavirex.treeparser.Parameter;
import org.quavirex.treeparser.TreeParserSymbolScope;

import eu.dalderix.pct.elements.DataType;

public class Routine extends Symbol {
  private final TreeParserSymbolScope routineScope;
  private final ABLNodeType nodeType;
  private final List<Parameter> parameters = new ArrayList<>();
  private DataType returnDatatype = DataType.VOID;
  private ExecutionGraph executionGraph;

  public Routine(String name, TreeParserSymbolScope definingScope, TreeParserSymbolScope routineScope,
      ABLNodeType nodeType) {
    super(name, definingScope);
    this.routineScope = routineScope;
    this.nodeType = nodeType;
  }

  public TreeParserSymbolScope getRoutineScope() {
    return routineScope;
  }

  /**
   * PROGRAM_ROOT, PROCEDURE, FUNCTION, METHOD, CONSTRUCTOR ...
   */
  public ABLNodeType getNodeType() {
    return nodeType;
  }

  public int getProgressType() {
    return nodeType.getType();
  }

  public List<Parameter> getParameters() {
    return parameters;
  }

  public DataType getReturnDatatypeNode() {
    return returnDatatype;
  }

  public void setReturnDatatype(DataType returnDatatype) {
    this.returnDatatype = returnDatatype;
  }

  public ExecutionGraph getExecutionGraph() {
    return executionGraph;
  }

  public void setExecutionGraph(ExecutionGraph executionGraph) {
    this.executionGraph = executionGraph;
  }
}
