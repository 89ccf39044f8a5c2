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
  BREAK, OPEN, QUERY, PRESELECT, FRAME, WITH, AVAILABLE
}

@members {
  private org.quavirex.proparse.ParserSupport support;

  public void initialize(org.quavirex.refactor.RefactorSession session, com.progress.xref.CrossReference xref) {
    support = new org.quavirex.proparse.ParserSupport(session, xref);
  }

  public org.quavirex.proparse.ParserSupport getParserSupport() {
    return support;
  }
}

codeBlock: statement* EOF;

statement:
    blockLabel? (doStatement | forStatement | repeatStatement)
  | ifStatement | caseStatement | procedureStatement | functionStatement | methodStatement | constructorStatement
  | classStatement | catchStatement | finallyStatement | onStatement | propertyStatement | defineStatement
  | varStatement | superStatement | findStatement | runStatement | returnStatement | leaveStatement | undoStatement | displayStatement | assignStatement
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
blockOption: blockIterator | WHILE expression | TRANSACTION | onPhrase | byPhrase | BREAK | WITH (~(LEXCOLON | PERIOD))+;
blockIterator: fieldRef EQUAL expression TO expression (BY expression)?;
byPhrase: BY expression (UKW | KW)?;
onPhrase: ON (ERROR | KW | UKW) (UNDO identifier? (COMMA (LEAVE | NEXT | RETURN | THROW | KW | UKW) identifier?)? | THROW)?;

ifStatement: IF expression THEN statement (ELSE statement)?;
caseStatement: CASE expression blockColon caseWhen* caseOtherwise? blockEnd;
caseWhen: WHEN expression (OR WHEN expression)* THEN statement;
caseOtherwise: OTHERWISE statement;

procedureStatement: PROCEDURE identifier (UKW | KW | QSTRING)* blockColon codeBlockBody blockEnd;
functionStatement: FUNCTION identifier RETURNS? typeName (UKW | KW)* parameterList?
  ( (FORWARDS | IN expression) PERIOD | blockColon codeBlockBody blockEnd );
methodStatement: METHOD (KW | UKW | accessKeyword)* typeName identifier parameterList
  ( blockColon codeBlockBody blockEnd | PERIOD );
constructorStatement: (CONSTRUCTOR | DESTRUCTOR) accessKeyword* (KW | UKW)* identifier parameterList blockColon codeBlockBody blockEnd;
classStatement: (CLASS | INTERFACE | ENUM) typeName ((INHERITS | IMPLEMENTS) typeName (COMMA typeName)* | KW | UKW)*
  blockColon codeBlockBody blockEnd;
catchStatement: CATCH identifier AS CLASS? typeName blockColon codeBlockBody blockEnd;
finallyStatement: FINALLY blockColon codeBlockBody blockEnd;
onStatement: ON (~(DO | PERIOD | LEXCOLON | ASSIGN))+ (doStatement | statement);
propertyStatement: DEFINE accessKeyword* (KW | UKW)* PROPERTY identifier (AS typeName)? (~(GET | SET | PERIOD))*
  (PERIOD | propertyAccessor+);
propertyAccessor: accessKeyword? (GET | SET) parameterList? (blockColon codeBlockBody blockEnd | PERIOD);
accessKeyword: KW | UKW;

parameterList: LEFTPAREN (parameterDefinition (COMMA parameterDefinition)*)? RIGHTPAREN;
parameterDefinition: (INPUT | OUTPUT | INPUTOUTPUT | KW | UKW)* identifier (AS typeName | LIKE fieldRef) (KW | UKW)*;

defineStatement: DEFINE defineModifier* definedKind identifier? (FOR recordName)? (~PERIOD)* PERIOD;
defineModifier: NEW | INPUT | OUTPUT | INPUTOUTPUT | KW | UKW;
definedKind: VARIABLE | VAR | PARAMETER UKW? | KW | UKW | FRAME | QUERY | ENUM;
varStatement: VAR (KW | UKW)* typeName (LEFTBRACKET NUMBER? RIGHTBRACKET)? varItem (COMMA varItem)* (PERIOD | EOF);
varItem: identifier (EQUAL expression)?;
// Constructor call of the parent class or of another constructor of the class
superStatement: (SUPER | THISOBJECT) parameterPassing (PERIOD | EOF);

findStatement: FIND recordSearch NOERROR? (PERIOD | EOF);
recordSearch: (EACH | FIRST | LAST | NEXT | CURRENT | KW | UKW)? recordName recordOption*;
recordName: identifier;
recordOption: OF recordName | WHERE expression? | USEINDEX identifier | NOLOCK | SHARELOCK | EXCLUSIVELOCK | NOWAIT
  | TABLESCAN | (FIELDS | EXCEPT) LEFTPAREN fieldRef* RIGHTPAREN;
openQueryStatement: OPEN QUERY identifier (FOR | PRESELECT) recordSearch (COMMA recordSearch)* (~PERIOD)* PERIOD;

runStatement: RUN (FILENAME | identifier | KW | UKW) (~(PERIOD | LEFTPAREN | TYPELESS_TOKEN))* parameterPassing?
  TYPELESS_TOKEN* NOERROR? (PERIOD | EOF);
parameterPassing: LEFTPAREN (parameterItem (COMMA parameterItem)*)? RIGHTPAREN;
returnStatement: RETURN (ERROR | NOERROR)? expression? (PERIOD | EOF);
leaveStatement: (LEAVE | NEXT) blockLabelRef? (PERIOD | EOF);
blockLabelRef: identifier;
undoStatement: UNDO blockLabelRef? (COMMA undoAction)? (PERIOD | EOF);
undoAction: (LEAVE | NEXT | UKW) blockLabelRef? | RETURN (ERROR | NOERROR)? expression? | THROW expression;
displayStatement: (DISPLAY | FORMAT) formItem* (~PERIOD)* (PERIOD | EOF);
formItem: expression (FORMAT QSTRING)?;
assignStatement: ASSIGN assignment+ NOERROR? (PERIOD | EOF);
assignmentStatement: assignment NOERROR? (PERIOD | EOF);
assignment: leftPart EQUAL expression (WHEN expression)?;
leftPart: fieldRef | exprTerm;
annotationStatement: ANNOTATION (LEFTPAREN (~RIGHTPAREN)* RIGHTPAREN)? PERIOD;
usingStatement: USING typeName (KW | UKW)* (PERIOD | EOF);
errorDirectiveStatement: (ROUTINELEVEL | BLOCKLEVEL) ON ERROR UNDO COMMA THROW (PERIOD | EOF);
exprStatement: expression NOERROR? (PERIOD | EOF);
genericStatement: {_input.LA(2) != LEFTPAREN && _input.LA(2) != OBJCOLON}? (KW | UKW | INPUT | OUTPUT | UNDO | THROW | GET | SET | FIND | NEW | ON | OPEN | QUERY | FRAME | TRANSACTION)
  genericElement* (PERIOD | EOF);
// A keyword stays a keyword unless it calls a function or names an object
genericElement: {_input.LA(2) != LEFTPAREN && _input.LA(2) != OBJCOLON}?
    (KW | UKW | QUERY | FRAME | FIELDS | PROPERTY | GET | SET | ERROR | FIRST | LAST | CURRENT | TRANSACTION) | expression
  | ~(PERIOD | LEXCOLON | DO | END | THEN | ELSE);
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
    exprTerm OBJCOLON anyName methodParamList                                          # methodCall
  | exprTerm OBJCOLON anyName                                                          # attributeRef
  | exprTerm LEFTBRACKET expression RIGHTBRACKET                                       # arrayReference
  | LEFTPAREN expression RIGHTPAREN                                                    # parenExpr
  | (NUMBER | QSTRING | TRUE | FALSE | YES | NO | UNKNOWNVALUE)                        # constant
  | IF expression THEN expression ELSE expression                                      # ifFunction
  | CANFIND LEFTPAREN recordSearch RIGHTPAREN                                          # canFind
  | AVAILABLE recordName                                                               # canFind
  | CAST LEFTPAREN expression COMMA typeName RIGHTPAREN                                # castFunction
  | NEW typeName parameterPassing                                                      # newObject
  | (THISOBJECT | SUPER | ERRORSTATUS)                                                 # systemHandle
  | ID parameterPassing                                                                # userFunction
  | (KW | UKW | FIRST | LAST | INPUT | ERROR | FRAME | QUERY) parameterPassing        # builtinFunction
  | fieldRef                                                                           # field
  | KW                                                                                 # builtinFunction
  ;

methodParamList: parameterPassing;
parameterItem: (INPUT | OUTPUT | INPUTOUTPUT | KW | UKW)? expression;
fieldRef: (INPUT | FRAME identifier)? identifier;
typeName: identifier | KW | UKW;
anyName: ~(PERIOD | LEXCOLON | LEFTPAREN | EQUAL);
identifier: ID | UKW | FIRST | LAST | CURRENT | FIELDS | TRANSACTION | PROPERTY | GET | SET | ERROR | QUERY;
