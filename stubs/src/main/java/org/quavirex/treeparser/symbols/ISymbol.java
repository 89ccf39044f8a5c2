// Stand-in for the ABL parser library's symbol interface.
package org.quavirex.treeparser.symbols;

import org.quavirex.core.JPNode;

public interface ISymbol {
  JPNode getDefineNode();

  /**
   * The symbol named in the LIKE phrase of the definition, null without one.
   */
  ISymbol getLikeSymbol();
}
