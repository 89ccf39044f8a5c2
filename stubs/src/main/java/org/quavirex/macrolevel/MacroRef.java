// Stand-in for the ABL parser library's reference to a source of tokens: the main file or an include file.
package org.quavirex.macrolevel;

public abstract class MacroRef {
}
