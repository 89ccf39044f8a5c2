// Stand-in for the ABL parser library's symbol: a named thing defined in a scope, with its reference counts.
package org.quavirex.treeparser.symbols;

import org.quavirex.core.JPNode;
import org.quavirex.treeparser.TreeParserSymbolScope;

public abstract class Symbol implements ISymbol {
  private final String name;
  private final TreeParserSymbolScope scope;
  private JPNode defineNode;
  private ISymbol likeSymbol;
  private int numReads;
  private int numWrites;
  private int numReferenced;

  protected Symbol(String name, TreeParserSymbolScope scope) {
    this.name = name;
    this.scope = scope;
  }

  public String getName() {
    return name;
  }

  /**
   * Name as the messages show it.
   */
  public String fullName() {
    return name;
  }

  public TreeParserSymbolScope getScope() {
    return scope;
  }

  @Override
  public JPNode getDefineNode() {
    return defineNode;
  }

  public void setDefineNode(JPNode defineNode) {
    this.defineNode = defineNode;
  }

  @Override
  public ISymbol getLikeSymbol() {
    return likeSymbol;
  }

  public void setLikeSymbol(ISymbol likeSymbol) {
    this.likeSymbol = likeSymbol;
  }

  public int getNumReads() {
    return numReads;
  }

  public int getNumWrites() {
    return numWrites;
  }

  /**
   * References that neither read nor write the value (handles passed on, frames ...).
   */
  public int getNumReferenced() {
    return numReferenced;
  }

  public int getAllRefsCount() {
    return numReads + numWrites + numReferenced;
  }

  public void noteRead() {
    numReads++;
  }

  public void noteWrite() {
    numWrites++;
  }

  public void noteReference() {
    numReferenced++;
  }
}
