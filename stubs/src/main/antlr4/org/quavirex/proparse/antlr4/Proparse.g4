// Stand-in for the ABL parser library's grammar: the statements and expressions of ABL that the
// rules inspect. Token types come from ABLLexer: the keywords the grammar names have their own
// token, other reserved keywords are KW, other keywords UKW (they may name a variable or field).
parser grammar Proparse;

tokens {
  ID, KW, UKW, NUMBER, QSTRING, FILENAME, TYPELESS_TOKEN, ANNOTATION, UNKNOWNVALUE, DOT_COMMENT,
  PERIOD, LEXCOLON, OBJCOLON, DOUBLECOLON, COMMA, LEFTPAREN, RIGHTPAREN, LEFTBRACKET, RIGHTBRACKET,
  EQUAL, GTORLT, LTOREQUAL, GTOREQUAL, LEFTANGLE, RIGHTANGLE, PLUS, MINUS, MULTIPLY, SLASH,
  AND, OR, XOR, NOT, EQ, NE, GTHAN, GE, LTHAN, LE, BEGINS, MATCHES, CONTAINS, MODULO, TRUE, FALSE, YES, NO,
  DO, END, FOR, EACH, FIRST, LAST, CURRENT, NEXT, REPEAT, WHILE, TO, BY, IF, THEN, ELSE, CASE, WHEN, OTHERWISE,
  PROCEDURE, FUNCTION, METHOD, CONSTRUCTOR, DESTRUCTOR, CLASS, INTERFACE, ENUM, CATCH, FINALLY, ON, RETURNS,
  FORWARDS, IN, INHERITS, IMPLEMENTS, AS, LIKE, DEFINE, VAR, VARIABLE, PARAMETER, PROPERTY, GET, SET,
  INPUT, OUTPUT, INPUTOUTPUT, ASSIGN, FIND, WHERE, OF, NOERROR, NOLOCK, SHARELOCK, EXCLUSIVELOCK, NOWAIT,
  USEINDEX, TABLESCAN, FIELDS, EXCEPT, CANFIND, RUN, PERSISTENT, RETURN, LEAVE, UNDO, THROW, NEW, CAST,
  THISOBJECT, SUPER, ERRORSTATUS, DISPLAY, FORMAT, USING, ROUTINELEVEL, BLOCKLEVEL, ERROR, TRANSACTION,
  BREAK, OPEN, QUERY, PRESELECT, FRAME, WITH, AVAILABLE, NOPREFETCH, ACCUM, PLUSEQUAL, MINUSEQUAL, STAREQUAL, SLASHEQUAL
}

@members {
  private org.quavirex.proparse.ParserSupport support;

  public void initialize(org.quavirex.refactor.RefactorSession session, com.progress.xref.CrossReference xref) {
    support = new org.quavirex.proparse.ParserSupport(session, xref);
  }

  public org.quavirex.proparse.ParserSupport getParserSupport() {
    return support;
  }

  // The next token is one of these keywords (written in full or abbreviated) or words
  private boolean word(String... words) {
    org.antlr.v4.runtime.Token tok = _input.LT(1);
    String text = tok instanceof org.quavirex.core.ProToken && ((org.quavirex.core.ProToken) tok).getNodeType().isKeyword()
        ? ((org.quavirex.core.ProToken) tok).getNodeType().getText() : tok.getText().toUpperCase(java.util.Locale.ROOT);
    return java.util.Arrays.asList(words).contains(text);
  }

  // The next token is a system handle, or a built-in function written without parentheses
  private boolean nodeType(java.util.Set<org.quavirex.core.ABLNodeType> types) {
    org.antlr.v4.runtime.Token tok = _input.LT(1);
    return tok instanceof org.quavirex.core.ProToken && types.contains(((org.quavirex.core.ProToken) tok).getNodeType());
  }

  // OF names the object of an event in WAIT-FOR, DISABLE TRIGGERS and TRIGGER PROCEDURE, also after THEN or ELSE
  private boolean eventOf() {
    int k = -1;
    while (_input.LT(k - 1) != null && _input.LA(k - 1) != PERIOD && _input.LA(k - 1) != LEXCOLON && _input.LA(k - 1) != THEN
        && _input.LA(k - 1) != ELSE && _input.LA(k - 1) != OTHERWISE) {
      k--;
    }
    org.antlr.v4.runtime.Token first = _input.LT(k);
    return first != null && java.util.Arrays.asList("WAIT-FOR", "DISABLE", "TRIGGER").contains(first.getText().toUpperCase(java.util.Locale.ROOT));
  }

  // The kind of object that a DEFINE statement defines
  private boolean defineKind() {
    return word("BUFFER", "TEMP-TABLE", "WORK-TABLE", "QUERY", "DATASET", "DATA-SOURCE", "STREAM", "FRAME", "BROWSE", "MENU",
        "SUB-MENU", "BUTTON", "IMAGE", "RECTANGLE", "EVENT", "VARIABLE", "PARAMETER");
  }

  // An aggregate phrase at the k-th token: (TOTAL), (COUNT BY x) ...
  private boolean aggregate(int k) {
    org.antlr.v4.runtime.Token tok = _input.LT(k + 1);
    return _input.LA(k) == LEFTPAREN && tok instanceof org.quavirex.core.ProToken && java.util.Arrays.asList("TOTAL", "COUNT",
        "AVERAGE", "MAXIMUM", "MINIMUM", "SUB-TOTAL", "SUB-COUNT", "SUB-AVERAGE", "SUB-MAXIMUM", "SUB-MINIMUM")
        .contains(((org.quavirex.core.ProToken) tok).getNodeType().getText());
  }

  // CREATE, DELETE, RELEASE or VALIDATE of a record: one name, then the end of the statement
  private boolean recordTarget() {
    int next = _input.LA(3);
    return (_input.LA(2) == ID || _input.LA(2) == UKW) && !"WIDGET-POOL".equalsIgnoreCase(_input.LT(2).getText())
        && (next == PERIOD || next == NOERROR || next == EOF);
  }
}

codeBlock: statement* EOF;

statement:
    blockLabel? (doStatement | forStatement | repeatStatement)
  | ifStatement | caseStatement | procedureStatement | functionStatement | methodStatement | constructorStatement
  | classStatement | catchStatement | finallyStatement | onStatement | propertyStatement | defineStatement
  | varStatement | superStatement | findStatement | recordStatement | runStatement | returnStatement | leaveStatement | undoStatement | displayStatement | assignStatement
  | annotationStatement | usingStatement | errorDirectiveStatement | openQueryStatement
  | assignmentStatement | genericStatement | exprStatement | emptyStatement | dotComment;

blockLabel: identifier LEXCOLON;
blockColon: LEXCOLON | PERIOD;
codeBlockBody: statement*;
blockEnd: END blockEndKeyword? (PERIOD | EOF);
blockEndKeyword: DO | FOR | REPEAT | CASE | PROCEDURE | FUNCTION | METHOD | CONSTRUCTOR | DESTRUCTOR | CLASS | INTERFACE
  | CATCH | FINALLY | GET | SET | ENUM;

doStatement: DO blockOption* blockColon codeBlockBody blockEnd;
forStatement: FOR recordSearch (COMMA recordSearch)* blockOption* blockColon codeBlockBody blockEnd;
repeatStatement: REPEAT blockOption* blockColon codeBlockBody blockEnd;
blockOption: blockIterator | WHILE expression | TRANSACTION | onPhrase | byPhrase | BREAK | WITH (~(LEXCOLON | PERIOD))+
  | PRESELECT recordSearch (COMMA recordSearch)* | FOR recordName (COMMA recordName)*;
blockIterator: exprTerm EQUAL expression TO expression (BY expression)?;
byPhrase: BY expression (UKW | KW | ID)?;
onPhrase: ON (ERROR | KW | UKW) (UNDO blockLabelRef? (COMMA (LEAVE | NEXT | KW | UKW) blockLabelRef? | COMMA RETURN (ERROR | NOERROR)? expression? | COMMA THROW)? | THROW)?;

ifStatement: IF expression THEN statement (ELSE statement)?;
caseStatement: CASE expression blockColon caseWhen* caseOtherwise? blockEnd;
caseWhen: WHEN expression (OR WHEN expression)* THEN statement;
caseOtherwise: OTHERWISE statement;

procedureStatement: PROCEDURE identifier (UKW | KW | QSTRING | NUMBER | IN | SUPER | PERSISTENT)* blockColon codeBlockBody blockEnd;
functionStatement: FUNCTION identifier RETURNS? CLASS? typeName (UKW | KW | NUMBER)* parameterList?
  ( (FORWARDS | IN expression) PERIOD | blockColon codeBlockBody blockEnd );
methodStatement: METHOD (KW | UKW | accessKeyword)* CLASS? typeName ({word("EXTENT")}? (KW | UKW) NUMBER?)? methodName parameterList
  ( blockColon codeBlockBody blockEnd | PERIOD );
// A method may be named after a keyword
methodName: typeName;
constructorStatement: (CONSTRUCTOR | DESTRUCTOR) accessKeyword* (KW | UKW)* identifier parameterList blockColon codeBlockBody blockEnd;
classStatement: (CLASS | INTERFACE | ENUM) typeName ((INHERITS | IMPLEMENTS) typeName (COMMA typeName)* | KW | UKW)*
  blockColon codeBlockBody blockEnd;
catchStatement: CATCH identifier AS CLASS? typeName blockColon codeBlockBody blockEnd;
finallyStatement: FINALLY blockColon codeBlockBody blockEnd;
onStatement: ON triggerPhrase (OR triggerPhrase)* triggerOption* (doStatement | PERSISTENT? statement);
triggerPhrase: triggerEvent (COMMA triggerEvent)* (OF triggerTarget (COMMA triggerTarget)*)?;
triggerEvent: ~(OF | PERIOD | LEXCOLON | COMMA | DO | OR);
// A system handle such as THIS-PROCEDURE, or a widget
triggerTarget: {nodeType(org.quavirex.core.ABLNodeType.SYSTEM_HANDLES)}? (KW | UKW)
  | (FRAME | QUERY | {word("BROWSE", "MENU", "SUB-MENU", "MENU-ITEM")}? (KW | UKW))? fieldRef (IN (FRAME | KW | UKW) identifier)?;
triggerOption: (NEW | {word("OLD")}? (ID | KW | UKW)) ({word("BUFFER", "VALUE")}? (KW | UKW))? identifier
  | {word("OVERRIDE", "ANYWHERE")}? (ID | KW | UKW);
propertyStatement: DEFINE accessKeyword* (KW | UKW)* PROPERTY identifier (AS CLASS? typeName)? (~(GET | SET | PERIOD))*
  (PERIOD | propertyAccessor+);
propertyAccessor: accessKeyword? (GET | SET) parameterList? (LEXCOLON codeBlockBody blockEnd | PERIOD);
accessKeyword: KW | UKW;

parameterList: LEFTPAREN (parameterDefinition (COMMA parameterDefinition)*)? RIGHTPAREN;
// FOR is left out after TABLE and DATASET in a function's or method's parameters
parameterDefinition: (INPUT | OUTPUT | INPUTOUTPUT | KW | UKW)* identifier (AS CLASS? typeName | LIKE fieldRef) (KW | UKW | NUMBER)*
  | (INPUT | OUTPUT | INPUTOUTPUT)? ({word("BUFFER")}? (KW | UKW) identifier FOR recordName
    | {word("TABLE")}? (KW | UKW) FOR? recordName
    | {word("DATASET")}? (KW | UKW) FOR? identifier
    | {word("TABLE-HANDLE", "DATASET-HANDLE")}? (KW | UKW) identifier) (KW | UKW)*;

defineStatement: DEFINE defineModifier* definedKind identifier? (FOR recordName)? (triggersPhrase | ~PERIOD)* PERIOD;
defineModifier: NEW | INPUT | OUTPUT | INPUTOUTPUT | RETURN | {!defineKind()}? (KW | UKW);
definedKind: VARIABLE | VAR | PARAMETER ({word("BUFFER", "TABLE", "TABLE-HANDLE", "DATASET", "DATASET-HANDLE")
    && _input.LA(2) != AS && _input.LA(2) != LIKE}? UKW)? | {defineKind()}? (KW | UKW) | FRAME | QUERY | ENUM;
// The triggers of a widget: TRIGGERS: ON ... END [TRIGGERS]
triggersPhrase: {word("TRIGGERS")}? (KW | UKW) LEXCOLON onStatement* END ({word("TRIGGERS")}? (KW | UKW))?;
varStatement: VAR (KW | UKW)* typeName (LEFTBRACKET NUMBER? RIGHTBRACKET)? varItem (COMMA varItem)* (PERIOD | EOF);
varItem: identifier (EQUAL expression)?;
// Constructor call of the parent class or of another constructor of the class
superStatement: (SUPER | THISOBJECT) parameterPassing (PERIOD | EOF);

findStatement: FIND recordSearch (PERIOD | EOF);
recordSearch: (EACH | FIRST | LAST | NEXT | CURRENT | KW | UKW)? recordName (NUMBER | QSTRING)? recordOption*;
recordName: identifier;
recordOption: OF recordName | WHERE expression? | USEINDEX identifier | NOLOCK | SHARELOCK | EXCLUSIVELOCK | NOWAIT
  | TABLESCAN | NOERROR | NOPREFETCH | (FIELDS | EXCEPT) LEFTPAREN fieldRef* RIGHTPAREN | USING fieldRef (AND fieldRef)*
  | {word("LEFT", "OUTER-JOIN")}? (KW | UKW);
recordStatement:
    {word("CREATE", "DELETE", "RELEASE", "VALIDATE") && recordTarget()}? (KW | UKW) recordName NOERROR? (PERIOD | EOF)
  | {word("EMPTY")}? (KW | UKW) (KW | UKW) recordName NOERROR? (PERIOD | EOF)
  | {word("BUFFER-COPY", "BUFFER-COMPARE")}? (KW | UKW) recordName ((EXCEPT | USING) fieldRef*)? TO recordName
    genericElement* (PERIOD | EOF);
openQueryStatement: OPEN QUERY identifier (FOR | PRESELECT) recordSearch (COMMA recordSearch)* (~PERIOD)* PERIOD;

runStatement: RUN runTarget runOption* parameterPassing? runOption* TYPELESS_TOKEN* runOption* (PERIOD | EOF);
runTarget: FILENAME | {word("VALUE")}? (KW | UKW) LEFTPAREN expression RIGHTPAREN | identifier | KW | UKW;
runOption: PERSISTENT | SET fieldRef? | ON ({word("SERVER")}? (KW | UKW))? runHandle (TRANSACTION (ID | KW | UKW)?)?
  | IN runHandle | NOERROR | {word("EVENT-PROCEDURE", "EVENT-HANDLER", "EVENT-HANDLER-CONTEXT")}? (KW | UKW) (fieldRef | QSTRING)
  | {!word("VALUE")}? (KW | UKW) | QSTRING;
runHandle: (SUPER | {nodeType(org.quavirex.core.ABLNodeType.SYSTEM_HANDLES)}? (KW | UKW) | fieldRef (LEFTBRACKET expression RIGHTBRACKET)?)
  (OBJCOLON anyName)*;
parameterPassing: LEFTPAREN (parameterItem (COMMA parameterItem)*)? RIGHTPAREN;
returnStatement: RETURN (ERROR | NOERROR)? expression? (PERIOD | EOF);
leaveStatement: (LEAVE | NEXT) blockLabelRef? (PERIOD | EOF);
blockLabelRef: identifier;
undoStatement: UNDO blockLabelRef? (COMMA undoAction)? (PERIOD | EOF);
undoAction: (LEAVE | NEXT | UKW) blockLabelRef? | RETURN (ERROR | NOERROR)? expression? | THROW expression;
displayStatement: (DISPLAY | FORMAT) ({word("STREAM", "STREAM-HANDLE")}? (KW | UKW) expression)? formItem* (~(PERIOD | OF))* (PERIOD | EOF);
formItem: expression aggregatePhrase? (FORMAT QSTRING)?;
aggregatePhrase: {aggregate(1)}? LEFTPAREN (~RIGHTPAREN)* RIGHTPAREN;
assignStatement: ASSIGN (assignment | screenAssignment)+ NOERROR? (PERIOD | EOF);
assignmentStatement: assignment NOERROR? (PERIOD | EOF);
assignment: leftPart (EQUAL | PLUSEQUAL | MINUSEQUAL | STAREQUAL | SLASHEQUAL) expression (WHEN expression)?;
leftPart: fieldRef | exprTerm;
// A field that takes its screen value
screenAssignment: fieldRef (WHEN expression)?;
annotationStatement: ANNOTATION (~(PERIOD | LEFTPAREN))* (LEFTPAREN (~RIGHTPAREN)* RIGHTPAREN)? PERIOD;
usingStatement: USING typeName (KW | UKW | ID)* (PERIOD | EOF);
errorDirectiveStatement: (ROUTINELEVEL | BLOCKLEVEL) ON ERROR UNDO COMMA THROW (PERIOD | EOF);
exprStatement: expression NOERROR? (PERIOD | EOF);
// A statement begins with a keyword that begins an ABL statement
genericStatement: {_input.LA(2) != LEFTPAREN && _input.LA(2) != OBJCOLON}? ({nodeType(org.quavirex.core.ABLNodeType.STATEMENTS)}? (KW | UKW)
    | INPUT | OUTPUT | UNDO | THROW | GET | SET | NEW | ON | OPEN | QUERY | FRAME | TRANSACTION)
  genericElement* (PERIOD | EOF);
// The EDITING block of UPDATE, SET and PROMPT-FOR
editingPhrase: {word("EDITING")}? (KW | UKW) LEXCOLON codeBlockBody END;
// A keyword stays a keyword unless it calls a function, names an object or is the widget of a reference
genericElement: aggregatePhrase | triggersPhrase | editingPhrase | {_input.LA(2) != LEFTPAREN && _input.LA(2) != OBJCOLON && !(_input.LA(3) == OBJCOLON
    && word("BUFFER", "TEMP-TABLE", "FRAME", "QUERY", "BROWSE", "DATASET"))}?
    (KW | UKW | QUERY | FRAME | FIELDS | PROPERTY | GET | SET | ERROR | FIRST | LAST | CURRENT | TRANSACTION) | expression
  | ~(PERIOD | LEXCOLON | DO | END | THEN | ELSE | OF) | {eventOf()}? OF;
emptyStatement: PERIOD;
dotComment: DOT_COMMENT;

expression:
    (MINUS | PLUS) expression                                                          # exprUnary
  | expression (MULTIPLY | SLASH | MODULO) expression                                  # exprBinary
  | expression (PLUS | MINUS) expression                                               # exprBinary
  | expression (EQ | EQUAL | NE | GTORLT | GTHAN | RIGHTANGLE | GE | GTOREQUAL | LTHAN | LEFTANGLE | LE | LTOREQUAL
      | BEGINS | MATCHES | CONTAINS) expression                                         # exprBinary
  | NOT expression                                                                     # exprUnary
  | expression AND expression                                                          # exprBinary
  | expression (OR | XOR) expression                                                   # exprBinary
  | exprTerm                                                                           # exprPlain
  ;

exprTerm:
    exprTerm OBJCOLON anyName methodParamList inWidget?                                # methodCall
  | exprTerm OBJCOLON anyName inWidget?                                                # attributeRef
  | exprTerm DOUBLECOLON anyName                                                       # attributeRef
  | exprTerm LEFTBRACKET expression RIGHTBRACKET                                       # arrayReference
  | LEFTPAREN expression RIGHTPAREN                                                    # parenExpr
  | (NUMBER | QSTRING | TRUE | FALSE | YES | NO | UNKNOWNVALUE)                        # constant
  | IF expression THEN expression ELSE expression                                      # ifFunction
  | ACCUM (KW | UKW) exprTerm                                                          # accumFunction
  | CANFIND LEFTPAREN recordSearch RIGHTPAREN                                          # canFind
  | (AVAILABLE | {word("LOCKED", "AMBIGUOUS")}? (KW | UKW)) recordName                 # canFind
  | {word("BUFFER", "TEMP-TABLE")}? (KW | UKW) recordName                               # widgetRef
  | {_input.LA(3) == OBJCOLON}? (FRAME | QUERY | {word("BROWSE", "MENU", "SUB-MENU", "MENU-ITEM", "DATASET", "STREAM")}? (KW | UKW))
    identifier                                                                         # widgetRef
  | CAST LEFTPAREN expression COMMA typeName RIGHTPAREN                                # castFunction
  | NEW typeName parameterPassing                                                      # newObject
  | (THISOBJECT | SUPER | ERRORSTATUS)                                                 # systemHandle
  | {nodeType(org.quavirex.core.ABLNodeType.SYSTEM_HANDLES)}? (KW | UKW)                # systemHandle
  | {nodeType(org.quavirex.core.ABLNodeType.NO_ARGUMENT_FUNCTIONS) && _input.LA(2) != LEFTPAREN}? (KW | UKW) # builtinFunction
  | {_input.LT(1).getText().indexOf('.') < 0 && !aggregate(2)}? ID parameterPassing   # userFunction
  | (KW | UKW | FIRST | LAST | INPUT | ERROR | FRAME | QUERY | AVAILABLE) parameterPassing # builtinFunction
  | fieldRef                                                                           # field
  | KW                                                                                 # builtinFunction
  ;

methodParamList: parameterPassing;
// The frame or browse of a widget's attribute or method
inWidget: IN (FRAME | KW | UKW) identifier;
parameterItem: (INPUT | OUTPUT | INPUTOUTPUT)? ({word("BUFFER", "TABLE")}? (KW | UKW) recordName
    | {word("DATASET", "TABLE-HANDLE", "DATASET-HANDLE")}? (KW | UKW) identifier) (KW | UKW)*
  | (INPUT | OUTPUT | INPUTOUTPUT | {_input.LA(2) != LEFTPAREN && _input.LA(2) != OBJCOLON && _input.LA(2) != COMMA
      && _input.LA(2) != RIGHTPAREN && !(_input.LA(3) == OBJCOLON && word("BUFFER", "TEMP-TABLE"))}? (KW | UKW))? expression (IN expression)?
  | NOLOCK | SHARELOCK | EXCLUSIVELOCK | NOWAIT;
fieldRef: INPUT? (FRAME identifier | {word("BROWSE")}? (KW | UKW) identifier)? identifier;
// A type name may be any keyword, also abbreviated (INHERITS Form), but those that follow a type name
typeName: identifier | KW | UKW | AND | OR | XOR | NOT | EQ | NE | GTHAN | GE | LTHAN | LE | BEGINS | MATCHES | CONTAINS | MODULO
  | DO | END | FOR | EACH | NEXT | REPEAT | WHILE | TO | BY | IF | THEN | ELSE | CASE | WHEN | OTHERWISE | PROCEDURE | FUNCTION
  | METHOD | CONSTRUCTOR | DESTRUCTOR | INTERFACE | ENUM | CATCH | FINALLY | ON | RETURNS | DEFINE | VAR | VARIABLE | PARAMETER
  | INPUT | OUTPUT | INPUTOUTPUT | ASSIGN | FIND | WHERE | OF | NOERROR | NOLOCK | SHARELOCK | EXCLUSIVELOCK | NOWAIT | USEINDEX
  | TABLESCAN | EXCEPT | CANFIND | RUN | PERSISTENT | RETURN | LEAVE | UNDO | THROW | NEW | CAST | THISOBJECT | SUPER | ERRORSTATUS
  | DISPLAY | FORMAT | USING | ROUTINELEVEL | BLOCKLEVEL | BREAK | OPEN | PRESELECT | FRAME | WITH | AVAILABLE | NOPREFETCH | ACCUM;
anyName: ~(PERIOD | LEXCOLON | LEFTPAREN | EQUAL);
identifier: ID | UKW | FIRST | LAST | CURRENT | FIELDS | TRANSACTION | PROPERTY | GET | SET | ERROR | QUERY;
