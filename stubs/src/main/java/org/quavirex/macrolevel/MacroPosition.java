// Stand-in for the ABL parser library's position of a preprocessor reference: file index and line.
package org.quavirex.macrolevel;

public class MacroPosition {
  private final int fileNum;
  private final int line;

  public MacroPosition(int fileNum, int line) {
    this.fileNum = fileNum;
    this.line = line;
  }

  public int getFileNum() {
    return fileNum;
  }

  public int getLine() {
    return line;
  }
}
