// Stand-in for the ABL parser library's expression node interface.
package org.quavirex.core.nodetypes;

import org.quavirex.core.JPNode;

import eu.dalderix.pct.elements.DataType;

public interface IExpression {
  JPNode asJPNode();

  /**
   * Data type of the expression's value, never null (DataType.UNKNOWN where it can't be told).
   */
  DataType getDataType();
}
