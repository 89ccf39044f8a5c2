package eu.dalderix.database.checks;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Values of the .df parse tree.
 */
final class DumpFiles {
  private DumpFiles() {
  }

  /**
   * The text of a quoted string, without its quotes.
   */
  static String name(TerminalNode quoted) {
    String str = quoted.getText();
    return str.substring(1, str.length() - 1).replace("\"\"", "\"");
  }
}
