// Stand-in for the ABL parser library's tree builder: turns the Proparse parse tree into the JPNode
// tree (statement heads, synthetic nodes, expression node classes) that the rules read.
package org.quavirex.proparse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.core.nodetypes.ArrayReferenceNode;
import org.quavirex.core.nodetypes.AttributeReferenceNode;
import org.quavirex.core.nodetypes.BuiltinFunctionNode;
import org.quavirex.core.nodetypes.ConstantNode;
import org.quavirex.core.nodetypes.ExpressionNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.nodetypes.IfStatementNode;
import org.quavirex.core.nodetypes.LocalMethodCallNode;
import org.quavirex.core.nodetypes.MethodCallNode;
import org.quavirex.core.nodetypes.ProgramRootNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.nodetypes.SingleArgumentExpression;
import org.quavirex.core.nodetypes.StatementBlockNode;
import org.quavirex.core.nodetypes.SystemHandleNode;
import org.quavirex.core.nodetypes.TwoArgumentsExpression;
import org.quavirex.core.nodetypes.TypeNameNode;
import org.quavirex.core.nodetypes.UserFunctionCallNode;
import org.quavirex.core.nodetypes.WidgetNode;
import org.quavirex.proparse.antlr4.Proparse;

import eu.dalderix.pct.elements.DataType;

public class JPNodeVisitor extends AbstractParseTreeVisitor<JPNode.Builder> {
  // Built-in functions whose argument is a record
  private static final Set<ABLNodeType> RECORD_FUNCTIONS = EnumSet.of(ABLNodeType.ROWID, ABLNodeType.RECID,
      ABLNodeType.AVAILABLE);
  // The keywords of a temp-table's INDEX phrase, other than its fields
  private static final Set<ABLNodeType> INDEX_WORDS = EnumSet.of(ABLNodeType.INDEX, ABLNodeType.IS, ABLNodeType.UNIQUE,
      ABLNodeType.PRIMARY, ABLNodeType.WORDINDEX, ABLNodeType.ASC, ABLNodeType.ASCENDING, ABLNodeType.DESCENDING);

  // Comparison operators are typed by their keyword, however they are written
  private static final Map<ABLNodeType, ABLNodeType> COMPARISONS = Map.of(ABLNodeType.EQUAL, ABLNodeType.EQ,
      ABLNodeType.GTORLT, ABLNodeType.NE, ABLNodeType.RIGHTANGLE, ABLNodeType.GTHAN, ABLNodeType.GTOREQUAL, ABLNodeType.GE,
      ABLNodeType.LEFTANGLE, ABLNodeType.LTHAN, ABLNodeType.LTOREQUAL, ABLNodeType.LE);

  // Events of a database trigger: the object after OF is a table
  private static final Set<String> DATABASE_EVENTS = Set.of("CREATE", "DELETE", "FIND", "WRITE", "REPLICATION-CREATE",
      "REPLICATION-DELETE", "REPLICATION-WRITE");

  private final BufferedTokenStream stream;
  private boolean inClass;

  /**
   * The ParserSupport argument is ignored and not stored in this stub; the library's JPNodeVisitor
   * keeps it for use while it builds nodes, so nothing here reads session, schema or
   * cross-reference data from it.
   */
  public JPNodeVisitor(ParserSupport support, BufferedTokenStream stream) {
    this.stream = stream;
  }

  /**
   * Only a whole program is handled: any tree other than a Proparse.CodeBlockContext fails the
   * cast on the next line. ANTLR's AbstractParseTreeVisitor.visit, which this overrides, instead
   * dispatches any tree through its accept method.
   */
  @Override
  public JPNode.Builder visit(ParseTree tree) {
    Proparse.CodeBlockContext ctx = (Proparse.CodeBlockContext) tree;
    inClass = ctx.statement().stream().anyMatch(s -> s.classStatement() != null);
    ProgramRootNode root = new ProgramRootNode();
    for (Proparse.StatementContext stmt : ctx.statement()) {
      add(root, convert(stmt));
    }
    Token eof = stream.get(stream.size() - 1);
    if ((eof instanceof ProToken) && ((ProToken) eof).getHiddenBefore() != null) {
      root.addChild(new JPNode(ABLNodeType.PROGRAM_TAIL, (ProToken) eof));
    }
    finish(root);
    return new JPNode.Builder(root);
  }

  private static void add(JPNode parent, List<JPNode> children) {
    for (JPNode n : children) {
      parent.addChild(n);
    }
  }

  private static ProToken token(ParseTree tree) {
    return (ProToken) ((TerminalNode) tree).getSymbol();
  }

  private static JPNode terminal(ParseTree tree) {
    ProToken tok = token(tree);
    return new JPNode(tok.getNodeType(), tok);
  }

  private List<JPNode> convertAll(List<? extends ParseTree> trees) {
    List<JPNode> list = new ArrayList<>();
    for (ParseTree t : trees) {
      list.addAll(convert(t));
    }
    return list;
  }

  private List<JPNode> children(ParserRuleContext ctx, int from) {
    return ctx.children == null ? new ArrayList<>() : convertAll(ctx.children.subList(Math.min(from, ctx.children.size()), ctx.children.size()));
  }

  private static JPNode node(JPNode head, List<JPNode> children) {
    add(head, children);
    return head;
  }

  private static List<JPNode> one(JPNode node) {
    return Collections.singletonList(node);
  }

  /**
   * A statement whose first token is the head, with the other parts as its children.
   */
  private List<JPNode> statement(JPNode head, ParserRuleContext ctx, ABLNodeType state2) {
    head.setStatement(state2);
    return one(node(head, children(ctx, 1)));
  }

  private List<JPNode> blockStatement(ParserRuleContext ctx, ABLNodeType state2) {
    ProToken tok = token(ctx.getChild(0));
    return statement(new StatementBlockNode(tok.getNodeType(), tok), ctx, state2);
  }

  private static ABLNodeType secondKeyword(ParserRuleContext ctx) {
    ParseTree second = ctx.getChildCount() > 1 ? ctx.getChild(1) : null;
    if ((second instanceof Proparse.GenericElementContext) && (second.getChild(0) instanceof TerminalNode)) {
      second = second.getChild(0);
    }
    if (second instanceof TerminalNode) {
      ABLNodeType type = token(second).getNodeType();
      return type.isKeyword() ? type : null;
    }
    return null;
  }

  private List<JPNode> convert(ParseTree tree) {
    if (tree instanceof TerminalNode) {
      return ((TerminalNode) tree).getSymbol().getType() == Token.EOF ? Collections.emptyList() : one(terminal(tree));
    }
    ParserRuleContext ctx = (ParserRuleContext) tree;
    switch (ctx.getRuleIndex()) {
      case Proparse.RULE_blockLabel:
        return List.of(new JPNode(ABLNodeType.BLOCK_LABEL, token(ctx.getChild(0).getChild(0))), terminal(ctx.getChild(1)));
      case Proparse.RULE_codeBlockBody:
        return one(node(new JPNode(ABLNodeType.CODE_BLOCK, null), children(ctx, 0)));
      case Proparse.RULE_blockEnd:
        JPNode end = terminal(ctx.getChild(0));
        List<JPNode> endList = new ArrayList<>();
        endList.add(end);
        for (JPNode n : children(ctx, 1)) {
          if (n.getNodeType() == ABLNodeType.PERIOD) {
            endList.add(n);
          } else {
            end.addChild(n);
          }
        }
        return endList;
      case Proparse.RULE_doStatement:
      case Proparse.RULE_forStatement:
      case Proparse.RULE_repeatStatement:
      case Proparse.RULE_functionStatement:
      case Proparse.RULE_methodStatement:
      case Proparse.RULE_constructorStatement:
      case Proparse.RULE_classStatement:
      case Proparse.RULE_catchStatement:
      case Proparse.RULE_finallyStatement:
      case Proparse.RULE_onStatement:
      case Proparse.RULE_caseStatement:
        return blockStatement(ctx, null);
      case Proparse.RULE_ifStatement:
        return ifStatement((Proparse.IfStatementContext) ctx);
      case Proparse.RULE_caseWhen:
        return caseWhen((Proparse.CaseWhenContext) ctx);
      case Proparse.RULE_caseOtherwise:
        ProToken otherwise = token(ctx.getChild(0));
        JPNode otherwiseNode = new StatementBlockNode(otherwise.getNodeType(), otherwise);
        otherwiseNode.setStatement(null);
        return one(node(otherwiseNode, children(ctx, 1)));
      case Proparse.RULE_triggerPhrase:
        return triggerPhrase((Proparse.TriggerPhraseContext) ctx);
      case Proparse.RULE_procedureStatement:
        ProToken procToken = token(ctx.getChild(0));
        JPNode procedure = new StatementBlockNode(procToken.getNodeType(), procToken);
        procedure.setStatement(null);
        JPNode previousPart = null;
        for (JPNode n : children(ctx, 1)) {
          // The library of an external procedure belongs to EXTERNAL
          if (previousPart != null && previousPart.getNodeType() == ABLNodeType.EXTERNAL && n.getNodeType() == ABLNodeType.QSTRING) {
            previousPart.addChild(n);
          } else {
            procedure.addChild(n);
          }
          previousPart = n;
        }
        return one(procedure);
      case Proparse.RULE_runHandle:
        List<JPNode> handle = children(ctx, 0);
        if (ABLNodeType.SYSTEM_HANDLES.contains(handle.get(0).getNodeType())) {
          handle.set(0, node(new SystemHandleNode(ABLNodeType.SYSTEM_HANDLE_REF, null), one(handle.get(0))));
        }
        return handle;
      case Proparse.RULE_recordStatement:
        return statement(terminal(ctx.getChild(0)), ctx, null);
      case Proparse.RULE_defineStatement:
        ABLNodeType kind = token(((Proparse.DefineStatementContext) ctx).definedKind().getChild(0)).getNodeType();
        return defineStatement(ctx, kind == ABLNodeType.VAR ? ABLNodeType.VARIABLE : kind);
      case Proparse.RULE_propertyStatement:
        return statement(terminal(ctx.getChild(0)), ctx, ABLNodeType.PROPERTY);
      case Proparse.RULE_propertyAccessor:
        boolean getter = ((Proparse.PropertyAccessorContext) ctx).GET() != null;
        return one(node(new StatementBlockNode(getter ? ABLNodeType.PROPERTY_GETTER : ABLNodeType.PROPERTY_SETTER, null),
            children(ctx, 0)));
      case Proparse.RULE_openQueryStatement:
      case Proparse.RULE_genericStatement:
        JPNode genericHead = terminal(ctx.getChild(0));
        genericHead.setStatement(secondKeyword(ctx));
        List<JPNode> parts = children(ctx, 1);
        // The widgets of DELETE WIDGET, each under its own node
        if (genericHead.getNodeType() == ABLNodeType.DELETE && genericHead.asIStatement().getNodeType2() == ABLNodeType.WIDGET) {
          parts.replaceAll(n -> n.getNodeType() == ABLNodeType.FIELD_REF
              ? node(new WidgetNode(ABLNodeType.WIDGET_REF, null), one(n)) : n);
        }
        // The table of a database trigger procedure and of DISABLE TRIGGERS, and the names of the NEW and OLD buffers
        if ((genericHead.getNodeType() == ABLNodeType.TRIGGER && genericHead.asIStatement().getNodeType2() == ABLNodeType.PROCEDURE
            && parts.size() > 2 && DATABASE_EVENTS.contains(parts.get(2).getText().toUpperCase(java.util.Locale.ROOT)))
            || (genericHead.getNodeType() == ABLNodeType.DISABLE && genericHead.asIStatement().getNodeType2() == ABLNodeType.TRIGGERS)) {
          for (int zz = 1; zz < parts.size(); zz++) {
            ABLNodeType before = parts.get(zz - 1).getNodeType();
            if (parts.get(zz).getNodeType() == ABLNodeType.FIELD_REF && EnumSet.of(ABLNodeType.OF, ABLNodeType.NEW, ABLNodeType.OLD,
                ABLNodeType.BUFFER).contains(before)) {
              ProToken name = parts.get(zz).getLastDescendant().getToken();
              parts.set(zz, before == ABLNodeType.OF ? new RecordNameNode(ABLNodeType.RECORD_NAME, name) : new JPNode(ABLNodeType.ID, name));
            }
          }
        }
        return one(node(genericHead, parts));
      case Proparse.RULE_superStatement:
      case Proparse.RULE_undoStatement:
      case Proparse.RULE_varStatement:
        return statement(terminal(ctx.getChild(0)), ctx, ABLNodeType.VARIABLE);
      case Proparse.RULE_findStatement:
      case Proparse.RULE_runStatement:
      case Proparse.RULE_returnStatement:
      case Proparse.RULE_leaveStatement:
      case Proparse.RULE_displayStatement:
      case Proparse.RULE_assignStatement:
      case Proparse.RULE_annotationStatement:
      case Proparse.RULE_usingStatement:
      case Proparse.RULE_errorDirectiveStatement:
        return statement(terminal(ctx.getChild(0)), ctx, null);
      case Proparse.RULE_assignmentStatement:
        JPNode assign = new JPNode(ABLNodeType.ASSIGN, null);
        assign.setStatement(null);
        return one(node(assign, children(ctx, 0)));
      case Proparse.RULE_exprStatement:
        JPNode exprStmt = new JPNode(ABLNodeType.EXPR_STATEMENT, null);
        exprStmt.setStatement(null);
        return one(node(exprStmt, children(ctx, 0)));
      case Proparse.RULE_dotComment:
      case Proparse.RULE_emptyStatement:
        JPNode period = terminal(ctx.getChild(0));
        period.setStatement(null);
        return one(period);
      case Proparse.RULE_recordSearch:
        return one(node(new JPNode(ABLNodeType.RECORD_SEARCH, null), children(ctx, 0)));
      case Proparse.RULE_recordName:
        return one(new RecordNameNode(ABLNodeType.RECORD_NAME, token(ctx.getChild(0).getChild(0))));
      case Proparse.RULE_undoAction:
      case Proparse.RULE_triggersPhrase:
      case Proparse.RULE_editingPhrase:
      case Proparse.RULE_recordOption:
      case Proparse.RULE_byPhrase:
      case Proparse.RULE_onPhrase:
        return one(node(terminal(ctx.getChild(0)), children(ctx, 1)));
      case Proparse.RULE_blockOption:
        return ctx.getChild(0) instanceof TerminalNode && ctx.getChildCount() > 1
            ? one(node(terminal(ctx.getChild(0)), children(ctx, 1))) : children(ctx, 0);
      case Proparse.RULE_blockIterator:
        return one(node(new JPNode(ABLNodeType.BLOCK_ITERATOR, null), children(ctx, 0)));
      case Proparse.RULE_blockLabelRef:
        return one(new JPNode(ABLNodeType.BLOCK_LABEL, token(ctx.getChild(0).getChild(0))));
      case Proparse.RULE_parameterPassing:
      case Proparse.RULE_parameterList:
        return one(node(new JPNode(ABLNodeType.PARAMETER_LIST, null), children(ctx, 0)));
      case Proparse.RULE_methodParamList:
        return one(node(new JPNode(ABLNodeType.METHOD_PARAM_LIST, null), children(ctx.getChild(ParserRuleContext.class, 0), 0)));
      case Proparse.RULE_parameterItem:
      case Proparse.RULE_parameterDefinition:
        return one(node(new JPNode(ABLNodeType.PARAMETER_ITEM, null), children(ctx, 0)));
      case Proparse.RULE_formItem:
        return one(node(new JPNode(ABLNodeType.FORM_ITEM, null), children(ctx, 0)));
      case Proparse.RULE_assignment:
        return assignment((Proparse.AssignmentContext) ctx);
      case Proparse.RULE_screenAssignment:
        Proparse.ScreenAssignmentContext screen = (Proparse.ScreenAssignmentContext) ctx;
        List<JPNode> fields = new ArrayList<>(convert(screen.fieldRef()));
        if (screen.WHEN() != null) {
          fields.add(node(terminal(screen.WHEN()), convert(screen.expression())));
        }
        return fields;
      case Proparse.RULE_leftPart:
        // A function on the left side (SET-SIZE, OVERLAY ...) is its keyword node alone
        List<JPNode> target = children(ctx, 0);
        if (target.get(0).getNodeType() == ABLNodeType.BUILTIN_FUNCTION) {
          target = target.get(0).getDirectChildren();
        }
        return one(node(new JPNode(ABLNodeType.LEFT_PART, null), target));
      case Proparse.RULE_fieldRef:
        return one(node(new FieldRefNode(ABLNodeType.FIELD_REF, null), children(ctx, 0)));
      case Proparse.RULE_typeName:
        // A built-in data type stays its keyword
        ProToken typeToken = tokenOf(ctx);
        return typeToken.getNodeType().isKeyword() && DataType.get(typeToken.getText()).getClassName() == null
            ? one(new JPNode(typeToken.getNodeType(), typeToken)) : one(new TypeNameNode(ABLNodeType.TYPE_NAME, typeToken));
      case Proparse.RULE_identifier:
        return one(new JPNode(ABLNodeType.ID, token(ctx.getChild(0))));
      case Proparse.RULE_methodName:
        return one(new JPNode(ABLNodeType.ID, tokenOf(ctx)));
      default:
        return expressionTerm(ctx);
    }
  }

  private static ProToken tokenOf(ParseTree tree) {
    ParseTree t = tree;
    while (!(t instanceof TerminalNode)) {
      t = t.getChild(0);
    }
    return token(t);
  }

  /**
   * The names after LIKE, INDEX and USE-INDEX: a table (temp-table LIKE), a field or variable, an index.
   */
  private List<JPNode> defineStatement(ParserRuleContext ctx, ABLNodeType kind) {
    JPNode head = terminal(ctx.getChild(0));
    head.setStatement(kind);
    List<JPNode> parts = children(ctx, 1);
    boolean table = kind == ABLNodeType.TEMPTABLE || kind == ABLNodeType.WORKTABLE;
    boolean inIndex = false;
    boolean fields = false;
    boolean first = false;
    boolean members = false;
    for (int zz = 0; zz < parts.size(); zz++) {
      JPNode n = parts.get(zz);
      ABLNodeType type = n.getNodeType();
      // The members of an enum are names, also where they are keywords
      if (members && n.isNatural() && type.isKeyword()) {
        n = new JPNode(ABLNodeType.ID, n.getToken());
      }
      members |= kind == ABLNodeType.ENUM && type == ABLNodeType.ENUM;
      // The fields of a temp-table's index are names, also where they are keywords
      if (inIndex && n.isNatural() && n.getNodeType().isKeyword() && !INDEX_WORDS.contains(n.getNodeType())) {
        n = new JPNode(ABLNodeType.ID, n.getToken());
      }
      inIndex |= table && n.getNodeType() == ABLNodeType.INDEX;
      JPNode next = zz + 1 < parts.size() ? parts.get(zz + 1) : null;
      // The fields and variables of a frame up to its frame phrase, of a browse after DISPLAY and of a query's FIELDS or
      // EXCEPT list; a keyword is a name as the first item, and anywhere in a query's list
      fields &= type != ABLNodeType.WITH && type != ABLNodeType.ENABLE && (kind != ABLNodeType.QUERY || type != ABLNodeType.RIGHTPAREN);
      if (fields && (type == ABLNodeType.ID || (n.isNatural() && type.isKeyword() && !type.isReserved() && (first || kind == ABLNodeType.QUERY)))) {
        n = node(new FieldRefNode(ABLNodeType.FIELD_REF, null), one(new JPNode(ABLNodeType.ID, n.getToken())));
      }
      first = (kind == ABLNodeType.FRAME && zz > 0 && parts.get(zz - 1).getNodeType() == ABLNodeType.FRAME)
          || (kind == ABLNodeType.BROWSE && type == ABLNodeType.DISPLAY)
          || (kind == ABLNodeType.QUERY && type == ABLNodeType.LEFTPAREN && (parts.get(zz - 1).getNodeType() == ABLNodeType.FIELDS
              || parts.get(zz - 1).getNodeType() == ABLNodeType.EXCEPT));
      fields |= first;
      // The class after AS [CLASS]
      if (next != null && next.getNodeType() == ABLNodeType.ID && (n.getNodeType() == ABLNodeType.AS
          || (n.getNodeType() == ABLNodeType.CLASS && zz > 0 && parts.get(zz - 1).getNodeType() == ABLNodeType.AS))) {
        parts.set(zz + 1, new TypeNameNode(ABLNodeType.TYPE_NAME, next.getToken()));
      }
      head.addChild(n);
      boolean like = type == ABLNodeType.LIKE || type == ABLNodeType.LIKESEQUENTIAL;
      if (next != null && next.isNatural() && (next.getNodeType() == ABLNodeType.ID || !next.getNodeType().isReserved())
          && next.getNodeType() != ABLNodeType.PERIOD && (like || type == ABLNodeType.USEINDEX || type == ABLNodeType.INDEX)) {
        if (!like) {
          n.addChild(new JPNode(ABLNodeType.ID, next.getToken()));
        } else if (table) {
          n.addChild(new RecordNameNode(ABLNodeType.RECORD_NAME, next.getToken()));
        } else {
          n.addChild(node(new FieldRefNode(ABLNodeType.FIELD_REF, null), one(new JPNode(ABLNodeType.ID, next.getToken()))));
        }
        zz++;
      }
    }
    return one(head);
  }

  private List<JPNode> ifStatement(Proparse.IfStatementContext ctx) {
    IfStatementNode head = new IfStatementNode(token(ctx.IF()));
    head.setStatement(null);
    add(head, convert(ctx.expression()));
    head.addChild(terminal(ctx.THEN()));
    add(head, convert(ctx.statement(0)));
    if (ctx.ELSE() != null) {
      head.addChild(node(terminal(ctx.ELSE()), convert(ctx.statement(1))));
    }
    return one(head);
  }

  /**
   * WHEN values joined by OR WHEN: a tree of OR nodes, each later value under its own WHEN.
   */
  private List<JPNode> caseWhen(Proparse.CaseWhenContext ctx) {
    ProToken when = token(ctx.WHEN(0));
    JPNode head = new StatementBlockNode(when.getNodeType(), when);
    head.setStatement(null);
    JPNode value = convert(ctx.expression(0)).get(0);
    for (int zz = 1; zz < ctx.expression().size(); zz++) {
      JPNode or = new TwoArgumentsExpression(ABLNodeType.OR, token(ctx.OR(zz - 1)));
      or.addChild(value);
      or.addChild(node(terminal(ctx.WHEN(zz)), convert(ctx.expression(zz))));
      value = or;
    }
    head.addChild(value);
    head.addChild(terminal(ctx.THEN()));
    add(head, convert(ctx.statement()));
    return one(head);
  }

  /**
   * The object of a database event is a table.
   */
  private List<JPNode> triggerPhrase(Proparse.TriggerPhraseContext ctx) {
    ProToken event = tokenOf(ctx.triggerEvent(0));
    boolean database = DATABASE_EVENTS.contains(event.getNodeType().isKeyword() ? event.getNodeType().getText()
        : event.getText().toUpperCase(java.util.Locale.ROOT));
    List<JPNode> list = new ArrayList<>();
    for (ParseTree child : ctx.children) {
      if (database && child instanceof Proparse.TriggerTargetContext) {
        list.add(new RecordNameNode(ABLNodeType.RECORD_NAME, tokenOf(((Proparse.TriggerTargetContext) child).fieldRef())));
      } else {
        list.addAll(convert(child));
      }
    }
    return list;
  }

  private List<JPNode> assignment(Proparse.AssignmentContext ctx) {
    JPNode equal = terminal(ctx.getChild(1));
    add(equal, convert(ctx.leftPart()));
    add(equal, convert(ctx.expression(0)));
    List<JPNode> list = new ArrayList<>();
    list.add(equal);
    if (ctx.WHEN() != null) {
      list.add(node(terminal(ctx.WHEN()), convert(ctx.expression(1))));
    }
    return list;
  }

  private List<JPNode> expressionTerm(ParserRuleContext ctx) {
    if (ctx instanceof Proparse.ExprBinaryContext) {
      ProToken op = token(ctx.getChild(1));
      return one(node(new TwoArgumentsExpression(COMPARISONS.getOrDefault(op.getNodeType(), op.getNodeType()), op), convertAll(List.of(ctx.getChild(0), ctx.getChild(2)))));
    } else if (ctx instanceof Proparse.ExprUnaryContext) {
      ProToken unary = token(ctx.getChild(0));
      ABLNodeType unaryType = unary.getNodeType() == ABLNodeType.NOT ? ABLNodeType.NOT
          : (unary.getNodeType() == ABLNodeType.PLUS ? ABLNodeType.UNARY_PLUS : ABLNodeType.UNARY_MINUS);
      return one(node(new SingleArgumentExpression(unaryType, unary), children(ctx, 1)));
    } else if (ctx instanceof Proparse.MethodCallContext) {
      return one(node(new MethodCallNode(ABLNodeType.METHOD_REF, null), children(ctx, 0)));
    } else if (ctx instanceof Proparse.AttributeRefContext) {
      return one(node(new AttributeReferenceNode(ABLNodeType.ATTRIBUTE_REF, null), children(ctx, 0)));
    } else if (ctx instanceof Proparse.ArrayReferenceContext) {
      return one(node(new ArrayReferenceNode(ABLNodeType.ARRAY_REFERENCE, null), children(ctx, 0)));
    } else if (ctx instanceof Proparse.ParenExprContext) {
      return one(node(new SingleArgumentExpression(ABLNodeType.PAREN_EXPR, null), children(ctx, 0)));
    } else if (ctx instanceof Proparse.ConstantContext) {
      return one(node(new ConstantNode(ABLNodeType.CONSTANT_REF, null), children(ctx, 0)));
    } else if (ctx instanceof Proparse.WidgetRefContext) {
      return one(node(new WidgetNode(ABLNodeType.WIDGET_REF, null), children(ctx, 0)));
    } else if (ctx instanceof Proparse.SystemHandleContext) {
      return one(node(new SystemHandleNode(ABLNodeType.SYSTEM_HANDLE_REF, null), children(ctx, 0)));
    } else if (ctx instanceof Proparse.NewObjectContext) {
      return one(node(new ExpressionNode(ABLNodeType.NEW, token(ctx.getChild(0))), children(ctx, 1)));
    } else if (ctx instanceof Proparse.UserFunctionContext) {
      ProToken name = token(ctx.getChild(0));
      JPNode call = inClass ? new LocalMethodCallNode(ABLNodeType.LOCAL_METHOD_REF, name)
          : new UserFunctionCallNode(ABLNodeType.USER_FUNC, name);
      return one(node(call, argumentsOf(ctx)));
    } else if (ctx instanceof Proparse.BuiltinFunctionContext || ctx instanceof Proparse.IfFunctionContext
        || ctx instanceof Proparse.CanFindContext || ctx instanceof Proparse.CastFunctionContext
        || ctx instanceof Proparse.AccumFunctionContext) {
      JPNode keyword = terminal(ctx.getChild(0));
      List<JPNode> args = ctx instanceof Proparse.BuiltinFunctionContext ? argumentsOf(ctx) : children(ctx, 1);
      if (RECORD_FUNCTIONS.contains(keyword.getNodeType()) && args.size() == 3
          && args.get(1).getFirstChild().getNodeType() == ABLNodeType.FIELD_REF) {
        JPNode field = args.get(1).getFirstChild();
        args.set(1, new RecordNameNode(ABLNodeType.RECORD_NAME, field.getLastDescendant().getToken()));
      }
      return one(node(new BuiltinFunctionNode(ABLNodeType.BUILTIN_FUNCTION, null), one(node(keyword, args))));
    }
    return children(ctx, 0);
  }

  /**
   * The parentheses and arguments of a function call, to be hung under the function's node.
   */
  private List<JPNode> argumentsOf(ParserRuleContext ctx) {
    Proparse.ParameterPassingContext params = ctx.getChild(Proparse.ParameterPassingContext.class, 0);
    return params == null ? new ArrayList<>() : children(params, 0);
  }

  /**
   * Links the statements of each block (and the branches of each CASE), and hangs the proparse directives and annotations that
   * precede a statement on it.
   */
  private static void finish(JPNode root) {
    for (JPNode parent : root.query2(n -> n.getNumberOfChildren() > 0)) {
      JPNode previous = null;
      String annotation = null;
      for (JPNode n : parent.getDirectChildren()) {
        if (parent.getNodeType() == ABLNodeType.PARAMETER_LIST && n.getNodeType() == ABLNodeType.PARAMETER_ITEM) {
          addDirectives(n.getFirstChild(), n.getFirstChild());
        }
        if (!n.isStateHead()) {
          continue;
        }
        n.setStatementLinks(previous, null);
        if (previous != null) {
          previous.setStatementLinks(previous.getPreviousStatement(), n);
        }
        previous = n;
        addDirectives(n, n);
        if (annotation != null) {
          n.addAnnotation(annotation);
          // The annotation covers the code block of the statement too
          for (JPNode block : n.getDirectChildren(ABLNodeType.CODE_BLOCK)) {
            block.addAnnotation(annotation);
          }
        }
        annotation = n.getNodeType() == ABLNodeType.ANNOTATION ? n.getText() : null;
      }
    }
    // The statement of the ELSE branch follows the statement of the THEN branch
    for (JPNode n : root.query(ABLNodeType.IF)) {
      if (n instanceof IfStatementNode && ((IfStatementNode) n).getElseBlockOrNode() != null) {
        JPNode then = ((IfStatementNode) n).getThenBlockOrNode().asJPNode();
        JPNode otherwise = ((IfStatementNode) n).getElseBlockOrNode().asJPNode();
        then.setStatementLinks(then.getPreviousStatement(), otherwise);
        otherwise.setStatementLinks(then, otherwise.getNextStatement());
      }
    }
  }

  /**
   * The proparse directives written before the node.
   */
  private static void addDirectives(JPNode node, JPNode target) {
    // The first token in source order (the left part of an assignment comes before its EQUAL node)
    JPNode first = node.query2(JPNode::isNatural).stream()
        .min(Comparator.comparingInt(n -> n.getToken().getTokenIndex())).orElse(null);
    for (ProToken tok : first == null ? Collections.<ProToken> emptyList() : first.getHiddenTokens()) {
      if (tok.getNodeType() == ABLNodeType.PROPARSEDIRECTIVE && tok.getText().toLowerCase().startsWith("prolint-nowarn(")) {
        for (String key : tok.getText().replaceAll("(?i)prolint-nowarn\\(|\\).*", "").split(",")) {
          target.addDirective(key.trim());
        }
      }
    }
  }
}
