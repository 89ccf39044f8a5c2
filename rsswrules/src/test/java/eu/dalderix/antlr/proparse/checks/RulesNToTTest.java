/*
 * Tests for a second set of ABL lint rules, one method each, driven the same way as RulesDToNTest.
 * Each passes the rule class, the expected "file:line:message" strings, and pairs of file name and
 * source to Analysis.check. Analysis.issues is used instead when a rule takes settings or when
 * only the count or the start of a message is asserted. The local DF extends the shared schema,
 * and tests that rely on cross-reference data build an "a.p.xref" file with xref.
 */
package eu.dalderix.antlr.proparse.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sonar.plugins.openedge.Analysis.check;
import static org.sonar.plugins.openedge.Analysis.xref;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

class RulesNToTTest {
  /**
   * Adds a character City field to Customer, with no index on it, which the sortAccess test sorts
   * by.
   */
  static final String DF = RulesDToNTest.DF + "ADD FIELD \"City\" OF \"Customer\" AS character\n";

  @Test
  void noInitialDefaultValue() throws Exception {
    // Of the three integers only i, initialized with 0, is reported; INITIAL 1 and INITIAL ? are
    // not.
    check(NoInitialDefaultValue.class, List.of("a.p:1:Variable i initialized with default value"), "a.p",
        "DEFINE VARIABLE i AS INTEGER NO-UNDO INITIAL 0.\nDEFINE VARIABLE j AS INTEGER NO-UNDO INITIAL 1.\nDEFINE VARIABLE k AS INTEGER NO-UNDO INITIAL ?.");
    // LIKE a field takes its type
    check(NoInitialDefaultValue.class, List.of("a.p:1:Variable i initialized with default value"), "db.df", DF, "a.p",
        "DEFINE VARIABLE i LIKE Customer.CustNum NO-UNDO INITIAL 0.");
  }

  @Test
  void noReturnInFinally() throws Exception {
    String code = "PROCEDURE p:\n  FINALLY:\n    %s\n  END FINALLY.\nEND PROCEDURE.";
    // A RETURN directly in FINALLY is reported; in the next check the RETURN sits inside a DO
    // within FINALLY and is not.
    check(NoReturnInFinally.class, List.of("a.p:3:Flow-control statement found in FINALLY block"), "a.p", String.format(code, "RETURN."));
    check(NoReturnInFinally.class, List.of(), "a.p", String.format(code, "DO: RETURN. END."));
  }

  @Test
  void noReturnInFuncOrMethod() throws Exception {
    check(NoReturnInFuncOrMethod.class, List.of("a.p:1:No RETURN statement in function"), "a.p",
        "FUNCTION f RETURNS INTEGER ():\n  MESSAGE \"x\".\nEND FUNCTION.\nFUNCTION g RETURNS INTEGER () FORWARD.");
    // A method with an INTEGER result and no RETURN is reported on its METHOD line; the VOID
    // method is not.
    check(NoReturnInFuncOrMethod.class, List.of("C.cls:2:No RETURN statement in method"), "C.cls",
        "CLASS C:\n  METHOD PUBLIC INTEGER m():\n  END METHOD.\n  METHOD PUBLIC VOID v():\n  END METHOD.\nEND CLASS.");
    check(NoReturnInFuncOrMethod.class, List.of(), "a.p", "FUNCTION f RETURNS INTEGER ():\n  RETURN 1.\nEND FUNCTION.");
    // TABLE and DATASET parameters without FOR, EXTENT after a type
    check(NoReturnInFuncOrMethod.class, List.of("a.p:2:No RETURN statement in function", "a.p:4:No RETURN statement in function",
        "a.p:6:No RETURN statement in function"), "a.p", "DEFINE TEMP-TABLE ttOrder NO-UNDO FIELD OrderNum AS INTEGER.\n"
        + "FUNCTION countOrders RETURNS INTEGER (INPUT TABLE ttOrder):\nEND FUNCTION.\n"
        + "FUNCTION splitName RETURNS CHARACTER EXTENT 2 (INPUT pcName AS CHARACTER):\nEND FUNCTION.\n"
        + "FUNCTION sumQty RETURNS INTEGER (INPUT-OUTPUT TABLE ttOrder APPEND, INPUT piQty AS INTEGER EXTENT 3):\nEND FUNCTION.");
    check(NoReturnInFuncOrMethod.class, List.of("C.cls:4:No RETURN statement in method", "C.cls:6:No RETURN statement in method"), "C.cls",
        "CLASS C:\n  DEFINE TEMP-TABLE ttOrder NO-UNDO FIELD OrderNum AS INTEGER.\n  DEFINE DATASET dsOrder FOR ttOrder.\n"
        + "  METHOD PUBLIC LOGICAL FetchSet (OUTPUT DATASET dsOrder):\n  END METHOD.\n"
        + "  METHOD PUBLIC CHARACTER EXTENT 2 SplitName (INPUT pcName AS CHARACTER):\n  END METHOD.\nEND CLASS.");
  }

  @Test
  void noRoutineInLoop() throws Exception {
    String code = "FUNCTION f RETURNS INTEGER (): RETURN 10. END FUNCTION.\nDEFINE VARIABLE i AS INTEGER NO-UNDO.\nDO i = 1 TO %s:\nEND.";
    // A call to the user function f in the loop bound is reported; a literal is not.
    check(NoRoutineInLoop.class, List.of("a.p:3:Loop condition contains call to external function / method"), "a.p", String.format(code, "f()"));
    check(NoRoutineInLoop.class, List.of(), "a.p", String.format(code, "10"));
    // Built-in functions are no routines
    check(NoRoutineInLoop.class, List.of(), "a.p", String.format(code, "DAY(TODAY) + R-INDEX(\"ab\", \"b\")"));
    // VALID-OBJECT in a DO WHILE condition is a built-in, so nothing is reported.
    check(NoRoutineInLoop.class, List.of(), "a.p", "DEFINE VARIABLE o AS Progress.Lang.Object NO-UNDO.\nDO WHILE VALID-OBJECT(o):\n  o = ?.\nEND.");
  }

  @Test
  void noRoutineInWhere() throws Exception {
    String code = "FUNCTION f RETURNS INTEGER (): RETURN 1. END FUNCTION.\nFIND FIRST customer NO-LOCK WHERE customer.custnum = %s NO-ERROR.";
    // Only the count and the start of the message are checked, so the rest of the text is left
    // open.
    List<String> issues = Analysis.issues(NoRoutineInWhere.class, "db.df", DF, "a.p", String.format(code, "f()"));
    assertEquals(1, issues.size());
    assertEquals(true, issues.get(0).startsWith("a.p:2:WHERE clause contains reference to"));
    check(NoRoutineInWhere.class, List.of(), "db.df", DF, "a.p", String.format(code, "1"));
    // Nested built-ins such as INTEGER, LC, QUOTER and TO-ROWID are not routines, so this and the
    // next check raise nothing.
    check(NoRoutineInWhere.class, List.of(), "db.df", DF, "a.p", String.format(code, "INTEGER(LC(\"1\"))"));
    check(NoRoutineInWhere.class, List.of(), "db.df", DF, "a.p", String.format(code, "INTEGER(QUOTER(TO-ROWID(\"0x01\")))"));
    // DYNAMIC-FUNCTION run IN a handle inside the WHERE gives exactly one issue.
    issues = Analysis.issues(NoRoutineInWhere.class, "db.df", DF, "a.p", "DEFINE VARIABLE h AS HANDLE NO-UNDO.\n"
        + "FIND FIRST customer NO-LOCK WHERE customer.name = DYNAMIC-FUNCTION(\"f\" IN h, customer.name) NO-ERROR.");
    assertEquals(1, issues.size());
    // A property with a getter, through THIS-OBJECT
    issues = Analysis.issues(NoRoutineInWhere.class, "db.df", DF, "C.cls", "CLASS C:\n  DEFINE PUBLIC PROPERTY MinNum AS INTEGER NO-UNDO\n"
        + "    GET():\n      RETURN 100.\n    END GET.\n    SET.\n  METHOD PUBLIC VOID m():\n"
        + "    FIND FIRST customer NO-LOCK WHERE customer.custnum > THIS-OBJECT:MinNum NO-ERROR.\n  END METHOD.\nEND CLASS.");
    assertEquals(true, issues.get(0).startsWith("C.cls:8:WHERE clause contains reference to"));
    // OUTER-JOIN in a record phrase
    issues = Analysis.issues(NoRoutineInWhere.class, "db.df", DF, "a.p", "FUNCTION f RETURNS INTEGER (): RETURN 1. END FUNCTION.\n"
        + "DEFINE BUFFER bCust FOR Customer.\nDEFINE QUERY q FOR Customer, bCust.\nOPEN QUERY q FOR EACH Customer NO-LOCK,\n"
        + "  FIRST bCust OUTER-JOIN NO-LOCK WHERE bCust.CustNum = f().");
    assertEquals(true, issues.get(0).startsWith("a.p:5:WHERE clause contains reference to"));
  }

  @Test
  void noUndo() throws Exception {
    // Only i, defined without NO-UNDO, is reported; the message names the kind of declaration, as
    // the next two checks show for a RETURN PARAMETER and a TEMP-TABLE.
    check(NoUndo.class, List.of("a.p:1:NO-UNDO not specified in variable declaration"), "a.p",
        "DEFINE VARIABLE i AS INTEGER.\nDEFINE VARIABLE j AS INTEGER NO-UNDO.");
    check(NoUndo.class, List.of("a.p:1:NO-UNDO not specified in parameter declaration"), "a.p", "DEFINE RETURN PARAMETER piTicks AS LONG.");
    check(NoUndo.class, List.of("a.p:1:NO-UNDO not specified in temp-table declaration"), "a.p", "DEFINE TEMP-TABLE Line FIELD Qty AS INTEGER.");
  }

  @Test
  void ofLink() throws Exception {
    String code = "DEFINE TEMP-TABLE ttCust NO-UNDO FIELD custNum AS INTEGER INDEX ixC IS UNIQUE custNum.\n"
        + "DEFINE TEMP-TABLE ttOrder NO-UNDO FIELD orderNum AS INTEGER FIELD custNum AS INTEGER INDEX ixO IS UNIQUE orderNum.\n"
        + "FOR EACH ttCust, EACH ttOrder %s:\nEND.";
    // The OF join is reported with both buffers and the shared field custNum; the equivalent WHERE
    // in the next check is accepted.
    check(OfLink.class, List.of("a.p:3:Use WHERE clause instead of OF - Buffers ttCust & ttOrder - Likely relation fields: custNum"), "a.p",
        String.format(code, "OF ttCust"));
    check(OfLink.class, List.of(), "a.p", String.format(code, "WHERE ttOrder.custNum = ttCust.custNum"));
    // A buffer named after a keyword
    check(OfLink.class, List.of("a.p:4:Use WHERE clause instead of OF - Buffers ttCust & ttOrder - Likely relation fields: custNum"), "a.p",
        String.format(code, "OF Source").replace("FOR EACH", "DEFINE BUFFER Source FOR ttCust.\nFOR EACH"));
    // Temp-tables LIKE database tables have their indexes
    check(OfLink.class, List.of("a.p:3:Use WHERE clause instead of OF - Buffers ttCust & ttOrder - Likely relation fields: CustNum"), "db.df",
        DF + "ADD TABLE \"Order\"\nADD FIELD \"CustNum\" OF \"Order\" AS integer\n", "a.p", "DEFINE TEMP-TABLE ttCust NO-UNDO LIKE Customer.\n"
        + "DEFINE TEMP-TABLE ttOrder NO-UNDO LIKE Order.\nFOR EACH ttCust, EACH ttOrder OF ttCust:\nEND.");
  }

  @Test
  void oneStatementPerLine() throws Exception {
    // Of two statements sharing a source line, the second is reported and named by its keyword.
    check(OneStatementPerLine.class, List.of("a.p:1:MESSAGE statement should be on a separate line"), "a.p", "MESSAGE \"a\". MESSAGE \"b\".");
    // A statement after IF ... THEN on the same line, and the DO of IF ... THEN DO, are not taken
    // as separate statements.
    check(OneStatementPerLine.class, List.of(), "a.p", "IF TRUE THEN MESSAGE \"a\".\nIF TRUE THEN DO:\nEND.");
    // Statements apart in the source once an include file is expanded between them
    check(OneStatementPerLine.class, List.of(), "inc.i", "/* c */", "a.p", "MESSAGE \"a\" {inc.i} \"x\". MESSAGE \"b\".");
    // WHEN and OTHERWISE are statements of the CASE block
    check(OneStatementPerLine.class, List.of("a.p:3:WHEN statement should be on a separate line"), "a.p",
        "DEFINE VARIABLE c AS CHARACTER NO-UNDO.\nCASE c:\n  WHEN \"A\" THEN MESSAGE \"add\". WHEN \"D\" THEN MESSAGE \"delete\".\nEND CASE.");
    check(OneStatementPerLine.class, List.of(), "a.p",
        "DEFINE VARIABLE i AS INTEGER NO-UNDO.\n{&_proparse_ prolint-nowarn(onestatementperline)}\ni = 3. i = 4.");
  }

  @Test
  void outdatedDigest() throws Exception {
    // MD5-DIGEST and MESSAGE-DIGEST with SHA-1 are reported as outdated, an algorithm name the
    // rule does not know as unknown, and SHA-256 raises nothing.
    check(OutdatedDigest.class, List.of("a.p:2:Outdated digest algorithm", "a.p:3:Outdated digest algorithm", "a.p:4:Unknown digest algorithm"),
        "a.p", "DEFINE VARIABLE r AS RAW NO-UNDO.\nr = MD5-DIGEST(\"abc\").\nr = MESSAGE-DIGEST(\"SHA-1\", \"abc\").\n"
            + "r = MESSAGE-DIGEST(\"XYZ\", \"abc\").\nr = MESSAGE-DIGEST(\"SHA-256\", \"abc\").");
    // A function call as the algorithm
    check(OutdatedDigest.class, List.of("a.p:2:Outdated digest algorithm"), "a.p",
        "DEFINE VARIABLE c AS CHARACTER NO-UNDO.\nMESSAGE MESSAGE-DIGEST(TRIM(c), \"abc\") MESSAGE-DIGEST(\"md5\", \"abc\").");
    check(OutdatedDigest.class, List.of("a.p:4:Outdated digest algorithm"), "a.p",
        "DEFINE VARIABLE r AS RAW NO-UNDO.\n{&_proparse_ prolint-nowarn(digest)}\nr = MD5-DIGEST(\"abc\").\nr = MD5-DIGEST(\"abc\").");
  }

  @Test
  void publicVariable() throws Exception {
    // Template for a class variable whose access modifier fills %s; only PUBLIC is reported.
    String code = "CLASS Foo:\n  DEFINE %s VARIABLE x AS INTEGER NO-UNDO.\nEND CLASS.";
    check(PublicVariable.class, List.of("Foo.cls:2:Replace public variable x by property"), "Foo.cls", String.format(code, "PUBLIC"));
    check(PublicVariable.class, List.of(), "Foo.cls", String.format(code, "PRIVATE"));
  }

  @Test
  void readkeyKeyword() throws Exception {
    // A READKEY statement is reported; LASTKEY alone is not.
    check(ReadkeyKeyword.class, List.of("a.p:1:READKEY keyword detected"), "a.p", "READKEY.");
    check(ReadkeyKeyword.class, List.of(), "a.p", "MESSAGE LASTKEY.");
    // In the EDITING block of UPDATE
    check(ReadkeyKeyword.class, List.of("a.p:3:READKEY keyword detected"), "a.p", "DEFINE VARIABLE cName AS CHARACTER NO-UNDO.\n"
        + "UPDATE cName EDITING:\n  READKEY.\n  APPLY LASTKEY.\nEND.");
  }

  @Test
  void recidKeyword() throws Exception {
    // A variable of type RECID is reported; ROWID is not.
    check(RecidKeyword.class, List.of("a.p:1:RECID keyword detected"), "a.p", "DEFINE VARIABLE r AS RECID NO-UNDO.");
    check(RecidKeyword.class, List.of(), "a.p", "DEFINE VARIABLE r AS ROWID NO-UNDO.");
    check(RecidKeyword.class, List.of("a.p:2:RECID keyword detected"), "db.df", RulesDToNTest.DF, "a.p",
        "DEFINE BUFFER Type FOR Customer.\nIF RECID(Type) = ? THEN RETURN.");
    check(RecidKeyword.class, List.of("a.p:1:RECID keyword detected", "a.p:1:RECID keyword detected", "a.p:2:RECID keyword detected"), "a.p",
        "FUNCTION f RETURNS RECID (INPUT prCust AS RECID):\n  VAR RECID rLast.\n  RETURN rLast.\nEND FUNCTION.");
    // In a class, the RECID type of a property and the RECID result of a method are each reported.
    check(RecidKeyword.class, List.of("C.cls:2:RECID keyword detected", "C.cls:3:RECID keyword detected"), "C.cls",
        "CLASS C:\n  DEFINE PUBLIC PROPERTY p AS RECID NO-UNDO GET. SET.\n  METHOD PUBLIC RECID m ():\n    RETURN ?.\n  END METHOD.\nEND CLASS.");
  }

  @Test
  void redundantCast() throws Exception {
    // Template where the variable's declared class fills %s, and the variable is then cast to
    // AppError.
    String code = "DEFINE VARIABLE e AS Progress.Lang.%s NO-UNDO.\ne = CAST(e, Progress.Lang.AppError).";
    // Casting an AppError variable to AppError is reported; from Object, in the next check, the
    // cast narrows the type and is kept.
    check(RedundantCast.class, List.of("a.p:2:Remove this unnecessary cast to Progress.Lang.AppError"), "a.p", String.format(code, "AppError"));
    check(RedundantCast.class, List.of(), "a.p", String.format(code, "Object"));
    // THIS-OBJECT cast to progress.lang.object in lower case is still matched and reported under
    // the name Progress.Lang.Object.
    check(RedundantCast.class, List.of("C.cls:3:Remove this unnecessary cast to Progress.Lang.Object"), "C.cls",
        "CLASS C:\n  METHOD PUBLIC VOID m():\n    MESSAGE CAST(THIS-OBJECT, progress.lang.object).\n  END METHOD.\nEND CLASS.");
  }

  @Test
  void redundantCatch() throws Exception {
    // Template for a CATCH that only rethrows, preceded by whatever fills %s.
    String code = "%sCATCH e AS Progress.Lang.Error:\n  UNDO, THROW e.\nEND CATCH.";
    check(RedundantCatch.class, List.of("a.p:2:CATCH statement is redundant with the ROUTINE-LEVEL directive"), "a.p",
        String.format(code, "ROUTINE-LEVEL ON ERROR UNDO, THROW.\n"));
    check(RedundantCatch.class, List.of(), "a.p", String.format(code, "MESSAGE \"a\".\n"));
  }

  @Test
  void returnError() throws Exception {
    // RETURN ERROR without a value is reported; with a string it is not.
    check(ReturnError.class, List.of("a.p:1:RETURN ERROR without expression"), "a.p", "RETURN ERROR.");
    check(ReturnError.class, List.of(), "a.p", "RETURN ERROR \"msg\".");
  }

  @Test
  void serializableError() throws Exception {
    // Template for a class inheriting AppError, where %s adds SERIALIZABLE or nothing.
    String code = "CLASS MyError INHERITS Progress.Lang.AppError%s:\nEND CLASS.";
    check(SerializableError.class, List.of("MyError.cls:1:Class inherits Progress.Lang.AppError but is not serializable"), "MyError.cls",
        String.format(code, ""));
    check(SerializableError.class, List.of(), "MyError.cls", String.format(code, " SERIALIZABLE"));
    // The parent class is known although its file comes later
    check(SerializableError.class, List.of("A.cls:1:Class inherits Progress.Lang.AppError but is not serializable"), "app/A.cls",
        "CLASS app.A INHERITS app.B:\nEND CLASS.", "app/B.cls", String.format(code, " SERIALIZABLE").replace("MyError", "app.B"));
    // Type names in any case
    check(SerializableError.class, List.of("E.cls:2:Class inherits Progress.Lang.AppError but is not serializable"), "E.cls",
        "USING Progress.Lang.*.\nCLASS E INHERITS apperror:\nEND CLASS.");
  }

  @Test
  void shareLock() throws Exception {
    // A FIND on a database table with no lock option is reported; NO-LOCK clears it.
    check(ShareLock.class, List.of("a.p:1:No *-LOCK information"), "db.df", DF, "a.p", "FIND FIRST customer NO-ERROR.");
    check(ShareLock.class, List.of(), "db.df", DF, "a.p", "FIND FIRST customer NO-LOCK NO-ERROR.");
    // A FIND with a constant after the table name and no lock option is reported as well.
    check(ShareLock.class, List.of("a.p:1:No *-LOCK information"), "db.df", DF, "a.p", "FIND Customer 2.");
    // A read of a temp-table is not reported, even without a lock option.
    check(ShareLock.class, List.of(), "a.p", "DEFINE TEMP-TABLE Line NO-UNDO FIELD Qty AS INTEGER.\nFOR EACH Line WHERE Line.Qty > 0:\nEND.");
    check(ShareLock.class, List.of("a.p:3:No *-LOCK information"), "db.df", DF, "a.p",
        "DEFINE STREAM sOut.\nDISPLAY STREAM sOut \"x\".\nFIND FIRST customer.");
    // OUTER-JOIN, placed after the WHERE or written as LEFT OUTER-JOIN after OF, must not hide the
    // NO-LOCK that follows it: neither OPEN QUERY is reported.
    check(ShareLock.class, List.of(), "db.df", DF, "a.p", "DEFINE BUFFER bCust FOR Customer.\nDEFINE QUERY q FOR Customer, bCust.\n"
        + "OPEN QUERY q FOR EACH Customer NO-LOCK, EACH bCust WHERE bCust.Name = Customer.Name OUTER-JOIN NO-LOCK.\n"
        + "OPEN QUERY q FOR EACH Customer NO-LOCK, FIRST bCust OF Customer LEFT OUTER-JOIN NO-LOCK.");
    // Other references in a define's value are read where it is defined
    check(ShareLock.class, List.of("a.p:5:No *-LOCK information"), "db.df", DF, "a.p", "&SCOPED-DEFINE SELF-NAME q\n"
        + "&SCOPED-DEFINE OQ OPEN QUERY {&SELF-NAME} FOR EACH customer.\n&UNDEFINE SELF-NAME\nDEFINE QUERY q FOR customer.\n{&OQ}");
    check(ShareLock.class, List.of("a.p:4:No *-LOCK information"), "db.df", DF, "a.p", "DEFINE QUERY qCust FOR Customer.\n"
        + "&SCOPED-DEFINE BROWSE-NAME brCust\n&SCOPED-DEFINE OPEN-QUERY-brCust OPEN QUERY qCust FOR EACH Customer.\n{&OPEN-QUERY-{&BROWSE-NAME}}");
    // Lock keywords as arguments of handle methods
    assertEquals(List.of("a.p:3:No *-LOCK information"), Analysis.issues(ShareLock.class, Map.of("ShareLock.findMethods", "true"), "a.p",
        "DEFINE VARIABLE h AS HANDLE NO-UNDO.\nh:FIND-FIRST(\"WHERE TRUE\", NO-LOCK).\nh:FIND-FIRST(\"WHERE TRUE\")."));
  }

  @Test
  void sharedVariable() throws Exception {
    check(SharedVariable.class, List.of("a.p:1:NEW SHARED variable declared"), "a.p",
        "DEFINE NEW SHARED VARIABLE x AS INTEGER NO-UNDO.\nDEFINE SHARED VARIABLE y AS INTEGER NO-UNDO.\nDEFINE NEW GLOBAL SHARED VARIABLE z AS INTEGER NO-UNDO.");
  }

  @Test
  void sortAccess() throws Exception {
    String code = "FOR EACH customer NO-LOCK BY customer.city:\nEND.";
    check(SortAccessAnalyzer.class, List.of("a.p:1:Sort access on table db.Customer - Fields: City"), "db.df", DF, "a.p", code, "a.p.xref",
        xref("SEARCH", "sports.Customer", 1, "CustNum", "WHOLE-INDEX", "SORT-ACCESS", "sports.Customer", 1, "City", ""));
    // The combined rule needs both entries and also names the index used, Customer.CustNum.
    check(SortAccessWholeIndexAnalyzer.class, List.of("a.p:1:Sort access and WHOLE INDEX on table db.Customer - Sort fields: City - Indexes: Customer.CustNum"),
        "db.df", DF, "a.p", code, "a.p.xref", xref("SEARCH", "sports.Customer", 1, "CustNum", "WHOLE-INDEX", "SORT-ACCESS", "sports.Customer", 1, "City", ""));
    // Without the WHOLE-INDEX flag in the search entry, the combined rule raises nothing.
    check(SortAccessWholeIndexAnalyzer.class, List.of(), "db.df", DF, "a.p", code, "a.p.xref", xref("SEARCH", "sports.Customer", 1, "CustNum", "", "SORT-ACCESS", "sports.Customer", 1, "City", ""));
    // With no xref file the sort is not reported, so this rule depends on xref data.
    check(SortAccessAnalyzer.class, List.of(), "db.df", DF, "a.p", code);
    // The search belongs to the record of its phrase, not to the table after OF
    check(SortAccessAnalyzer.class, List.of("a.p:1:Sort access on table db.Customer - Fields: City"), "db.df", DF + "ADD TABLE \"Order\"\n", "a.p",
        "FOR EACH customer NO-LOCK, EACH Order OF customer NO-LOCK BY customer.city:\nEND.", "a.p.xref",
        xref("SORT-ACCESS", "sports.Customer", 1, "City", ""));
    // References of an include file, under its own file number
    check(SortAccessAnalyzer.class, List.of("s.i:1:Sort access on table db.Customer - Fields: City"), "db.df", DF, "a.p", "{s.i}", "s.i", code,
        "a.p.xref", xref("SORT-ACCESS", "sports.Customer", 1, "City", "").replace("<Line-num>", "<File-num>2</File-num><Line-num>"));
  }

  @Test
  void splitCommaSeparatedStrings() throws Exception {
    check(SplitCommaSeparatedStrings.class, List.of("a.p:1:Comma-separated list should be split in multiple strings"), "a.p",
        "MESSAGE \"Monday,Tuesday,Friday\".\nMESSAGE \"Monday,Tuesday,Friday\":U \"Mon,Tue,Fri\".");
  }

  @Test
  void statementOrder() throws Exception {
    // A PROCEDURE between executable statements is reported on its own line; putting all
    // procedures after the main-block statements, as in the next check, is accepted.
    check(StatementOrder.class, List.of("a.p:2:Don't mix PROCEDURE declaration and executable statements"), "a.p",
        "MESSAGE \"a\".\nPROCEDURE p:\nEND PROCEDURE.\nMESSAGE \"b\".");
    check(StatementOrder.class, List.of(), "a.p", "MESSAGE \"a\".\nMESSAGE \"b\".\nPROCEDURE p:\n  MESSAGE \"c\".\nEND PROCEDURE.");
    // The .w source shared from another test class is accepted as it stands.
    check(StatementOrder.class, List.of(), "a.w", RulesAToDTest.WINDOW);
  }

  @Test
  void stringAttribute() throws Exception {
    check(StringAttribute.class, List.of("a.p:1:No :[R|L|C|T][U] attribute in string"), "a.p", "MESSAGE \"Hello\".\nMESSAGE \"Hello\":U \"\".");
    // The DLL name of an EXTERNAL procedure needs no attribute.
    check(StringAttribute.class, List.of(), "a.p", "PROCEDURE MessageBoxA EXTERNAL \"user32.dll\":\nEND PROCEDURE.");
    check(StringAttribute.class, List.of("a.p:2:No :[R|L|C|T][U] attribute in string"), "a.p",
        "@openapi.openedge.export FILE(type=\"REST\":U).\nMESSAGE \"Hello\".");
  }

  @Test
  void substituteLongChar() throws Exception {
    String code = "DEFINE VARIABLE lc AS %s NO-UNDO.\nMESSAGE SUBSTITUTE(\"&1\", lc).";
    // A LONGCHAR argument with a CHARACTER format is reported; a CHARACTER argument, in the next
    // check, is not.
    check(SubstituteLongChar.class, List.of("a.p:2:Mixed usage of CHAR and LONGCHAR in SUBSTITUTE statement"), "a.p", String.format(code, "LONGCHAR"));
    check(SubstituteLongChar.class, List.of(), "a.p", String.format(code, "CHARACTER"));
    // The format as a function call, an array element or a function with its RETURNS type
    check(SubstituteLongChar.class, List.of("a.p:3:Mixed usage of CHAR and LONGCHAR in SUBSTITUTE statement",
        "a.p:4:Mixed usage of CHAR and LONGCHAR in SUBSTITUTE statement", "a.p:5:Mixed usage of CHAR and LONGCHAR in SUBSTITUTE statement"),
        "a.p", "DEFINE VARIABLE lc AS LONGCHAR NO-UNDO.\nDEFINE VARIABLE c AS CHARACTER EXTENT 2 NO-UNDO.\nMESSAGE SUBSTITUTE(TRIM(c[1]), lc).\n"
        + "MESSAGE SUBSTITUTE(c[1], lc).\nMESSAGE SUBSTITUTE(\"&1\", f()).\nFUNCTION f RETURNS LONGCHAR (): RETURN \"\". END FUNCTION.");
  }

  @Test
  void substituteParameters() throws Exception {
    // Trace: "&1 and &2" has two placeholders but one argument, so 2 are expected and 1 is
    // provided; "abc" has no placeholder and no argument, so the call is needless; the third call
    // fills both placeholders and raises nothing.
    check(SubstituteParameters.class, List.of("a.p:1:2 parameter(s) expected by SUBSTITUTE function, but 1 provided",
        "a.p:2:Remove unnecessary SUBSTITUTE function call"), "a.p",
        "MESSAGE SUBSTITUTE(\"&1 and &2\", \"a\").\nMESSAGE SUBSTITUTE(\"abc\").\nMESSAGE SUBSTITUTE(\"&1 and &2\", \"a\", \"b\").");
  }

  @Test
  void tableScanAndWhere() throws Exception {
    String code = "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS CHARACTER.\nFOR EACH tt %sTABLE-SCAN:\nEND.";
    // WHERE together with TABLE-SCAN is reported; TABLE-SCAN alone, in the next check, is not.
    check(TableScanAndWhere.class, List.of("a.p:2:RECORD_NAME statement using TABLE-SCAN and WHERE options"), "a.p",
        String.format(code, "WHERE tt.f > \"\" "));
    check(TableScanAndWhere.class, List.of(), "a.p", String.format(code, ""));
  }
}
