// Stand-in for the ABL parser library's block interface.
package org.quavirex.core.nodetypes;

import org.quavirex.core.JPNode;

public interface IStatementBlock {
  JPNode asJPNode();

  /**
   * First statement of the block's body, null when the body is empty.
   */
  IStatement getFirstStatement();
}
