// Stand-in for the ABL parser library's field of a table.
package org.quavirex.core.schema;

import eu.dalderix.pct.elements.DataType;

public interface IField {
  String getName();

  ITable getTable();

  DataType getDataType();
}
