// Stand-in for the ABL parser library's field of a record buffer.
package org.quavirex.treeparser.symbols;

import org.quavirex.core.schema.IField;
import org.quavirex.treeparser.TreeParserSymbolScope;

public class FieldBuffer extends Symbol {
  private final TableBuffer buffer;
  private final IField field;

  public FieldBuffer(TreeParserSymbolScope scope, TableBuffer buffer, IField field) {
    super(field.getName(), scope);
    this.buffer = buffer;
    this.field = field;
  }

  public TableBuffer getBuffer() {
    return buffer;
  }

  public IField getField() {
    return field;
  }
}
