// Stand-in for the ABL parser library: the lines of AppBuilder code that can be changed by hand: the
// sections between &ANALYZE-SUSPEND _UIB-CODE-BLOCK and &ANALYZE-RESUME, but for the AppBuilder's own
// _DEFAULT-ENABLE, _DEFAULT-DISABLE, _FUNCTION-FORWARD and _STRUCTURED _DISPLAY-FIELDS sections; the code
// outside any section is the AppBuilder's.
package org.quavirex.treeparser;

final class AppBuilderSections {
  private AppBuilderSections() {
  }

  /**
   * Editable flag by line number, null when the text is not AppBuilder code.
   */
  static boolean[] editableLines(String text) {
    if (!text.contains("&ANALYZE-SUSPEND _VERSION-NUMBER")) {
      return null;
    }
    String[] lines = text.split("\n", -1);
    boolean[] editable = new boolean[lines.length + 1];
    boolean inCodeBlock = false;
    for (int zz = 0; zz < lines.length; zz++) {
      String line = lines[zz].trim().toUpperCase();
      if (line.startsWith("&ANALYZE-SUSPEND")) {
        inCodeBlock = line.contains("_UIB-CODE-BLOCK") && !line.contains("_DEFAULT-ENABLE") && !line.contains("_DEFAULT-DISABLE")
            && !line.contains("_FUNCTION-FORWARD") && !(line.contains("_DISPLAY-FIELDS") && line.contains("_STRUCTURED"));
      } else if (line.startsWith("&ANALYZE-RESUME")) {
        inCodeBlock = false;
      } else {
        editable[zz + 1] = inCodeBlock;
      }
    }
    return editable;
  }
}
