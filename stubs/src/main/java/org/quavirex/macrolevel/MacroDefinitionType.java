// Stand-in for the ABL parser library's kinds of preprocessor names.
package org.quavirex.macrolevel;

public enum MacroDefinitionType {
  GLOBAL, SCOPED, NAMEDARG, NUMBEREDARG
}
