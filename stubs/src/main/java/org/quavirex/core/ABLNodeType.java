// Stand-in for the ABL parser library's node types: the keywords, the punctuation and literals of
// the lexer, and the synthetic node types of the parser.
package org.quavirex.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum ABLNodeType {
  ABSTRACT("ABSTRACT", 0, 'K'),
  ACCUMULATE("ACCUMULATE", 5, 'K'),
  AND("AND", 0, 'R'),
  ANNOTATION(null, 0, 'P'),
  ARRAY_REFERENCE(null, 0, 'S'),
  AS("AS", 0, 'K'),
  ASC("ASC", 0, 'K'),
  ASCENDING("ASCENDING", 3, 'K'),
  ASSIGN("ASSIGN", 0, 'R'),
  ATTRIBUTE_REF(null, 0, 'S'),
  AVAILABLE("AVAILABLE", 5, 'K'),
  BEFORETABLE("BEFORE-TABLE", 0, 'K'),
  BEGINS("BEGINS", 0, 'R'),
  BLOCKLEVEL("BLOCK-LEVEL", 0, 'K'),
  BLOCK_ITERATOR(null, 0, 'S'),
  BLOCK_LABEL(null, 0, 'P'),
  BREAK("BREAK", 0, 'K'),
  BROWSE("BROWSE", 0, 'K'),
  BUFFER("BUFFER", 0, 'K'),
  BUILTIN_FUNCTION(null, 0, 'S'),
  BUTTON("BUTTON", 0, 'K'),
  BY("BY", 0, 'R'),
  CANDO("CAN-DO", 0, 'K'),
  CANFIND("CAN-FIND", 0, 'R'),
  CASE("CASE", 0, 'R'),
  CAST("CAST", 0, 'K'),
  CATCH("CATCH", 0, 'K'),
  CHARACTER("CHARACTER", 4, 'K'),
  CLASS("CLASS", 0, 'K'),
  CLOSE("CLOSE", 0, 'K'),
  CODE_BLOCK(null, 0, 'S'),
  COLUMN("COLUMN", 3, 'K'),
  COMMA(",", 0, 'P'),
  COMMENT(null, 0, 'P'),
  COMPILER("COMPILER", 0, 'K'),
  CONSTANT_REF(null, 0, 'S'),
  CONSTRUCTOR("CONSTRUCTOR", 0, 'K'),
  CONTAINS("CONTAINS", 0, 'R'),
  COPYLOB("COPY-LOB", 0, 'K'),
  CREATE("CREATE", 0, 'R'),
  CURRENT("CURRENT", 0, 'K'),
  DATASET("DATASET", 0, 'K'),
  DATASETHANDLE("DATASET-HANDLE", 0, 'K'),
  DATASOURCE("DATA-SOURCE", 0, 'K'),
  DATE("DATE", 0, 'K'),
  DATETIME("DATETIME", 0, 'K'),
  DATETIMETZ("DATETIME-TZ", 0, 'K'),
  DECIMAL("DECIMAL", 3, 'K'),
  DEFINE("DEFINE", 3, 'R'),
  DELETE("DELETE", 3, 'R'),
  DESCENDING("DESCENDING", 4, 'K'),
  DESTRUCTOR("DESTRUCTOR", 0, 'K'),
  DISABLE("DISABLE", 0, 'R'),
  DISPLAY("DISPLAY", 4, 'R'),
  DO("DO", 0, 'R'),
  DOS("DOS", 0, 'R'),
  DOT_COMMENT(null, 0, 'P'),
  DOUBLECOLON("::", 0, 'P'),
  DYNAMICFUNCTION("DYNAMIC-FUNCTION", 0, 'K'),
  EACH("EACH", 0, 'R'),
  ELSE("ELSE", 0, 'R'),
  END("END", 0, 'R'),
  ENUM("ENUM", 0, 'K'),
  EQ("EQ", 0, 'R'),
  EQUAL("=", 0, 'P'),
  ERROR("ERROR", 0, 'K'),
  ERRORSTATUS("ERROR-STATUS", 10, 'K'),
  EVENT("EVENT", 0, 'K'),
  EXCLUSIVELOCK("EXCLUSIVE-LOCK", 9, 'R'),
  EXPR_STATEMENT(null, 0, 'S'),
  EXTENT("EXTENT", 0, 'K'),
  EXTERNAL("EXTERNAL", 0, 'K'),
  FALSE("FALSE", 0, 'R'),
  FIELDS("FIELDS", 5, 'K'),
  FIELD_REF(null, 0, 'S'),
  FILE("FILE", 0, 'K'),
  FILEINFORMATION("FILE-INFORMATION", 9, 'K'),
  FILENAME(null, 0, 'P'),
  FINALLY("FINALLY", 0, 'K'),
  FIND("FIND", 0, 'R'),
  FIRST("FIRST", 0, 'K'),
  FOR("FOR", 0, 'R'),
  FORMAT("FORMAT", 4, 'R'),
  FORM_ITEM(null, 0, 'S'),
  FORWARDS("FORWARDS", 7, 'K'),
  FRAME("FRAME", 0, 'R'),
  FROM("FROM", 0, 'R'),
  FUNCTION("FUNCTION", 0, 'R', 994),
  GE("GE", 0, 'R'),
  GET("GET", 0, 'K'),
  GLOBAL("GLOBAL", 0, 'K'),
  GLOBALDEFINE("&GLOBAL-DEFINE", 0, 'P'),
  GTHAN("GT", 0, 'R'),
  GTOREQUAL(">=", 0, 'P'),
  GTORLT("<>", 0, 'P'),
  HANDLE("HANDLE", 0, 'K'),
  HINT("HINT", 0, 'K'),
  ID(null, 0, 'P'),
  IF("IF", 0, 'R'),
  IMPORT("IMPORT", 0, 'R'),
  IN("IN", 0, 'R'),
  INCLUDEREFERENCE(null, 0, 'P'),
  INDEX("INDEX", 0, 'K'),
  INITIAL("INITIAL", 4, 'K'),
  INPUT("INPUT", 0, 'R'),
  INPUTOUTPUT("INPUT-OUTPUT", 0, 'R'),
  INT64("INT64", 0, 'K'),
  INTEGER("INTEGER", 3, 'K'),
  INTERFACE("INTERFACE", 0, 'K'),
  INVALID_NODE(null, 0, 'S'),
  LAST("LAST", 0, 'K'),
  LE("LE", 0, 'R'),
  LEAVE("LEAVE", 0, 'R'),
  LEFTANGLE("<", 0, 'P'),
  LEFTBRACE("{", 0, 'P'),
  LEFTBRACKET("[", 0, 'P'),
  LEFTPAREN("(", 0, 'P'),
  LEFT_PART(null, 0, 'S'),
  LENGTH("LENGTH", 0, 'K'),
  LEXCOLON(":", 0, 'P'),
  LIKE("LIKE", 0, 'R'),
  LIKESEQUENTIAL("LIKE-SEQUENTIAL", 0, 'K'),
  LOCAL_METHOD_REF(null, 0, 'S'),
  LOGICAL("LOGICAL", 3, 'K'),
  LONGCHAR("LONGCHAR", 0, 'K'),
  LOOKUP("LOOKUP", 0, 'K'),
  LTHAN("LT", 0, 'R'),
  LTOREQUAL("<=", 0, 'P'),
  MAP("MAP", 0, 'K'),
  MATCHES("MATCHES", 0, 'R'),
  MD5DIGEST("MD5-DIGEST", 0, 'K'),
  MEMPTR("MEMPTR", 0, 'K'),
  MESSAGE("MESSAGE", 0, 'R'),
  MESSAGEDIGEST("MESSAGE-DIGEST", 0, 'K'),
  METHOD("METHOD", 0, 'K', 1411),
  METHOD_PARAM_LIST(null, 0, 'S'),
  METHOD_REF(null, 0, 'S'),
  MINUS("-", 0, 'P'),
  MODULO("MODULO", 3, 'R'),
  MULTIPLY("*", 0, 'P'),
  NAMED_MEMBER(null, 0, 'S'),
  NAMED_MEMBER_ARRAY(null, 0, 'S'),
  NE("NE", 0, 'R'),
  NEW("NEW", 0, 'R'),
  NEW_TYPE_REF(null, 0, 'S'),
  NEXT("NEXT", 0, 'R'),
  NOERROR("NO-ERROR", 0, 'R'),
  NOLABELS("NO-LABELS", 8, 'K'),
  NOLOCK("NO-LOCK", 0, 'R'),
  NOT("NOT", 0, 'R'),
  NOUNDO("NO-UNDO", 0, 'K'),
  NOWAIT("NO-WAIT", 0, 'R'),
  NUMBER(null, 0, 'P'),
  OBJCOLON(":", 0, 'P'),
  OBJECT("OBJECT", 0, 'K'),
  OF("OF", 0, 'R'),
  ON("ON", 0, 'R'),
  OPEN("OPEN", 0, 'R'),
  OR("OR", 0, 'R'),
  OSCOMMAND("OS-COMMAND", 0, 'R'),
  OSCREATEDIR("OS-CREATE-DIR", 0, 'R'),
  OTHERWISE("OTHERWISE", 0, 'R'),
  OUTPUT("OUTPUT", 0, 'R'),
  OVERLAY("OVERLAY", 0, 'K'),
  OVERRIDE("OVERRIDE", 0, 'K'),
  PARAMETER("PARAMETER", 5, 'R'),
  PARAMETER_ITEM(null, 0, 'S'),
  PARAMETER_LIST(null, 0, 'S'),
  PAREN_EXPR(null, 0, 'S'),
  PERIOD(".", 0, 'P', 73),
  PERSISTENT("PERSISTENT", 7, 'K'),
  PLUS("+", 0, 'P'),
  PRESELECT("PRESELECT", 0, 'R'),
  PRIVATE("PRIVATE", 0, 'K'),
  PROCEDURE("PROCEDURE", 5, 'R', 182),
  PROGRAM_ROOT(null, 0, 'S'),
  PROGRAM_TAIL(null, 0, 'S'),
  PROPARSEDIRECTIVE(null, 0, 'P'),
  PROPERTY("PROPERTY", 0, 'K'),
  PROPERTY_GETTER(null, 0, 'S'),
  PROPERTY_SETTER(null, 0, 'S'),
  PROTECTED("PROTECTED", 0, 'K'),
  PUBLIC("PUBLIC", 0, 'K'),
  QSTRING(null, 0, 'P'),
  QUERY("QUERY", 0, 'R'),
  RAW("RAW", 0, 'K'),
  READKEY("READKEY", 0, 'R'),
  RECID("RECID", 0, 'K'),
  RECORD_NAME(null, 0, 'S'),
  RECORD_SEARCH(null, 0, 'S'),
  REPEAT("REPEAT", 0, 'R'),
  REPOSITIONBACKWARDS("REPOSITION-BACKWARDS", 19, 'K'),
  REPOSITIONFORWARDS("REPOSITION-FORWARDS", 18, 'K'),
  RCODEINFORMATION("RCODE-INFORMATION", 10, 'K'),
  RETURN("RETURN", 0, 'R'),
  RIGHTANGLE(">", 0, 'P'),
  RIGHTBRACE("}", 0, 'P'),
  RIGHTBRACKET("]", 0, 'P'),
  RIGHTPAREN(")", 0, 'P'),
  ROUTINELEVEL("ROUTINE-LEVEL", 0, 'K'),
  ROWID("ROWID", 0, 'K'),
  RUN("RUN", 0, 'R'),
  SCOPEDDEFINE("&SCOPED-DEFINE", 0, 'P'),
  SET("SET", 0, 'R'),
  SETSIZE("SET-SIZE", 0, 'K'),
  SHA1DIGEST("SHA1-DIGEST", 0, 'K'),
  SHARED("SHARED", 0, 'R'),
  SHARELOCK("SHARE-LOCK", 5, 'R'),
  SLASH("/", 0, 'P'),
  STATIC("STATIC", 0, 'K'),
  STRING("STRING", 0, 'K'),
  SUBSTITUTE("SUBSTITUTE", 0, 'K'),
  SUBSTRING("SUBSTRING", 6, 'K'),
  SUPER("SUPER", 0, 'K'),
  SYSTEM_HANDLE_REF(null, 0, 'S'),
  TABLE("TABLE", 0, 'K'),
  TABLEHANDLE("TABLE-HANDLE", 0, 'K'),
  TABLESCAN("TABLE-SCAN", 0, 'K'),
  TEMPTABLE("TEMP-TABLE", 0, 'K'),
  THEN("THEN", 0, 'R'),
  THISOBJECT("THIS-OBJECT", 0, 'K'),
  THROW("THROW", 0, 'K'),
  TO("TO", 0, 'R'),
  TRANSACTION("TRANSACTION", 5, 'R'),
  TRIGGER("TRIGGER", 0, 'K'),
  TRIGGERS("TRIGGERS", 0, 'K'),
  TRIM("TRIM", 0, 'K'),
  TRUE("TRUE", 0, 'R'),
  TYPELESS_TOKEN(null, 0, 'P'),
  TYPE_NAME(null, 0, 'S'),
  UNARY_MINUS(null, 0, 'S'),
  UNARY_PLUS(null, 0, 'S'),
  UNDO("UNDO", 0, 'R'),
  UNIX("UNIX", 0, 'R'),
  USEINDEX("USE-INDEX", 0, 'R'),
  USER_FUNC(null, 0, 'S'),
  USING("USING", 0, 'R'),
  VAR("VAR", 0, 'K'),
  VARIABLE("VARIABLE", 3, 'K'),
  VIEWAS("VIEW-AS", 0, 'R'),
  VOID("VOID", 0, 'K'),
  WHEN("WHEN", 0, 'R'),
  WHERE("WHERE", 0, 'R'),
  WHILE("WHILE", 0, 'R'),
  WIDGET("WIDGET", 0, 'K'),
  WIDGETHANDLE("WIDGET-HANDLE", 0, 'K'),
  WIDGETPOOL("WIDGET-POOL", 0, 'K'),
  WITH("WITH", 0, 'R'),
  WORKTABLE("WORK-TABLE", 0, 'K'),
  WS(null, 0, 'P'),
  XOR("XOR", 0, 'K'),
  UNKNOWNVALUE("?", 0, 'P'),
  ALERTBOX("ALERT-BOX", 0, 'K'),
  CAPS("CAPS", 0, 'K'),
  ENABLE("ENABLE", 0, 'R'),
  FIRSTOF("FIRST-OF", 0, 'K'),
  IMAGE("IMAGE", 0, 'K'),
  LASTOF("LAST-OF", 0, 'K'),
  MAXIMUM("MAXIMUM", 3, 'K'),
  MENU("MENU", 0, 'K'),
  MINIMUM("MINIMUM", 3, 'K'),
  NOW("NOW", 0, 'K'),
  NUMENTRIES("NUM-ENTRIES", 0, 'K'),
  OPSYS("OPSYS", 0, 'K'),
  PROMPTFOR("PROMPT-FOR", 0, 'R'),
  PUBLISH("PUBLISH", 0, 'K'),
  PUT("PUT", 0, 'R'),
  RECTANGLE("RECTANGLE", 0, 'K'),
  REPLACE("REPLACE", 0, 'K'),
  RETURNVALUE("RETURN-VALUE", 0, 'K'),
  ROUND("ROUND", 0, 'K'),
  SIDELABELS("SIDE-LABELS", 0, 'K'),
  STREAM("STREAM", 0, 'K'),
  SUBMENU("SUB-MENU", 0, 'K'),
  SUBSCRIBE("SUBSCRIBE", 0, 'K'),
  THISPROCEDURE("THIS-PROCEDURE", 0, 'K'),
  TODAY("TODAY", 0, 'K'),
  TRUNCATE("TRUNCATE", 5, 'K'),
  UNFORMATTED("UNFORMATTED", 0, 'K'),
  UPDATE("UPDATE", 0, 'R'),
  VALUE("VALUE", 0, 'K'),
  WAITFOR("WAIT-FOR", 0, 'R'),
  WORKFILE("WORKFILE", 0, 'K'),
  APPLY("APPLY", 0, 'R'),
  BLOB("BLOB", 0, 'K'),
  CLOB("CLOB", 0, 'K'),
  COMHANDLE("COM-HANDLE", 0, 'K'),
  ENTRY("ENTRY", 0, 'K'),
  EXCEPT("EXCEPT", 0, 'R'),
  FIELD("FIELD", 0, 'K'),
  FINAL("FINAL", 0, 'K'),
  IMPLEMENTS("IMPLEMENTS", 0, 'K'),
  INHERITS("INHERITS", 0, 'K'),
  LABEL("LABEL", 0, 'R'),
  NO("NO", 0, 'R'),
  PACKAGEPRIVATE("PACKAGE-PRIVATE", 0, 'K'),
  PACKAGEPROTECTED("PACKAGE-PROTECTED", 0, 'K'),
  PAUSE("PAUSE", 0, 'R'),
  PRIMARY("PRIMARY", 0, 'K'),
  QUIT("QUIT", 0, 'R'),
  RELEASE("RELEASE", 0, 'R'),
  RETURNS("RETURNS", 0, 'K'),
  SERIALIZABLE("SERIALIZABLE", 0, 'K'),
  SKIP("SKIP", 0, 'R'),
  STOP("STOP", 0, 'R'),
  UNIQUE("UNIQUE", 0, 'K'),
  VALIDATE("VALIDATE", 0, 'R'),
  YES("YES", 0, 'R');

  private static final Map<String, ABLNodeType> LITERALS = new HashMap<>();
  private static final int FIRST_FREE_TYPE = 3000;

  static {
    for (ABLNodeType type : values()) {
      if (type.isKeyword()) {
        LITERALS.put(type.text, type);
      }
    }
  }

  private final String text;
  private final int abbreviation;
  private final char kind;
  private final int type;

  /**
   * @param text Full keyword text, or the text of a punctuation token; null for synthetic nodes
   * @param abbreviation Shortest allowed abbreviation of the keyword, 0 where none is allowed
   * @param kind K keyword, R reserved keyword, P punctuation or literal, S synthetic node
   */
  ABLNodeType(String text, int abbreviation, char kind) {
    this(text, abbreviation, kind, -1);
  }

  ABLNodeType(String text, int abbreviation, char kind, int type) {
    this.text = text;
    this.abbreviation = abbreviation;
    this.kind = kind;
    this.type = type;
  }

  public int getType() {
    return type < 0 ? FIRST_FREE_TYPE + ordinal() : type;
  }

  /**
   * Keyword text; for synthetic types, the constant name.
   */
  public String getText() {
    return text == null ? name() : text;
  }

  public String getFullText() {
    return getText();
  }

  public boolean isKeyword() {
    return (kind == 'K') || (kind == 'R');
  }

  /**
   * Reserved keywords can't be used as identifiers.
   */
  public boolean isReserved() {
    return kind == 'R';
  }

  /**
   * The keyword type for this text, written in full or abbreviated; null for any other text.
   */
  public static ABLNodeType getLiteral(String str) {
    String upper = str.toUpperCase(Locale.ROOT);
    ABLNodeType exact = LITERALS.get(upper);
    if (exact != null) {
      return exact;
    }
    for (ABLNodeType type : LITERALS.values()) {
      if ((type.abbreviation > 0) && (upper.length() >= type.abbreviation) && type.text.startsWith(upper)) {
        return type;
      }
    }
    return null;
  }
}
