// Stand-in for the ABL parser library's block: the main block, a routine, an iterating block, a CATCH or FINALLY block.
package org.quavirex.treeparser;

import org.quavirex.core.JPNode;

public class Block {
  private final JPNode node;
  private final Block parentBlock;
  private final TreeParserSymbolScope symbolScope;

  public Block(JPNode node, Block parentBlock, TreeParserSymbolScope symbolScope) {
    this.node = node;
    this.parentBlock = parentBlock;
    this.symbolScope = symbolScope;
  }

  public JPNode getNode() {
    return node;
  }

  public Block getParentBlock() {
    return parentBlock;
  }

  public TreeParserSymbolScope getSymbolScope() {
    return symbolScope;
  }
}
