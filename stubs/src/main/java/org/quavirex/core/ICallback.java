// Stand-in for the ABL parser library's tree walker callback.
package org.quavirex.core;

public interface ICallback<T> {
  T getResult();

  /**
   * Called for each node in pre-order; false stops the walk below this node.
   */
  boolean visitNode(JPNode node);
}
