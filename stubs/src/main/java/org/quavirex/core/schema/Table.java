// Stand-in for the ABL parser library's table, field and index: the one implementation of the schema interfaces.
package org.quavirex.core.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eu.dalderix.pct.elements.DataType;

public class Table implements ITable {
  private final String name;
  private final int storetype;
  private final IDatabase database;
  private final boolean noUndo;
  private final List<IField> fields = new ArrayList<>();
  private final List<IIndex> indexes = new ArrayList<>();

  public Table(String name, int storetype, IDatabase database, boolean noUndo) {
    this.name = name;
    this.storetype = storetype;
    this.database = database;
    this.noUndo = noUndo;
  }

  public Field addField(String fieldName, DataType dataType) {
    Field field = new Field(fieldName, this, dataType);
    fields.add(field);
    return field;
  }

  public Index addIndex(String indexName, boolean unique) {
    Index index = new Index(indexName, unique);
    indexes.add(index);
    return index;
  }

  /**
   * The field of that name, abbreviations included; null where there is none.
   */
  public IField lookupField(String fieldName) {
    // A name that abbreviates several fields gives the last of them in this stub, while ABL
    // rejects such a name as ambiguous.
    IField prefixed = null;
    for (IField f : fields) {
      if (f.getName().equalsIgnoreCase(fieldName)) {
        return f;
      }
      if (f.getName().toLowerCase().startsWith(fieldName.toLowerCase())) {
        prefixed = f;
      }
    }
    return prefixed;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getStoretype() {
    return storetype;
  }

  @Override
  public IDatabase getDatabase() {
    return database;
  }

  @Override
  public Collection<IField> getFieldSet() {
    return fields;
  }

  @Override
  public List<IIndex> getIndexes() {
    return indexes;
  }

  @Override
  public boolean isNoUndo() {
    return noUndo;
  }

  @Override
  public IIndex lookupIndex(String indexName) {
    return indexes.stream().filter(idx -> idx.getName().equalsIgnoreCase(indexName)).findFirst().orElse(null);
  }

  public static class Field implements IField {
    private final String name;
    private final ITable table;
    private final DataType dataType;

    Field(String name, ITable table, DataType dataType) {
      this.name = name;
      this.table = table;
      this.dataType = dataType;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public ITable getTable() {
      return table;
    }

    @Override
    public DataType getDataType() {
      return dataType;
    }
  }

  public class Index implements IIndex {
    private final String name;
    private final boolean unique;
    private final List<IField> indexFields = new ArrayList<>();

    Index(String name, boolean unique) {
      this.name = name;
      this.unique = unique;
    }

    public void addField(String fieldName) {
      IField f = lookupField(fieldName);
      if (f != null) {
        indexFields.add(f);
      }
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public List<IField> getFields() {
      return indexFields;
    }

    @Override
    public boolean isUnique() {
      return unique;
    }
  }
}
