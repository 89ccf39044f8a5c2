// Stand-in for the ABL parser library's source position: file index, line, column and a sequence.
package org.quavirex.proparse;

import java.util.Objects;

public class FilePos {
  private final int file;
  private final int line;
  private final int col;
  private final int source;

  public FilePos(int file, int line, int col, int source) {
    this.file = file;
    this.line = line;
    this.col = col;
    this.source = source;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FilePos)) {
      return false;
    }
    FilePos other = (FilePos) obj;
    return file == other.file && line == other.line && col == other.col && source == other.source;
  }

  @Override
  public int hashCode() {
    return Objects.hash(file, line, col, source);
  }
}
