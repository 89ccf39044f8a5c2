// Stand-in for the ABL parser library's record buffer: the default buffer of a table or a named buffer.
package org.quavirex.treeparser.symbols;

import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.TreeParserSymbolScope;

public class TableBuffer extends Symbol {
  private final ITable table;
  private final boolean isDefault;

  public TableBuffer(String name, TreeParserSymbolScope scope, ITable table, boolean isDefault) {
    super(name, scope);
    this.table = table;
    this.isDefault = isDefault;
  }

  public ITable getTable() {
    return table;
  }

  /**
   * The buffer named like its table, that every table has.
   */
  public boolean isDefault() {
    return isDefault;
  }

  /**
   * A default buffer of a database table.
   */
  public boolean isDefaultSchema() {
    return isDefault && (table.getStoretype() == ITable.DB_TABLE);
  }

  /**
   * Name of the table, qualified with the database name for a database table.
   */
  public String getTargetFullName() {
    return table.getStoretype() != ITable.DB_TABLE ? table.getName() : table.getDatabase().getName() + "." + table.getName();
  }

  @Override
  public String fullName() {
    return isDefault ? getTargetFullName() : getName();
  }
}
