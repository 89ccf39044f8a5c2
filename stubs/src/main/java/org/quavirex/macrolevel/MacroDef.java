// Stand-in for the ABL parser library's preprocessor name: &GLOBAL-DEFINE, &SCOPED-DEFINE or an include argument.
package org.quavirex.macrolevel;

public class MacroDef implements MacroEvent {
  private final String name;
  private final MacroDefinitionType type;
  private final String value;
  private final MacroPosition position;

  /**
   * @param value Null for a named include argument given without a value
   */
  public MacroDef(String name, MacroDefinitionType type, String value, MacroPosition position) {
    this.name = name;
    this.type = type;
    this.value = value;
    this.position = position;
  }

  public String getName() {
    return name;
  }

  public MacroDefinitionType getType() {
    return type;
  }

  public String getValue() {
    return value == null ? "" : value;
  }

  public boolean isUndefined() {
    return value == null;
  }

  public MacroPosition getPosition() {
    return position;
  }
}
