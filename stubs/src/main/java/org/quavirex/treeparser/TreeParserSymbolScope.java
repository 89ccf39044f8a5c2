// Stand-in for the ABL parser library's symbol scope: the variables, buffers and child scopes of the main block or a routine.
package org.quavirex.treeparser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quavirex.treeparser.symbols.Routine;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.quavirex.treeparser.symbols.Variable;

public class TreeParserSymbolScope {
  private final TreeParserSymbolScope parentScope;
  private final List<TreeParserSymbolScope> childScopes = new ArrayList<>();
  private final Map<String, Variable> variables = new LinkedHashMap<>();
  private final Map<String, TableBuffer> buffers = new LinkedHashMap<>();
  private Block rootBlock;
  private Routine routine;

  public TreeParserSymbolScope(TreeParserSymbolScope parentScope) {
    this.parentScope = parentScope;
    if (parentScope != null) {
      parentScope.childScopes.add(this);
    }
  }

  public Block getRootBlock() {
    return rootBlock;
  }

  public void setRootBlock(Block rootBlock) {
    this.rootBlock = rootBlock;
  }

  public Routine getRoutine() {
    return routine;
  }

  public void setRoutine(Routine routine) {
    this.routine = routine;
  }

  public Collection<Variable> getVariables() {
    return variables.values();
  }

  public void add(Variable variable) {
    variables.put(variable.getName().toLowerCase(Locale.ROOT), variable);
  }

  public void add(TableBuffer buffer) {
    buffers.put(buffer.getName().toLowerCase(Locale.ROOT), buffer);
  }

  /**
   * The variable of this name in this scope or an enclosing one.
   */
  public Variable lookupVariable(String name) {
    Variable v = variables.get(name.toLowerCase(Locale.ROOT));
    return (v == null) && (parentScope != null) ? parentScope.lookupVariable(name) : v;
  }

  /**
   * The named buffer of this name in this scope or an enclosing one.
   */
  public TableBuffer lookupBuffer(String name) {
    TableBuffer b = buffers.get(name.toLowerCase(Locale.ROOT));
    return (b == null) && (parentScope != null) ? parentScope.lookupBuffer(name) : b;
  }

  public List<TreeParserSymbolScope> getChildScopes() {
    return childScopes;
  }

  public List<TreeParserSymbolScope> getChildScopesDeep() {
    List<TreeParserSymbolScope> list = new ArrayList<>();
    for (TreeParserSymbolScope child : childScopes) {
      list.add(child);
      list.addAll(child.getChildScopesDeep());
    }
    return list;
  }

  public <T extends Symbol> List<T> getAllSymbolsDeep(Class<T> clazz) {
    List<T> list = new ArrayList<>();
    for (Symbol s : variables.values()) {
      if (clazz.isInstance(s)) {
        list.add(clazz.cast(s));
      }
    }
    for (Symbol s : buffers.values()) {
      if (clazz.isInstance(s)) {
        list.add(clazz.cast(s));
      }
    }
    for (TreeParserSymbolScope child : childScopes) {
      list.addAll(child.getAllSymbolsDeep(clazz));
    }
    return list;
  }
}
