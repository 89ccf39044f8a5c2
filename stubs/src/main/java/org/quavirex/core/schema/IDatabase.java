// Stand-in for the ABL parser library's database of the schema.
package org.quavirex.core.schema;

public interface IDatabase {
  String getName();
}
