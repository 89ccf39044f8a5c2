// Stand-in for the ABL parser library's routine parameter.
package org.quavirex.treeparser;

import org.quavirex.core.JPNode;
import org.quavirex.treeparser.symbols.Symbol;

public class Parameter {
  private final Symbol symbol;
  private final JPNode definitionNode;

  public Parameter(Symbol symbol, JPNode definitionNode) {
    this.symbol = symbol;
    this.definitionNode = definitionNode;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public JPNode getDefinitionNode() {
    return definitionNode;
  }
}
