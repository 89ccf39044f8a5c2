// Stand-in for the ABL parser library's modifiers of a variable, parameter or property.
package org.quavirex.treeparser.symbols;

public enum Modifier {
  INPUT, OUTPUT, INPUT_OUTPUT, RETURN, PUBLIC, PRIVATE, PROTECTED, PACKAGE_PRIVATE, PACKAGE_PROTECTED, STATIC,
  ABSTRACT, OVERRIDE, NEW, GLOBAL, SHARED, NOUNDO
}
