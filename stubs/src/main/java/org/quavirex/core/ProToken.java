// Stand-in for the ABL parser library's token: an ANTLR token with its ABL node type, its file
// (0: main file) and the chain of hidden tokens (comments, white space) before it.
package org.quavirex.core;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Token;

public class ProToken extends CommonToken {
  private static final long serialVersionUID = 1L;

  private ABLNodeType nodeType;
  private final int fileIndex;
  private final String fileName;
  private final boolean macroExpansion;
  private int endLine;
  private int endColumn;
  private ProToken hiddenBefore;
  private boolean synthetic;
  private String rawText;

  /**
   * @param line 1-based line
   * @param column 1-based column
   */
  public ProToken(ABLNodeType nodeType, String text, int fileIndex, String fileName, int line, int column,
      boolean macroExpansion) {
    super(Token.INVALID_TYPE, text);
    this.nodeType = nodeType;
    this.fileIndex = fileIndex;
    this.fileName = fileName;
    this.macroExpansion = macroExpansion;
    setLine(line);
    setCharPositionInLine(column - 1);
    endLine = line;
    endColumn = column;
    for (int zz = 0; zz < text.length(); zz++) {
      if (text.charAt(zz) == '\n') {
        endLine++;
        endColumn = 0;
      } else if (zz < text.length() - 1 || text.charAt(zz) != '\r') {
        endColumn++;
      }
    }
    // Inclusive last column
    endColumn = Math.max(endColumn - 1, column);
  }

  public ABLNodeType getNodeType() {
    return nodeType;
  }

  /**
   * A keyword that names a variable, property, method or parameter becomes an identifier.
   */
  public void setNodeType(ABLNodeType nodeType) {
    this.nodeType = nodeType;
  }

  /**
   * What was written for a qualified name that the lexer joined ('customer .name'), null for a name written plainly.
   */
  public String getRawText() {
    return rawText;
  }

  public void setRawText(String rawText) {
    this.rawText = rawText;
  }

  public int getFileIndex() {
    return fileIndex;
  }

  /**
   * Absolute path of the file that holds the token, null for a source that is not a file.
   */
  public String getFileName() {
    return fileName;
  }

  public boolean isMacroExpansion() {
    return macroExpansion;
  }

  /**
   * 1-based column; ANTLR's 0-based position stays available through getCharPositionInLine().
   */
  public int getColumn() {
    return getCharPositionInLine() + 1;
  }

  public int getEndLine() {
    return endLine;
  }

  public int getEndColumn() {
    return endColumn;
  }

  /**
   * The token of a node that the parser made, with no source text.
   */
  public static ProToken synthetic(ABLNodeType type) {
    ProToken tok = new ProToken(type, "", 0, null, 0, 0, false);
    tok.synthetic = true;
    return tok;
  }

  public boolean isSynthetic() {
    return synthetic;
  }

  public ProToken getHiddenBefore() {
    return hiddenBefore;
  }

  public void setHiddenBefore(ProToken hiddenBefore) {
    this.hiddenBefore = hiddenBefore;
  }

  /**
   * A block comment that holds another comment opening.
   */
  public boolean hasNestedComments() {
    String text = getText();
    return (nodeType == ABLNodeType.COMMENT) && text.startsWith("/*") && text.indexOf("/*", 2) > 0;
  }

  /**
   * A keyword written shorter than its full text.
   */
  public boolean isAbbreviated() {
    return nodeType.isKeyword() && (getText().length() < nodeType.getText().length())
        && nodeType.getText().startsWith(getText().toUpperCase(java.util.Locale.ROOT));
  }
}
