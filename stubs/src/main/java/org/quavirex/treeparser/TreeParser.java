// Stand-in for the ABL parser library's tree parser: scopes, blocks, routines, variables, buffers
// and the symbols of the nodes that reference them, with their read and write counts.
package org.quavirex.treeparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.Pair;
import org.quavirex.core.ProgressString;
import org.quavirex.core.nodetypes.ExpressionNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.nodetypes.MethodCallNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.nodetypes.TypeNameNode;
import org.quavirex.core.schema.IDatabase;
import org.quavirex.core.schema.IField;
import org.quavirex.core.schema.IIndex;
import org.quavirex.core.schema.ITable;
import org.quavirex.core.schema.Table;
import org.quavirex.treeparser.symbols.Event;
import org.quavirex.treeparser.symbols.FieldBuffer;
import org.quavirex.treeparser.symbols.Modifier;
import org.quavirex.treeparser.symbols.Routine;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.quavirex.treeparser.symbols.Variable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import eu.dalderix.pct.elements.DataType;
import eu.dalderix.pct.elements.IMethodElement;
import eu.dalderix.pct.elements.ITypeInfo;
import eu.dalderix.pct.elements.PrimitiveDataType;
import eu.dalderix.pct.elements.TypeInfo;

class TreeParser {
  private static final Set<ABLNodeType> ROUTINES = EnumSet.of(ABLNodeType.PROCEDURE, ABLNodeType.FUNCTION,
      ABLNodeType.METHOD, ABLNodeType.CONSTRUCTOR, ABLNodeType.DESTRUCTOR, ABLNodeType.PROPERTY_GETTER,
      ABLNodeType.PROPERTY_SETTER);
  private static final Set<ABLNodeType> BLOCKS = EnumSet.of(ABLNodeType.DO, ABLNodeType.FOR, ABLNodeType.REPEAT,
      ABLNodeType.FINALLY, ABLNodeType.CATCH, ABLNodeType.ON);

  private final ParseUnit unit;
  private final TreeParserRootSymbolScope rootScope = new TreeParserRootSymbolScope();
  // Temp-tables and work-tables, and the one default buffer of each table
  private final Map<String, Table> tempTables = new HashMap<>();
  private final Map<ITable, TableBuffer> defaultBuffers = new HashMap<>();
  // The buffers used so far, with the blocks that scope them
  private final Map<TableBuffer, Set<Block>> usedBuffers = new LinkedHashMap<>();
  // Class names and packages (ending with .*) of the USING statements
  private final List<String> usings = new ArrayList<>();
  private final Map<String, Event> events = new HashMap<>();
  // The block of each CAN-FIND, the scope of its record
  private final Map<JPNode, Block> canFindBlocks = new HashMap<>();
  // The database of temp-tables and work-tables
  private static final IDatabase TEMP_DATABASE = () -> "temp-db";
  private TypeInfo typeInfo;

  TreeParser(ParseUnit unit) {
    this.unit = unit;
  }

  TypeInfo getTypeInfo() {
    return typeInfo;
  }

  TreeParserRootSymbolScope run(JPNode root) {
    for (JPNode using : root.queryStateHead(ABLNodeType.USING)) {
      usings.add(using.getFirstChild().getText());
    }
    for (JPNode n : root.query(ABLNodeType.TYPE_NAME)) {
      if (n.getParent().getNodeType() != ABLNodeType.USING) {
        ((TypeNameNode) n).setQualName(qualified(n.getText()));
      }
    }
    Block rootBlock = new Block(root, null, rootScope);
    rootScope.setRootBlock(rootBlock);
    Routine main = new Routine(unit.getIncludeFileName(0), rootScope, rootScope, ABLNodeType.PROGRAM_ROOT);
    main.setDefineNode(root);
    rootScope.setRoutine(main);
    rootScope.add(main);
    for (JPNode n : root.getDirectChildren()) {
      visit(n, rootScope, rootBlock);
    }
    main.setExecutionGraph(executionGraph(root));
    raiseBufferScopes(root);
    callTypes(root);
    Document xref = unit.getSupport().getCrossReference().getDocument();
    if (xref != null) {
      attachCrossReference(root, xref);
    }
    return rootScope;
  }

  /**
   * The indexes that the compiler chose for each record search (SEARCH), and the fields it sorts on
   * without an index (SORT-ACCESS), on the RECORD_NAME nodes of the record phrases at that line of that file (file N of
   * the XREF is the main file for 1, else the include file of index N - 1).
   */
  private static void attachCrossReference(JPNode root, Document xref) {
    NodeList refs = xref.getElementsByTagName("Reference");
    for (int zz = 0; zz < refs.getLength(); zz++) {
      Element ref = (Element) refs.item(zz);
      String type = ref.getAttribute("Reference-type");
      String fileNum = value(ref, "File-num");
      if (!("SEARCH".equals(type) || "SORT-ACCESS".equals(type))) {
        continue;
      }
      int fileIndex = fileNum.isEmpty() ? 0 : Integer.parseInt(fileNum) - 1;
      String table = ref.getAttribute("Object-identifier");
      table = table.substring(table.indexOf('.') + 1);
      int line = Integer.parseInt(value(ref, "Line-num"));
      String context = value(ref, "Object-context");
      for (JPNode n : root.query(ABLNodeType.RECORD_NAME)) {
        RecordNameNode rec = (RecordNameNode) n;
        String name = rec.getTableBuffer() == null ? rec.getText() : rec.getTableBuffer().getTable().getName();
        // The record of a record phrase, not the table after OF
        if (rec.getFileIndex() == fileIndex && rec.getLine() == line && name.equalsIgnoreCase(table)
            && rec.getParent().getNodeType() == ABLNodeType.RECORD_SEARCH) {
          if ("SEARCH".equals(type)) {
            rec.getSearchIndexes().add(new Pair<>(table + "." + context, "WHOLE-INDEX".equals(value(ref, "Detail"))));
          } else {
            rec.getSortAccess().add(context);
          }
        }
      }
    }
  }

  /**
   * An attribute of the element, or the text of its child element of that name.
   */
  private static String value(Element elem, String name) {
    if (elem.hasAttribute(name)) {
      return elem.getAttribute(name);
    }
    NodeList list = elem.getElementsByTagName(name);
    return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
  }

  private void visit(JPNode node, TreeParserSymbolScope scope, Block block) {
    TreeParserSymbolScope currScope = scope;
    Block currBlock = block;
    ABLNodeType type = node.getNodeType();
    if (ROUTINES.contains(type) && (node.isStateHead() || !node.isNatural())) {
      currScope = new TreeParserSymbolScope(rootScope);
      currBlock = new Block(node, block, currScope);
      currScope.setRootBlock(currBlock);
      routine(node, currScope);
    } else if (type == ABLNodeType.CATCH && node.isStateHead()) {
      currScope = new TreeParserSymbolScope(scope);
      currBlock = new Block(node, block, currScope);
      currScope.setRootBlock(currBlock);
      JPNode id = node.findDirectChild(ABLNodeType.ID);
      addVariable(id, currScope, Variable.Type.VARIABLE, typeOf(node));
    } else if (BLOCKS.contains(type) && node.isStateHead()) {
      currBlock = new Block(node, block, scope);
    } else if ((type == ABLNodeType.CLASS || type == ABLNodeType.INTERFACE || type == ABLNodeType.ENUM) && node.isStateHead()) {
      classDefinition(node);
    } else if (type == ABLNodeType.DEFINE) {
      define(node, scope);
    } else if (type == ABLNodeType.VAR && node.isStateHead()) {
      var(node, scope);
    } else if (type == ABLNodeType.RECORD_NAME) {
      recordName((RecordNameNode) node, scope, block);
    } else if (type == ABLNodeType.FIELD_REF) {
      fieldRef(node, scope, block);
    } else if (type == ABLNodeType.ATTRIBUTE_REF && node.getFirstChild().getNodeType() == ABLNodeType.SYSTEM_HANDLE_REF
        && node.getFirstChild().getFirstChild().getNodeType() == ABLNodeType.THISOBJECT && node.getNumberOfChildren() > 2) {
      // THIS-OBJECT:member, a variable or property of the class, whatever the routine defines
      Variable member = rootScope.lookupVariable(node.getDirectChildren().get(2).getText());
      if (member != null) {
        node.setSymbol(member);
        ((ExpressionNode) node).setDataType(member.getDataType());
        access(member, node);
      }
    }
    if ((type == ABLNodeType.ON || type == ABLNodeType.TRIGGER) && node.isStateHead()) {
      triggerBuffers(node, scope);
    }
    if (node.getBlock() == null && currBlock != block) {
      node.setBlock(currBlock);
    }
    // A block statement is enclosed in its own block
    if (node.isStateHead()) {
      node.setEnclosingBlock(currBlock);
    }
    for (JPNode child : node.getDirectChildren()) {
      visit(child, currScope, currBlock);
    }
  }

  private void classDefinition(JPNode node) {
    JPNode name = node.findDirectChild(ABLNodeType.TYPE_NAME);
    boolean isAbstract = node.findDirectChild(ABLNodeType.ABSTRACT) != null;
    boolean serializable = node.findDirectChild(ABLNodeType.SERIALIZABLE) != null;
    rootScope.setClass(name.getText(), node.getNodeType() == ABLNodeType.INTERFACE, isAbstract, serializable);
    List<String> interfaces = new ArrayList<>();
    String parent = null;
    for (JPNode n : node.getDirectChildren()) {
      JPNode next = n.getNextSibling();
      if (n.getNodeType() == ABLNodeType.INHERITS && next != null && node.getNodeType() != ABLNodeType.INTERFACE) {
        parent = ((TypeNameNode) next).getQualName();
      } else if (n.getNodeType() == ABLNodeType.IMPLEMENTS || n.getNodeType() == ABLNodeType.INHERITS) {
        // The interfaces that a class implements, or that an interface inherits
        for (JPNode i = next; i != null && i.getNodeType() != ABLNodeType.LEXCOLON; i = i.getNextSibling()) {
          if (i instanceof TypeNameNode) {
            interfaces.add(((TypeNameNode) i).getQualName());
          }
        }
      }
    }
    if (node.getNodeType() == ABLNodeType.ENUM) {
      parent = "Progress.Lang.Enum";
    }
    typeInfo = new TypeInfo(name.getText(), parent == null ? "Progress.Lang.Object" : parent, interfaces.toArray(new String[0]));
    if (node.getNodeType() == ABLNodeType.ENUM) {
      typeInfo.addMethod("GetValue", DataType.INT64);
    }
  }

  private void routine(JPNode node, TreeParserSymbolScope scope) {
    JPNode id = node.findDirectChild(ABLNodeType.ID);
    String name = id == null ? node.getText() : id.getText();
    Routine routine = new Routine(name, rootScope, scope, node.getNodeType());
    routine.setDefineNode(node);
    scope.setRoutine(routine);
    rootScope.add(routine);
    if (id != null && (node.getNodeType() == ABLNodeType.FUNCTION || node.getNodeType() == ABLNodeType.METHOD)) {
      // The type after the function name (and RETURNS), before the method name
      JPNode returns = node.getNodeType() == ABLNodeType.METHOD ? id.getPreviousSibling() : id.getNextSibling();
      // Before EXTENT [n]
      while (returns != null && node.getNodeType() == ABLNodeType.METHOD && (returns.getNodeType() == ABLNodeType.NUMBER
          || returns.getNodeType() == ABLNodeType.EXTENT)) {
        returns = returns.getPreviousSibling();
      }
      if (returns != null && returns.getNodeType() == ABLNodeType.RETURNS) {
        returns = returns.getNextSibling();
      }
      routine.setReturnDatatype(returns == null ? DataType.VOID : dataType(returns));
    }
    JPNode params = node.findDirectChild(ABLNodeType.PARAMETER_LIST);
    for (JPNode item : params == null ? new ArrayList<JPNode>() : params.getDirectChildren(ABLNodeType.PARAMETER_ITEM)) {
      JPNode record = item.findDirectChild(ABLNodeType.RECORD_NAME);
      JPNode paramId = item.findDirectChild(ABLNodeType.ID);
      if (item.findDirectChild(ABLNodeType.BUFFER) != null && record != null) {
        // BUFFER b FOR table
        routine.getParameters().add(new Parameter(defineBuffer(paramId, lookupTable(record.getText()), scope), item));
      } else if (item.findDirectChild(ABLNodeType.TABLE) != null || item.findDirectChild(ABLNodeType.DATASET) != null) {
        // TABLE FOR temp-table, DATASET FOR dataset
        routine.getParameters().add(new Parameter(record == null ? null : buffer(record.getText(), scope), item));
      } else {
        boolean handle = item.findDirectChild(ABLNodeType.TABLEHANDLE) != null || item.findDirectChild(ABLNodeType.DATASETHANDLE) != null;
        Variable v = addVariable(paramId, scope, Variable.Type.PARAMETER, handle ? DataType.HANDLE : typeOf(item));
        addModifiers(v, item);
        routine.getParameters().add(new Parameter(v, item));
      }
    }
    routine.setExecutionGraph(executionGraph(node));
    if (typeInfo != null && node.getNodeType() == ABLNodeType.METHOD) {
      DataType[] paramTypes = routine.getParameters().stream().map(p -> p.getSymbol() instanceof Variable ? ((Variable) p.getSymbol()).getDataType() : DataType.UNKNOWN).toArray(DataType[]::new);
      typeInfo.addMethod(name, routine.getReturnDatatypeNode(), paramTypes);
    }
  }

  /**
   * The full name of a class: as written when it has a package, else through the USING statements.
   */
  private String qualified(String name) {
    if (name.indexOf('.') >= 0) {
      return name;
    }
    for (String using : usings) {
      if (using.toLowerCase(Locale.ROOT).endsWith("." + name.toLowerCase(Locale.ROOT))) {
        return using;
      }
      String candidate = using.endsWith(".*") ? using.substring(0, using.length() - 1) + name : null;
      if (candidate != null && unit.getSession().getTypeInfo(candidate) != null) {
        return candidate;
      }
    }
    return name;
  }

  private DataType typeOf(JPNode node) {
    JPNode as = node.findDirectChild(ABLNodeType.AS);
    JPNode next = as == null ? null : as.getNextSibling();
    if (next != null && next.getNodeType() == ABLNodeType.CLASS) {
      next = next.getNextSibling();
    }
    if (next == null) {
      return DataType.UNKNOWN;
    }
    DataType type = DataType.get(next.getText());
    return type.getClassName() == null ? type : DataType.ofClass(qualified(next.getText()));
  }

  /**
   * The data type of a built-in type keyword or of a class name.
   */
  private static DataType dataType(JPNode typeNode) {
    return typeNode instanceof TypeNameNode ? DataType.get(((TypeNameNode) typeNode).getQualName()) : DataType.get(typeNode.getText());
  }

  private Variable addVariable(JPNode id, TreeParserSymbolScope scope, Variable.Type type, DataType dataType) {
    Variable v = new Variable(id.getText(), scope, type, dataType);
    v.setDefineNode(id);
    id.setSymbol(v);
    scope.add(v);
    return v;
  }

  private static void addModifiers(Variable v, JPNode node) {
    for (JPNode n : node.getDirectChildren()) {
      switch (n.getNodeType()) {
        case INPUT: v.addModifier(Modifier.INPUT); break;
        case OUTPUT: v.addModifier(Modifier.OUTPUT); break;
        case INPUTOUTPUT: v.addModifier(Modifier.INPUT_OUTPUT); break;
        case PUBLIC: v.addModifier(Modifier.PUBLIC); break;
        case PRIVATE: v.addModifier(Modifier.PRIVATE); break;
        case PROTECTED: v.addModifier(Modifier.PROTECTED); break;
        case PACKAGEPRIVATE: v.addModifier(Modifier.PACKAGE_PRIVATE); break;
        case PACKAGEPROTECTED: v.addModifier(Modifier.PACKAGE_PROTECTED); break;
        case STATIC: v.addModifier(Modifier.STATIC); break;
        case NEW: v.addModifier(Modifier.NEW); break;
        case GLOBAL: v.addModifier(Modifier.GLOBAL); break;
        case SHARED: v.addModifier(Modifier.SHARED); break;
        case NOUNDO: v.addModifier(Modifier.NOUNDO); break;
        default:
          break;
      }
    }
  }

  /**
   * VAR [modifiers] type name [= value], name [= value] ...
   */
  private static void var(JPNode node, TreeParserSymbolScope scope) {
    JPNode typeNode = node.getDirectChildren().stream().filter(n -> n instanceof TypeNameNode || DataType.get(n.getText()).getClassName() == null)
        .filter(n -> n.getNodeType() != ABLNodeType.VAR).findFirst().orElse(null);
    DataType dataType = typeNode == null ? DataType.UNKNOWN : dataType(typeNode);
    for (JPNode id : node.getDirectChildren(ABLNodeType.ID)) {
      Variable v = new Variable(id.getText(), scope, Variable.Type.VARIABLE, dataType);
      v.setDefineNode(id);
      id.setSymbol(v);
      scope.add(v);
      addModifiers(v, node);
      JPNode next = id.getNextSibling();
      v.setInitialValue(next != null && next.getNodeType() == ABLNodeType.EQUAL ? initialValue(next.getNextSibling(), dataType) : null);
    }
  }

  private void define(JPNode node, TreeParserSymbolScope scope) {
    ABLNodeType kind = node.asIStatement().getNodeType2();
    boolean parameter = kind == ABLNodeType.PARAMETER;
    // DEFINE PARAMETER BUFFER b FOR table
    if (parameter && node.findDirectChild(ABLNodeType.BUFFER) != null) {
      kind = ABLNodeType.BUFFER;
    }
    JPNode id = node.getIdNode();
    if (kind == ABLNodeType.PARAMETER && scope.getRoutine() != null
        && (node.findDirectChild(ABLNodeType.TABLE) != null || node.findDirectChild(ABLNodeType.DATASET) != null)) {
      // DEFINE PARAMETER TABLE FOR temp-table, DATASET FOR dataset
      JPNode record = node.findDirectChild(ABLNodeType.RECORD_NAME);
      scope.getRoutine().getParameters().add(new Parameter(record == null ? null : buffer(record.getText(), scope), node));
      return;
    }
    if (id == null) {
      return;
    }
    if (kind == ABLNodeType.ENUM && typeInfo != null) {
      // The members of an enum: properties of the enum's type
      node.getDirectChildren(ABLNodeType.ID).forEach(m -> typeInfo.addProperty(m.getText(), DataType.ofClass(typeInfo.getTypeName())));
    }
    if (kind == ABLNodeType.VARIABLE || kind == ABLNodeType.PARAMETER || kind == ABLNodeType.PROPERTY) {
      Variable.Type type = kind == ABLNodeType.VARIABLE ? Variable.Type.VARIABLE
          : (kind == ABLNodeType.PARAMETER ? Variable.Type.PARAMETER : Variable.Type.PROPERTY);
      Variable like = likeVariable(node, scope);
      IField likeField = like == null ? likeField(node, scope) : null;
      boolean handle = node.findDirectChild(ABLNodeType.TABLEHANDLE) != null || node.findDirectChild(ABLNodeType.DATASETHANDLE) != null;
      Variable v = addVariable(id, scope, type, handle ? DataType.HANDLE
          : (like != null ? like.getDataType() : (likeField != null ? likeField.getDataType() : typeOf(node))));
      v.setLikeSymbol(like);
      v.setGraphicalComponent(!node.query(ABLNodeType.VIEWAS).isEmpty());
      addModifiers(v, node);
      JPNode initial = node.findDirectChild(ABLNodeType.INITIAL);
      v.setInitialValue(initial == null ? null : initialValue(initial.getNextSibling(), v.getDataType()));
      if (type == Variable.Type.PROPERTY && typeInfo != null) {
        typeInfo.addProperty(id.getText(), v.getDataType());
      }
      Routine routine = scope.getRoutine();
      if (type == Variable.Type.PARAMETER && routine != null) {
        routine.getParameters().add(new Parameter(v, node));
      }
    } else if (kind == ABLNodeType.TEMPTABLE || kind == ABLNodeType.WORKTABLE) {
      Table table = new Table(id.getText(), kind == ABLNodeType.TEMPTABLE ? ITable.TEMP_TABLE : ITable.WORK_TABLE, TEMP_DATABASE,
          node.findDirectChild(ABLNodeType.NOUNDO) != null);
      for (JPNode n : node.getDirectChildren()) {
        JPNode name = n.getNextSibling();
        if (n.getNodeType() == ABLNodeType.FIELD && name != null) {
          JPNode as = name.getNextSibling();
          table.addField(name.getText(), as != null && as.getNodeType() == ABLNodeType.AS && as.getNextSibling() != null
              ? DataType.get(as.getNextSibling().getText()) : DataType.UNKNOWN);
        } else if (n.getNodeType() == ABLNodeType.INDEX && n.getFirstChild() != null) {
          // INDEX name [IS [UNIQUE] [PRIMARY]] field [ASCENDING | DESCENDING] ...
          boolean unique = false;
          List<String> fields = new ArrayList<>();
          for (JPNode f = name; f != null && f.getNodeType() != ABLNodeType.INDEX && f.getNodeType() != ABLNodeType.FIELD
              && f.getNodeType() != ABLNodeType.PERIOD; f = f.getNextSibling()) {
            unique |= f.getNodeType() == ABLNodeType.UNIQUE;
            if (f.getNodeType() == ABLNodeType.ID) {
              fields.add(f.getText());
            }
          }
          Table.Index index = table.addIndex(n.getFirstChild().getText(), unique);
          fields.forEach(index::addField);
        } else if ((n.getNodeType() == ABLNodeType.LIKE || n.getNodeType() == ABLNodeType.LIKESEQUENTIAL) && n.getFirstChild() != null) {
          ITable like = lookupTable(n.getFirstChild().getText());
          for (IField field : like == null ? new ArrayList<IField>() : like.getFieldSet()) {
            table.addField(field.getName(), field.getDataType());
          }
          List<JPNode> useIndexes = node.getDirectChildren(ABLNodeType.USEINDEX);
          for (JPNode useIndex : useIndexes) {
            useIndex.getFirstChild().setInvalidUseIndex(like != null && like.lookupIndex(useIndex.getFirstChild().getText()) == null);
          }
          // The indexes that USE-INDEX names, else all of them unless the definition has its own
          boolean ownIndexes = node.findDirectChild(ABLNodeType.INDEX) != null;
          for (IIndex index : like == null ? new ArrayList<IIndex>() : like.getIndexes()) {
            if (useIndexes.isEmpty() ? !ownIndexes
                : useIndexes.stream().anyMatch(u -> u.getFirstChild().getText().equalsIgnoreCase(index.getName()))) {
              Table.Index copy = table.addIndex(index.getName(), index.isUnique());
              index.getFields().forEach(f -> copy.addField(f.getName()));
            }
          }
        }
      }
      tempTables.put(id.getText().toLowerCase(Locale.ROOT), table);
      TableBuffer buffer = defaultBuffer(table);
      buffer.setDefineNode(id);
      id.setSymbol(buffer);
    } else if (kind == ABLNodeType.EVENT) {
      Event event = new Event(id.getText(), scope);
      event.setDefineNode(id);
      id.setSymbol(event);
      events.put(id.getText().toLowerCase(Locale.ROOT), event);
    } else if (kind == ABLNodeType.BUFFER) {
      JPNode forNode = node.findDirectChild(ABLNodeType.FOR);
      JPNode tableName = forNode == null ? null : forNode.getNextSibling();
      ITable table = tableName == null ? null : lookupTable(tableName.getText());
      TableBuffer buffer = defineBuffer(id, table, scope);
      if (parameter && scope.getRoutine() != null) {
        scope.getRoutine().getParameters().add(new Parameter(buffer, node));
      }
    }
  }

  /**
   * The variable named in the LIKE phrase, null without one.
   */
  private static Variable likeVariable(JPNode node, TreeParserSymbolScope scope) {
    JPNode like = node.findDirectChild(ABLNodeType.LIKE);
    return like == null || like.getFirstChild() == null ? null : scope.lookupVariable(like.getFirstChild().getLastDescendant().getText());
  }

  /**
   * The field named in the LIKE phrase, null without one.
   */
  private IField likeField(JPNode node, TreeParserSymbolScope scope) {
    JPNode like = node.findDirectChild(ABLNodeType.LIKE);
    String name = like == null || like.getFirstChild() == null ? "" : like.getFirstChild().getLastDescendant().getText();
    int dot = name.lastIndexOf('.');
    TableBuffer buffer = dot > 0 ? buffer(name.substring(0, dot), scope) : null;
    return buffer != null && buffer.getTable() instanceof Table ? ((Table) buffer.getTable()).lookupField(name.substring(dot + 1)) : null;
  }

  /**
   * The initial value of a literal: a string, Boolean, CONSTANT_ZERO, CONSTANT_NULL or a number's text.
   */
  private static Object initialValue(JPNode literal, DataType dataType) {
    JPNode value = literal != null && literal.getNodeType() == ABLNodeType.CONSTANT_REF ? literal.getFirstChild() : literal;
    if (value == null) {
      return null;
    }
    switch (value.getNodeType()) {
      case QSTRING:
        return ProgressString.dequote(value.getText());
      case UNKNOWNVALUE:
        return Variable.CONSTANT_NULL;
      case TRUE: case YES:
        return Boolean.TRUE;
      case FALSE: case NO:
        return Boolean.FALSE;
      case NUMBER:
        boolean numeric = dataType.getPrimitive() == PrimitiveDataType.INTEGER
            || dataType.getPrimitive() == PrimitiveDataType.INT64 || dataType.getPrimitive() == PrimitiveDataType.DECIMAL;
        return numeric && Double.parseDouble(value.getText()) == 0 ? Variable.CONSTANT_ZERO : value.getText();
      default:
        return value.getText();
    }
  }

  private ITable lookupTable(String name) {
    Table tt = tempTables.get(name.toLowerCase(Locale.ROOT));
    return tt != null ? tt : unit.getSession().getSchema().lookupTable(name);
  }

  private TableBuffer defaultBuffer(ITable table) {
    return defaultBuffers.computeIfAbsent(table, t -> {
      TableBuffer buffer = new TableBuffer(t.getName(), rootScope, t, true);
      rootScope.add(buffer);
      return buffer;
    });
  }

  /**
   * The buffer of that name, or the default buffer of that table.
   */
  private TableBuffer buffer(String name, TreeParserSymbolScope scope) {
    TableBuffer buffer = scope.lookupBuffer(name);
    if (buffer == null || buffer.isDefault()) {
      ITable table = lookupTable(name);
      buffer = table == null ? null : defaultBuffer(table);
    }
    return buffer;
  }

  /**
   * The NEW and OLD [BUFFER] names of a database trigger: buffers of the table after OF.
   */
  private void triggerBuffers(JPNode node, TreeParserSymbolScope scope) {
    JPNode record = node.findDirectChild(ABLNodeType.RECORD_NAME);
    for (JPNode id : record == null ? new ArrayList<JPNode>() : node.getDirectChildren(ABLNodeType.ID)) {
      defineBuffer(id, lookupTable(record.getText()), scope);
    }
  }

  /**
   * A buffer of the table, named and defined by the node; null where the table is not known.
   */
  private TableBuffer defineBuffer(JPNode id, ITable table, TreeParserSymbolScope scope) {
    if (table == null) {
      return null;
    }
    TableBuffer buffer = new TableBuffer(id.getText(), scope, table, false);
    buffer.setDefineNode(id);
    id.setSymbol(buffer);
    scope.add(buffer);
    return buffer;
  }

  private void recordName(RecordNameNode node, TreeParserSymbolScope scope, Block block) {
    TableBuffer buffer = buffer(node.getText(), scope);
    JPNode stmt = node.getStatement();
    // The table of DEFINE [PARAMETER] BUFFER ... FOR, of a temp-table's LIKE and of DISABLE TRIGGERS is no use of a buffer
    boolean definition = stmt != null && ((stmt.getNodeType() == ABLNodeType.DEFINE && EnumSet.of(ABLNodeType.BUFFER,
        ABLNodeType.PARAMETER, ABLNodeType.TEMPTABLE, ABLNodeType.WORKTABLE).contains(stmt.asIStatement().getNodeType2()))
        || stmt.getNodeType() == ABLNodeType.DISABLE);
    if (buffer != null) {
      node.setTableBuffer(buffer);
      node.setSymbol(buffer);
      buffer.noteReference();
      if (!definition) {
        node.setBufferScope(new BufferScope(buffer, scopeBlock(node, block)));
        usedBuffers.computeIfAbsent(buffer, k -> new HashSet<>()).add(node.getBufferScope().getBlock());
      }
    }
  }

  /**
   * The types of calls: a user function its RETURNS type, a method the return type of the method of its class (of
   * this class for a local method), a property of an object its type, inner calls first; NEW its class, THIS-OBJECT
   * and SUPER this class and its parent.
   */
  private void callTypes(JPNode root) {
    List<JPNode> calls = root.query(ABLNodeType.USER_FUNC, ABLNodeType.LOCAL_METHOD_REF, ABLNodeType.METHOD_REF, ABLNodeType.ATTRIBUTE_REF);
    Collections.reverse(calls);
    for (JPNode call : calls) {
      DataType type = null;
      if (call.getNodeType() == ABLNodeType.ATTRIBUTE_REF) {
        type = call.getFirstChild().isIExpression() && call.getNumberOfChildren() > 2 ? memberType(receiverClass(call.getFirstChild()),
            call.getDirectChildren().get(2).getText(), true) : null;
        if (type == null) {
          continue;
        }
      } else if (call.getNodeType() == ABLNodeType.METHOD_REF) {
        type = call.getFirstChild().isIExpression() ? memberType(receiverClass(call.getFirstChild()),
            ((MethodCallNode) call).getMethodName(), false) : null;
      } else {
        for (Routine routine : rootScope.getRoutines()) {
          if (routine.getName().equalsIgnoreCase(call.getText()) && routine.getNodeType() != ABLNodeType.PROGRAM_ROOT) {
            type = routine.getReturnDatatypeNode();
          }
        }
        if (type == null && typeInfo != null) {
          type = memberType(typeInfo.getParentTypeName(), call.getText(), false);
        }
      }
      ((ExpressionNode) call).setDataType(type == null ? DataType.UNKNOWN : type);
    }
    for (JPNode n : root.query(ABLNodeType.SYSTEM_HANDLE_REF, ABLNodeType.NEW)) {
      JPNode first = n.getFirstChild();
      if (n.getNodeType() == ABLNodeType.NEW && first instanceof TypeNameNode) {
        ((ExpressionNode) n).setDataType(DataType.ofClass(((TypeNameNode) first).getQualName()));
      } else if (typeInfo != null && first != null && (first.getNodeType() == ABLNodeType.THISOBJECT || first.getNodeType() == ABLNodeType.SUPER)) {
        ((ExpressionNode) n).setDataType(DataType.ofClass(first.getNodeType() == ABLNodeType.THISOBJECT ? typeInfo.getTypeName()
            : typeInfo.getParentTypeName()));
      }
    }
  }

  /**
   * The class of the object before ':', or the class that a static reference names.
   */
  private String receiverClass(JPNode receiver) {
    return receiver instanceof FieldRefNode && ((FieldRefNode) receiver).isStaticReference()
        ? qualified(receiver.getLastDescendant().getText()) : receiver.asIExpression().getDataType().getClassName();
  }

  /**
   * The return type of a method, or the type of a property, of a class or of its parents, null where it is not known.
   */
  private DataType memberType(String className, String member, boolean property) {
    ITypeInfo info = className == null ? null : unit.getSession().getTypeInfo(className);
    for (int depth = 0; info != null && depth < 20; depth++) {
      DataType type = property && info instanceof TypeInfo ? ((TypeInfo) info).getPropertyType(member) : null;
      if (type != null) {
        return type;
      }
      for (IMethodElement m : info.getMethods()) {
        if (!property && m.getName().equalsIgnoreCase(member)) {
          return m.getReturnType();
        }
      }
      info = info.getParentTypeName() == null ? null : unit.getSession().getTypeInfo(info.getParentTypeName());
    }
    return null;
  }

  /**
   * The block that scopes a record: its CAN-FIND, else the nearest block that is not a DO without FOR or PRESELECT.
   */
  private Block scopeBlock(JPNode node, Block block) {
    for (JPNode n = node.getParent(); n != null && !n.isStateHead(); n = n.getParent()) {
      if (n.getNodeType() == ABLNodeType.CANFIND) {
        return canFindBlocks.computeIfAbsent(n, k -> new Block(k, block, block.getSymbolScope()));
      }
    }
    return scoping(block);
  }

  /**
   * The block itself, else the nearest block around it that can scope a record (not a DO without FOR or PRESELECT).
   */
  private static Block scoping(Block block) {
    Block scoping = block;
    while (scoping.getParentBlock() != null && scoping.getNode().getNodeType() == ABLNodeType.DO
        && scoping.getNode().findDirectChild(ABLNodeType.FOR) == null && scoping.getNode().findDirectChild(ABLNodeType.PRESELECT) == null) {
      scoping = scoping.getParentBlock();
    }
    return scoping;
  }

  /**
   * A buffer referenced inside the block of its own FOR, DO or REPEAT record phrase belongs to the innermost such
   * block. Referenced in more than one block of a routine otherwise, it is scoped as ABL raises it: to the block that
   * holds all those references, with the blocks of its record phrases inside that block. The record of a CAN-FIND
   * keeps its own scope.
   */
  private static void raiseBufferScopes(JPNode root) {
    Map<List<Object>, List<JPNode>> groups = new LinkedHashMap<>();
    for (JPNode n : root.query2(JPNode::hasBufferScope)) {
      Block block = n.getBufferScope().getBlock();
      if (block.getNode().getNodeType() != ABLNodeType.CANFIND) {
        Block routine = block;
        while (routine.getParentBlock() != null && !ROUTINES.contains(routine.getNode().getNodeType())) {
          routine = routine.getParentBlock();
        }
        groups.computeIfAbsent(List.of(n.getBufferScope().getSymbol(), routine), k -> new ArrayList<>()).add(n);
      }
    }
    for (List<JPNode> refs : groups.values()) {
      Block common = null;
      List<Block> phraseBlocks = new ArrayList<>();
      for (JPNode n : refs) {
        if (n.getNodeType() == ABLNodeType.RECORD_NAME && n.getStatement() == n.getBufferScope().getBlock().getNode()
            && EnumSet.of(ABLNodeType.RECORD_SEARCH, ABLNodeType.FOR).contains(n.getParent().getNodeType())) {
          phraseBlocks.add(n.getBufferScope().getBlock());
        }
      }
      for (JPNode n : refs) {
        Block b = n.getBufferScope().getBlock();
        Block phrase = null;
        for (Block p : phraseBlocks) {
          phrase = isWithin(b, p) && (phrase == null || isWithin(p, phrase)) ? p : phrase;
        }
        if (phrase != null && phrase != b) {
          n.setBufferScope(new BufferScope(n.getBufferScope().getSymbol(), phrase));
        }
        common = phrase != null ? common : (common == null ? b : commonBlock(common, b));
      }
      for (JPNode n : refs) {
        if (common != null && n.getBufferScope().getBlock() != common && isWithin(n.getBufferScope().getBlock(), common)) {
          n.setBufferScope(new BufferScope(n.getBufferScope().getSymbol(), common));
        }
      }
    }
  }

  private static boolean isWithin(Block block, Block outer) {
    Block b = block;
    while (b != null && b != outer) {
      b = b.getParentBlock();
    }
    return b == outer;
  }

  /**
   * The innermost block that holds both blocks and can scope a record (not a DO without FOR or PRESELECT).
   */
  private static Block commonBlock(Block first, Block second) {
    Block common = first;
    while (!isWithin(second, common)) {
      common = common.getParentBlock();
    }
    return scoping(common);
  }

  private void fieldRef(JPNode node, TreeParserSymbolScope scope, Block block) {
    JPNode id = node.getLastDescendant();
    String name = id.getText();
    Variable v = name.indexOf('.') < 0 ? scope.lookupVariable(name) : null;
    if (v != null) {
      node.setSymbol(v);
      access(v, node);
      return;
    }
    if (events.containsKey(name.toLowerCase(Locale.ROOT))) {
      node.setSymbol(events.get(name.toLowerCase(Locale.ROOT)));
      return;
    }
    JPNode parent = node.getParent();
    if ((parent.getNodeType() == ABLNodeType.METHOD_REF || parent.getNodeType() == ABLNodeType.ATTRIBUTE_REF)
        && parent.getFirstChild() == node && unit.getSession().getTypeInfo(qualified(name)) != null) {
      ((FieldRefNode) node).setStaticReference(true);
      return;
    }
    int dot = name.lastIndexOf('.');
    // An unqualified field belongs to a record of its statement first, then to the buffers in scope where it stands
    List<TableBuffer> candidates = new ArrayList<>();
    for (JPNode rec : node.getStatement() == null ? new ArrayList<JPNode>() : node.getStatement().queryCurrentStatement(ABLNodeType.RECORD_NAME)) {
      if (rec.getTableBuffer() != null && rec.hasBufferScope()) {
        candidates.add(rec.getTableBuffer());
      }
    }
    usedBuffers.forEach((buffer, blocks) -> {
      if (blocks.stream().anyMatch(b -> isWithin(block, b))) {
        candidates.add(buffer);
      }
    });
    // A qualified field names its buffer or table, with or without the database name
    String qualifier = dot < 0 ? null : name.substring(name.lastIndexOf('.', dot - 1) + 1, dot);
    TableBuffer named = dot > 0 ? buffer(name.substring(0, dot), scope) : null;
    candidates.add(0, named);
    for (TableBuffer buffer : candidates) {
      // The buffer that the qualifier names, also by an abbreviated table name
      if (buffer != null && (dot < 0 || buffer == named || buffer.getName().equalsIgnoreCase(qualifier)
          || buffer.getTable().getName().equalsIgnoreCase(qualifier))) {
        IField field = buffer.getTable() instanceof Table ? ((Table) buffer.getTable()).lookupField(name.substring(dot + 1)) : null;
        if (field != null) {
          FieldBuffer fb = new FieldBuffer(scope, buffer, field);
          node.setSymbol(fb);
          node.setTableBuffer(buffer);
          node.setBufferScope(new BufferScope(buffer, scopeBlock(node, block)));
          buffer.noteReference();
          usedBuffers.computeIfAbsent(buffer, k -> new HashSet<>()).add(node.getBufferScope().getBlock());
          return;
        }
      }
    }
  }

  /**
   * A read, a write or a reference of the variable at the node; an array element is the variable.
   */
  private static void access(Variable v, JPNode node) {
    JPNode stmt = node.getStatement();
    JPNode ref = node.getParent().getNodeType() == ABLNodeType.ARRAY_REFERENCE && node.getParent().getFirstChild() == node
        ? node.getParent() : node;
    boolean form = stmt != null && (stmt.getNodeType() == ABLNodeType.FORMAT
        || (stmt.getNodeType() == ABLNodeType.DEFINE && stmt.asIStatement().getNodeType2() == ABLNodeType.FRAME));
    if (form || (stmt != null && stmt.getNodeType() == ABLNodeType.DISPLAY)) {
      v.setReferencedInFrame(true);
    }
    if (node.getParent().getNodeType() == ABLNodeType.LIKE) {
      v.noteReference();
    } else if (isTarget(ref)) {
      v.noteWrite();
      // UPDATE shows the value before it assigns it; +=, -=, *= and /= read it
      JPNode previous = ref.getPreviousSibling();
      if (ref.getParent().getNodeType() == ABLNodeType.UPDATE || (previous != null && previous.getNodeType() == ABLNodeType.UPDATE)
          || (ref.getParent().getNodeType() == ABLNodeType.LEFT_PART
          && ref.getParent().getParent().getNodeType() != ABLNodeType.EQUAL)) {
        v.noteRead();
      }
    } else if (isOutputParameter(ref)) {
      v.noteWrite();
      v.setAssignedFromOutputParam(true);
    } else if (!form) {
      // A mention in a frame definition is neither a read nor a write
      v.noteRead();
    }
  }

  /**
   * The target of an assignment (also the variable of a function on its left side), of ASSIGN of a screen value, of
   * CREATE (a handle), of SET in RUN ... SET, of UPDATE in MESSAGE, of COPY-LOB ... TO, of UPDATE, SET or PROMPT-FOR, of
   * SYSTEM-DIALOG GET-FILE and GET-DIR, of GET-KEY-VALUE ... VALUE.
   */
  private static boolean isTarget(JPNode node) {
    JPNode parent = node.getParent();
    JPNode previous = node.getPreviousSibling();
    return parent.getNodeType() == ABLNodeType.LEFT_PART || isFunctionTarget(node)
        || (previous != null && (previous.getNodeType() == ABLNodeType.SET || previous.getNodeType() == ABLNodeType.UPDATE
            || (previous.getNodeType() == ABLNodeType.TO && parent.getNodeType() == ABLNodeType.COPYLOB)
            || ((previous.getNodeType() == ABLNodeType.GETFILE || previous.getNodeType() == ABLNodeType.GETDIR)
                && parent.getNodeType() == ABLNodeType.SYSTEMDIALOG)
            || (previous.getNodeType() == ABLNodeType.VALUE && parent.getNodeType() == ABLNodeType.GETKEYVALUE)))
        || (parent.getNodeType() == ABLNodeType.BLOCK_ITERATOR && parent.getFirstChild() == node)
        || (parent.isStateHead() && EnumSet.of(ABLNodeType.ASSIGN, ABLNodeType.CREATE, ABLNodeType.UPDATE, ABLNodeType.SET,
            ABLNodeType.PROMPTFOR, ABLNodeType.IMPORT).contains(parent.getNodeType()));
  }

  /**
   * The variable that a function on the left of an assignment changes: the second argument of ENTRY, the first of the
   * others (SUBSTRING, OVERLAY, SET-SIZE, PUT-LONG, EXTENT ...).
   */
  private static boolean isFunctionTarget(JPNode node) {
    JPNode item = node.getParent();
    JPNode function = item.getParent();
    return item.getNodeType() == ABLNodeType.PARAMETER_ITEM && item.getFirstChild() == node && function.getParent() != null
        && function.getParent().getNodeType() == ABLNodeType.LEFT_PART
        && function.getDirectChildren(ABLNodeType.PARAMETER_ITEM).indexOf(item) == (function.getNodeType() == ABLNodeType.ENTRY ? 1 : 0);
  }

  private static boolean isOutputParameter(JPNode node) {
    JPNode parent = node.getParent();
    JPNode mode = parent.getNodeType() == ABLNodeType.PARAMETER_ITEM ? parent.getFirstChild() : null;
    return mode != null && (mode.getNodeType() == ABLNodeType.OUTPUT || mode.getNodeType() == ABLNodeType.INPUTOUTPUT);
  }

  /**
   * The routine first, then its statements in source order (nested routines left out), each
   * leading to the next.
   */
  private static ExecutionGraph executionGraph(JPNode routineNode) {
    ExecutionGraph graph = new ExecutionGraph();
    graph.addVertex(routineNode);
    addStatements(graph, routineNode);
    for (int zz = 1; zz < graph.getVertices().size(); zz++) {
      graph.addEdge(zz - 1, zz);
    }
    return graph;
  }

  private static void addStatements(ExecutionGraph graph, JPNode node) {
    for (JPNode child : node.getDirectChildren()) {
      if (child.isStateHead() && ROUTINES.contains(child.getNodeType())) {
        continue;
      }
      if (child.isStateHead()) {
        graph.addVertex(child);
      }
      addStatements(graph, child);
    }
  }
}
