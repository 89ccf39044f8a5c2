// Stand-in for the ABL parser library's syntax tree node: navigation, queries and the facts that
// the tree parser attaches (symbols, buffers, blocks).
package org.quavirex.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.quavirex.core.nodetypes.IExpression;
import org.quavirex.core.nodetypes.IStatement;
import org.quavirex.core.nodetypes.IStatementBlock;
import org.quavirex.proparse.ParserSupport;
import org.quavirex.treeparser.Block;
import org.quavirex.treeparser.BufferScope;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.TableBuffer;

public class JPNode implements IStatement {
  private final ABLNodeType type;
  private final ProToken token;
  private final List<JPNode> children = new ArrayList<>();
  private JPNode parent;
  private int childIndex;

  private boolean stateHead;
  private ABLNodeType state2;
  private IStatement nextStatement;
  private IStatement previousStatement;
  private final List<String> directives = new ArrayList<>();
  private final List<String> annotations = new ArrayList<>();

  private Symbol symbol;
  private TableBuffer tableBuffer;
  private BufferScope bufferScope;
  private Block block;
  private Block enclosingBlock;
  private boolean invalidUseIndex;

  /**
   * @param token Null for a node that the parser made
   */
  public JPNode(ABLNodeType type, ProToken token) {
    this.type = type;
    this.token = token == null ? ProToken.synthetic(type) : token;
  }

  // --- Building

  public void addChild(JPNode child) {
    child.parent = this;
    child.childIndex = children.size();
    children.add(child);
  }

  public void setStatement(ABLNodeType state2) {
    this.stateHead = true;
    this.state2 = state2;
  }

  public void setStatementLinks(IStatement previous, IStatement next) {
    this.previousStatement = previous;
    this.nextStatement = next;
  }

  public void addDirective(String directive) {
    directives.add(directive);
  }

  public void addAnnotation(String annotation) {
    annotations.add(annotation);
  }

  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  public void setTableBuffer(TableBuffer tableBuffer) {
    this.tableBuffer = tableBuffer;
  }

  public void setBufferScope(BufferScope bufferScope) {
    this.bufferScope = bufferScope;
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public void setEnclosingBlock(Block enclosingBlock) {
    this.enclosingBlock = enclosingBlock;
  }

  public void setInvalidUseIndex(boolean invalidUseIndex) {
    this.invalidUseIndex = invalidUseIndex;
  }

  // --- Node facts

  public ABLNodeType getNodeType() {
    return type;
  }

  public int getType() {
    return type.getType();
  }

  public ProToken getToken() {
    return token;
  }

  public String getText() {
    return token.getText();
  }

  /**
   * Source text of a qualified name that the lexer joined, null for every other node.
   */
  public String getRawText() {
    return isNatural() ? token.getRawText() : null;
  }

  public boolean isNatural() {
    return !token.isSynthetic();
  }

  public boolean isKeyword() {
    return isNatural() && type.isKeyword();
  }

  public boolean isAbbreviated() {
    return isKeyword() && token.isAbbreviated();
  }

  public boolean isMacroExpansion() {
    return isNatural() && token.isMacroExpansion();
  }

  public boolean isInvalidUseIndex() {
    return invalidUseIndex;
  }

  public int getLine() {
    JPNode n = firstNaturalChild();
    return n == null ? 0 : n.token.getLine();
  }

  public int getColumn() {
    JPNode n = firstNaturalChild();
    return n == null ? 0 : n.token.getColumn();
  }

  public int getEndLine() {
    JPNode n = lastNaturalDescendant();
    return n == null ? 0 : n.token.getEndLine();
  }

  public int getEndColumn() {
    JPNode n = lastNaturalDescendant();
    return n == null ? 0 : n.token.getEndColumn();
  }

  public int getFileIndex() {
    JPNode n = firstNaturalChild();
    return n == null ? 0 : n.token.getFileIndex();
  }

  public ProToken getHiddenBefore() {
    return token.getHiddenBefore();
  }

  /**
   * The comments and white space between the previous token and this node's token, in source order.
   */
  public List<ProToken> getHiddenTokens() {
    List<ProToken> list = new ArrayList<>();
    for (ProToken t = getHiddenBefore(); t != null; t = t.getHiddenBefore()) {
      list.add(0, t);
    }
    return list;
  }

  public boolean hasProparseDirective(String directive) {
    return (directive != null) && directives.stream().anyMatch(directive::equalsIgnoreCase);
  }

  public boolean hasAnnotation(String annotation) {
    return annotations.stream().anyMatch(annotation::equalsIgnoreCase);
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public TableBuffer getTableBuffer() {
    return tableBuffer;
  }

  public BufferScope getBufferScope() {
    return bufferScope;
  }

  public boolean hasBufferScope() {
    return bufferScope != null;
  }

  public Block getBlock() {
    return block;
  }

  /**
   * Source text of the subtree, tokens separated by a space.
   */
  public String toExpressionString() {
    StringBuilder sb = new StringBuilder();
    // In the order written
    List<JPNode> natural = query2(JPNode::isNatural);
    natural.sort(java.util.Comparator.comparingInt((JPNode n) -> n.getToken().getTokenIndex()));
    for (JPNode n : natural) {
      sb.append(sb.length() == 0 ? "" : " ").append(n.getText());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return type + (isNatural() ? " \"" + getText() + "\"" : "") + " L" + getLine();
  }

  // --- Tree navigation

  public JPNode getParent() {
    return parent;
  }

  public JPNode getFirstChild() {
    return children.isEmpty() ? null : children.get(0);
  }

  public int getNumberOfChildren() {
    return children.size();
  }

  public List<JPNode> getDirectChildren() {
    return Collections.unmodifiableList(children);
  }

  public List<JPNode> getDirectChildren(ABLNodeType type, ABLNodeType... types) {
    Set<ABLNodeType> set = EnumSet.of(type, types);
    List<JPNode> list = new ArrayList<>();
    for (JPNode n : children) {
      if (set.contains(n.type)) {
        list.add(n);
      }
    }
    return list;
  }

  public JPNode findDirectChild(ABLNodeType type) {
    for (JPNode n : children) {
      if (n.type == type) {
        return n;
      }
    }
    return null;
  }

  public boolean hasDirectChildOfType(ABLNodeType type, ABLNodeType... types) {
    return !getDirectChildren(type, types).isEmpty();
  }

  public JPNode getNextSibling() {
    return (parent == null) || (childIndex + 1 >= parent.children.size()) ? null : parent.children.get(childIndex + 1);
  }

  public JPNode getPreviousSibling() {
    return (parent == null) || (childIndex == 0) ? null : parent.children.get(childIndex - 1);
  }

  /**
   * Another child of the same parent with this type, before or after this node.
   */
  public JPNode getSibling(ABLNodeType type) {
    if (parent == null) {
      return null;
    }
    for (JPNode n : parent.children) {
      if ((n != this) && (n.type == type)) {
        return n;
      }
    }
    return null;
  }

  /**
   * Next node in pre-order.
   */
  public JPNode getNextNode() {
    if (!children.isEmpty()) {
      return children.get(0);
    }
    for (JPNode n = this; n != null; n = n.parent) {
      JPNode sibling = n.getNextSibling();
      if (sibling != null) {
        return sibling;
      }
    }
    return null;
  }

  /**
   * Previous node in pre-order.
   */
  public JPNode getPreviousNode() {
    JPNode sibling = getPreviousSibling();
    return sibling == null ? parent : sibling.getLastDescendant();
  }

  public JPNode getLastDescendant() {
    JPNode n = this;
    while (!n.children.isEmpty()) {
      n = n.children.get(n.children.size() - 1);
    }
    return n;
  }

  public JPNode firstNaturalChild() {
    if (isNatural()) {
      return this;
    }
    for (JPNode child : children) {
      JPNode n = child.firstNaturalChild();
      if (n != null) {
        return n;
      }
    }
    return null;
  }

  private JPNode lastNaturalDescendant() {
    for (int zz = children.size() - 1; zz >= 0; zz--) {
      JPNode n = children.get(zz).lastNaturalDescendant();
      if (n != null) {
        return n;
      }
    }
    return isNatural() ? this : null;
  }

  public int naturalSize() {
    return query2(JPNode::isNatural).size();
  }

  /**
   * The ID node of the defined name in a DEFINE statement (or this node when it is one).
   */
  public JPNode getIdNode() {
    if ((type == ABLNodeType.ID) || (symbol != null && symbol.getDefineNode() == this)) {
      return this;
    }
    return findDirectChild(ABLNodeType.ID);
  }

  // --- Queries (pre-order, this node included)

  public void walk(ICallback<?> callback) {
    if (callback.visitNode(this)) {
      for (JPNode n : children) {
        n.walk(callback);
      }
    }
  }

  @SafeVarargs
  public final List<JPNode> query2(Predicate<JPNode>... predicates) {
    List<JPNode> list = new ArrayList<>();
    collect(list, n -> Arrays.stream(predicates).allMatch(p -> p.test(n)), false);
    return list;
  }

  public List<JPNode> query(ABLNodeType type, ABLNodeType... types) {
    Set<ABLNodeType> set = EnumSet.of(type, types);
    List<JPNode> list = new ArrayList<>();
    collect(list, n -> set.contains(n.type), false);
    return list;
  }

  public List<JPNode> queryStateHead() {
    List<JPNode> list = new ArrayList<>();
    collect(list, JPNode::isStateHead, false);
    return list;
  }

  public List<JPNode> queryStateHead(ABLNodeType type, ABLNodeType... types) {
    Set<ABLNodeType> set = EnumSet.of(type, types);
    List<JPNode> list = new ArrayList<>();
    collect(list, n -> n.isStateHead() && set.contains(n.type), false);
    return list;
  }

  /**
   * Like query, without going into nested statements.
   */
  public List<JPNode> queryCurrentStatement(ABLNodeType type, ABLNodeType... types) {
    Set<ABLNodeType> set = EnumSet.of(type, types);
    List<JPNode> list = new ArrayList<>();
    collect(list, n -> set.contains(n.type), true);
    return list;
  }

  /**
   * This node when it is an expression, else the outermost expressions below it.
   */
  public List<IExpression> queryExpressions() {
    List<IExpression> list = new ArrayList<>();
    if (isIExpression()) {
      list.add(asIExpression());
    } else {
      for (JPNode n : children) {
        list.addAll(n.queryExpressions());
      }
    }
    return list;
  }

  private void collect(List<JPNode> list, Predicate<JPNode> predicate, boolean currentStatement) {
    if (predicate.test(this)) {
      list.add(this);
    }
    for (JPNode n : children) {
      if (!currentStatement || (!n.isStateHead() && n.type != ABLNodeType.CODE_BLOCK)) {
        n.collect(list, predicate, currentStatement);
      }
    }
  }

  // --- Statements and expressions

  public boolean isStateHead() {
    return stateHead;
  }

  public boolean isIStatement() {
    return stateHead;
  }

  public IStatement asIStatement() {
    return this;
  }

  public boolean isIExpression() {
    return this instanceof IExpression;
  }

  public IExpression asIExpression() {
    return (IExpression) this;
  }

  public boolean isIStatementBlock() {
    return this instanceof IStatementBlock;
  }

  public IStatementBlock asIStatementBlock() {
    return (IStatementBlock) this;
  }

  /**
   * The nearest statement head among this node and its ancestors.
   */
  public JPNode getStatement() {
    JPNode n = this;
    while ((n != null) && !n.stateHead) {
      n = n.parent;
    }
    return n;
  }

  @Override
  public JPNode asJPNode() {
    return this;
  }

  @Override
  public ABLNodeType getNodeType2() {
    return state2;
  }

  @Override
  public IStatement getNextStatement() {
    return nextStatement;
  }

  @Override
  public IStatement getPreviousStatement() {
    return previousStatement;
  }

  @Override
  public Block getEnclosingBlock() {
    return enclosingBlock;
  }

  /**
   * Holds the node tree that the visitor made, until the parse is complete.
   */
  public static class Builder {
    private final JPNode root;

    public Builder(JPNode root) {
      this.root = root;
    }

    public JPNode build(ParserSupport support) {
      return root;
    }
  }
}
