// Stand-in for the ABL parser library's statement interface.
package org.quavirex.core.nodetypes;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.Block;

public interface IStatement {
  JPNode asJPNode();

  /**
   * Second keyword of the statement: DEFINE VARIABLE gives VARIABLE, CREATE BUFFER gives BUFFER.
   */
  ABLNodeType getNodeType2();

  IStatement getNextStatement();

  IStatement getPreviousStatement();

  Block getEnclosingBlock();
}
