// Stand-in for the ABL parser library's class event.
package org.quavirex.treeparser.symbols;

import org.quavirex.treeparser.TreeParserSymbolScope;

public class Event extends Symbol {
  public Event(String name, TreeParserSymbolScope scope) {
    super(name, scope);
  }
}
