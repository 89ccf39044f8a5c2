// Stand-in for the ABL parser library's reference to a table or buffer (RECORD_NAME), with the index facts of the compiler's XREF.
package org.quavirex.core.nodetypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.Pair;
import org.quavirex.core.ProToken;

public class RecordNameNode extends JPNode {
  private final List<Pair<String, Boolean>> searchIndexes = new ArrayList<>();
  private final List<String> sortAccess = new ArrayList<>();

  public RecordNameNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  public int getStoreType() {
    return getTableBuffer() == null ? 0 : getTableBuffer().getTable().getStoretype();
  }

  /**
   * Indexes the compiler chose (table.index), each with its whole-index flag.
   */
  public List<Pair<String, Boolean>> getSearchIndexes() {
    return searchIndexes;
  }

  /**
   * Fields that the compiler sorts on without an index.
   */
  public Collection<String> getSortAccess() {
    return sortAccess;
  }

  /**
   * A table name written shorter than the table's name.
   */
  @Override
  public boolean isAbbreviated() {
    if ((getTableBuffer() == null) || !getTableBuffer().isDefault()) {
      return false;
    }
    String name = getText().substring(getText().indexOf('.') + 1);
    return name.length() < getTableBuffer().getTable().getName().length();
  }
}
