// Stand-in for the ABL parser library's preprocessor event: a macro definition or an include reference.
package org.quavirex.macrolevel;

public interface MacroEvent {
}
