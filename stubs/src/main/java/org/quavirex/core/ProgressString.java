// Stand-in for the ABL parser library's string literal: the text between the quotes and the
// attributes after them ("abc":U).
package org.quavirex.core;

public class ProgressString {
  private final String text;
  private final String attributes;

  public ProgressString(String str) {
    int end = str.length();
    String attr = "";
    if (str.length() > 1) {
      char quote = str.charAt(0);
      int close = str.lastIndexOf(quote);
      if (close > 0 && close < str.length() - 1 && str.charAt(close + 1) == ':') {
        attr = str.substring(close + 2);
        end = close + 1;
      }
    }
    this.text = str.length() > 1 ? str.substring(1, end - 1) : str;
    this.attributes = attr;
  }

  public String getText() {
    return text;
  }

  public String getAttributes() {
    return attributes;
  }

  /**
   * Translatable: no U (untranslatable) attribute.
   */
  public boolean isTrans() {
    return attributes.toUpperCase().indexOf('U') < 0;
  }

  public static String dequote(String str) {
    return new ProgressString(str).getText();
  }
}
