// Stand-in for the ABL parser library's index of a table.
package org.quavirex.core.schema;

import java.util.List;

public interface IIndex {
  String getName();

  List<IField> getFields();

  boolean isUnique();
}
