// Stand-in for the ABL parser library's table of a database, or a temp-table or work-table (store types 1102, 1103, 1104).
package org.quavirex.core.schema;

import java.util.Collection;
import java.util.List;

public interface ITable {
  int DB_TABLE = 1102;
  int TEMP_TABLE = 1103;
  int WORK_TABLE = 1104;

  String getName();

  int getStoretype();

  /**
   * The database, temp-db for temp-tables and work-tables.
   */
  IDatabase getDatabase();

  Collection<IField> getFieldSet();

  List<IIndex> getIndexes();

  boolean isNoUndo();

  /**
   * The index of that name, null where the table has none.
   */
  IIndex lookupIndex(String name);
}
