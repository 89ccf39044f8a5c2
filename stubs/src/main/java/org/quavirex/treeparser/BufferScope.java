// Stand-in for the ABL parser library's buffer scope: the block that a record buffer is scoped to.
package org.quavirex.treeparser;

import org.quavirex.treeparser.symbols.TableBuffer;

public class BufferScope {
  private final TableBuffer symbol;
  private final Block block;

  public BufferScope(TableBuffer symbol, Block block) {
    this.symbol = symbol;
    this.block = block;
  }

  public TableBuffer getSymbol() {
    return symbol;
  }

  public Block getBlock() {
    return block;
  }
}
