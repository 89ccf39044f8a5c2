/*
 * Tests for the OpenEdge rules whose names run from T to W. Each test builds small in-memory
 * sources as alternating file-name and content arguments and passes them with a rule class to
 * Analysis.check or Analysis.issues. The result is a list of "file:line:message" strings in the
 * expected order. Analysis.issues also takes a map of rule properties keyed "Rule.property" and is
 * compared with assertEquals. Some tests add a "db.df" schema or a ".xref" file built by
 * Analysis.xref, because those rules read the schema or the search records.
 */
package eu.dalderix.antlr.proparse.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sonar.plugins.openedge.Analysis.check;
import static org.sonar.plugins.openedge.Analysis.xref;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

class RulesTToWTest {
  /**
   * Reused schema text; passing it as "db.df" is what lets the name customer resolve to
   * db.Customer in the expected messages.
   */
  static final String DF = RulesDToNTest.DF;

  /**
   * Besides the cases below, the expectations show that each reference counts on its own line.
   * BUFFER-COPY customer TO b2 yields two issues on its line because b2 is also a buffer for
   * customer. The trigger case reports the TRIGGER PROCEDURE table in a.p, the DISABLE TRIGGERS
   * table on the first line of b.p and the buffer handle passed to SET-BUFFERS on its third line,
   * but not the HANDLE variable on the second line.
   */
  @Test
  void tableUsage() throws Exception {
    // The configured table name is lowercase yet matches the schema's Customer, and the message
    // names it with its database prefix.
    assertEquals(List.of("a.p:1:Table usage: db.Customer"), Analysis.issues(TableUsage.class, Map.of("TableUsage.tableList", "customer"),
        "db.df", DF, "a.p", "FIND FIRST customer NO-LOCK NO-ERROR."));
    // With bufferList, the definition of the buffer itself is reported, under the table the buffer
    // is for.
    assertEquals(List.of("a.p:1:Table usage: db.Customer"), Analysis.issues(TableUsage.class, Map.of("TableUsage.bufferList", "bCust"),
        "db.df", DF, "a.p", "DEFINE BUFFER bCust FOR customer."));
    // With neither tableList nor bufferList set, the same FIND yields no issue.
    assertEquals(List.of(), Analysis.issues(TableUsage.class, "db.df", DF, "a.p", "FIND FIRST customer NO-LOCK NO-ERROR."));
    // Records of CREATE, RELEASE, BUFFER, LOCKED, EMPTY TEMP-TABLE, BUFFER-COPY and RUN; buffers of temp-tables
    assertEquals(List.of("a.p:1:Table usage: db.Customer", "a.p:2:Table usage: db.Customer", "a.p:3:Table usage: db.Customer",
        "a.p:4:Table usage: db.Customer", "a.p:5:Table usage: db.Customer", "a.p:6:Table usage: db.Customer", "a.p:6:Table usage: db.Customer",
        "a.p:7:Table usage: db.Customer"), Analysis.issues(TableUsage.class, Map.of("TableUsage.tableList", "customer"), "db.df", DF, "a.p",
        "DEFINE BUFFER b2 FOR customer.\nCREATE customer.\nRELEASE customer.\nMESSAGE BUFFER customer:HANDLE.\n"
        + "IF LOCKED customer THEN MESSAGE \"l\".\nBUFFER-COPY customer TO b2.\nRUN showCust (BUFFER customer)."));
    // A temp-table buffer is reported under the temp-db prefix; EMPTY TEMP-TABLE tt on the third
    // line is not, since only buffer b is configured.
    assertEquals(List.of("a.p:2:Table usage: temp-db.tt"), Analysis.issues(TableUsage.class, Map.of("TableUsage.bufferList", "b"), "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD a AS INTEGER.\nDEFINE BUFFER b FOR tt.\nEMPTY TEMP-TABLE tt."));
    // A buffer named after a keyword
    assertEquals(List.of("a.p:1:Table usage: db.Customer", "a.p:2:Table usage: db.Customer"), Analysis.issues(TableUsage.class,
        Map.of("TableUsage.bufferList", "Type"), "db.df", DF, "a.p", "DEFINE BUFFER Type FOR customer.\nFIND FIRST Type NO-LOCK NO-ERROR."));
    // The table of a trigger procedure and of DISABLE TRIGGERS, a buffer's handle as a method's argument
    assertEquals(List.of("a.p:1:Table usage: db.Customer", "b.p:1:Table usage: db.Customer", "b.p:3:Table usage: db.Customer"),
        Analysis.issues(TableUsage.class, Map.of("TableUsage.tableList", "customer"), "db.df", DF, "a.p",
        "TRIGGER PROCEDURE FOR WRITE OF customer OLD BUFFER oldCust.", "b.p", "DISABLE TRIGGERS FOR LOAD OF customer.\n"
        + "DEFINE VARIABLE h AS HANDLE NO-UNDO.\nh:SET-BUFFERS(BUFFER customer:HANDLE)."));
  }

  @Test
  void tabsIndent() throws Exception {
    // Only the second line, which starts with a tab, is reported; the tab between two strings on
    // the fourth line is not indentation.
    check(TabsIndent.class, List.of("a.p:2:Don't use tabs to indent source code"), "a.p", "DO:\n\tMESSAGE \"x\".\nEND.\nMESSAGE \"a\"\t\"b\".");
  }

  @Test
  void tempTableSortAccessWholeIndex() throws Exception {
    // Sorting BY field b, which no index covers, gives the SORT-ACCESS record that the xref below
    // describes.
    String code = "DEFINE TEMP-TABLE tt NO-UNDO FIELD a AS INTEGER FIELD b AS CHARACTER INDEX ia a.\nFOR EACH tt BY tt.b:\nEND.";
    // Analysis.xref takes groups of five values: record type, table, line, name and detail. Here a
    // WHOLE-INDEX search and a sort access on the same line combine into one message naming sort
    // field b and index tt.ia.
    check(TempTableSortAccessWholeIndexAnalyzer.class, List.of("a.p:2:Sort access and WHOLE INDEX on table tt - Sort fields: b - Index: tt.ia"),
        "a.p", code, "a.p.xref", xref("SEARCH", "tt", 2, "ia", "WHOLE-INDEX", "SORT-ACCESS", "tt", 2, "b", ""));
    // The same sort access with an empty detail on the SEARCH record yields nothing, so the sort
    // alone is not enough.
    check(TempTableSortAccessWholeIndexAnalyzer.class, List.of(), "a.p", code, "a.p.xref",
        xref("SEARCH", "tt", 2, "ia", "", "SORT-ACCESS", "tt", 2, "b", ""));
  }

  @Test
  void tempTableWholeIndex() throws Exception {
    // The placeholder takes either a WHERE clause or nothing, giving two versions of the same FOR
    // EACH.
    String code = "DEFINE TEMP-TABLE tt NO-UNDO FIELD a AS INTEGER FIELD b AS INTEGER INDEX ia a.\nFOR EACH tt%s:\nEND.";
    // The same WHOLE-INDEX xref is used for both runs, so only the source text differs.
    String xref = xref("SEARCH", "tt", 2, "ia", "WHOLE-INDEX");
    // With a WHERE on a field outside index ia, the WHOLE-INDEX search on the second line is
    // reported.
    check(TempTableWholeIndexAnalyzer.class, List.of("a.p:2:WHOLE-INDEX search on table tt - Index used: tt.ia"), "a.p",
        String.format(code, " WHERE tt.b = 1"), "a.p.xref", xref);
    // Without any WHERE, the same WHOLE-INDEX record yields no issue.
    check(TempTableWholeIndexAnalyzer.class, List.of(), "a.p", String.format(code, ""), "a.p.xref", xref);
  }

  @Test
  void toDoTracker() throws Exception {
    check(ToDoTracker.class, List.of("a.p:1:Complete the task associated to this TODO comment", "a.p:3:Complete the task associated to this TODO comment"),
        "a.p", "/* TODO: remove this */\nMESSAGE \"x\".\n@TODO.\n/* TODOLIST */\nMESSAGE \"y\". // see TODOS\nMESSAGE \"z\".");
  }

  @Test
  void trailingWhitespace() throws Exception {
    // Two spaces after the first statement trigger the issue; the second line ends with no blank.
    check(TrailingWhitespace.class, List.of("a.p:1:Trailing white spaces"), "a.p", "MESSAGE \"x\".  \nMESSAGE \"y\".");
  }

  @Test
  void unaryPlus() throws Exception {
    // The placeholder becomes the right-hand side of the assignment on the third line.
    String code = "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nDEFINE VARIABLE j AS INTEGER NO-UNDO.\nj = %s.";
    // A leading plus on a variable is reported at the assignment's line.
    check(UnaryPlus.class, List.of("a.p:3:Unary PLUS operator is unnecessary"), "a.p", String.format(code, "+i"));
    // A binary plus between two operands is not reported.
    check(UnaryPlus.class, List.of(), "a.p", String.format(code, "i + 1"));
  }

  @Test
  void undefinedNamedInclude() throws Exception {
    // The issue is reported against main.p, where the include is called with &debug and no value,
    // not against inc.i where it is read.
    check(UndefinedNamedInclude.class, List.of("main.p:1:Named parameter debug is undefined"), "inc.i", "MESSAGE \"{&debug}\".",
        "main.p", "{inc.i &debug}");
    // Giving the named argument a quoted value removes the issue.
    check(UndefinedNamedInclude.class, List.of(), "inc.i", "MESSAGE \"{&debug}\".", "main.p", "{inc.i &debug=\"yes\"}");
    // Blanks around the equal sign
    check(UndefinedNamedInclude.class, List.of(), "inc.i", "MESSAGE {&title} \"{&lock}\".", "main.p",
        "{inc.i &title = \"'Orders'\" &lock=\"NO-LOCK\"}\n{inc.i &title=\"'Items'\" &lock = \"EXCLUSIVE-LOCK\"}");
  }

  @Test
  void undoWithoutOption() throws Exception {
    // The bare UNDO on the second line is reported. UNDO, LEAVE on the fourth line has its option,
    // and the UNDO in the ON ERROR phrase of the fifth line is not a statement.
    check(UndoWithoutOption.class, List.of("a.p:2:No option provided on the UNDO statement"), "a.p",
        "DO TRANSACTION:\n  UNDO.\nEND.\nUNDO, LEAVE.\nDO ON ERROR UNDO: END.");
    // An UNDO naming a label and an action, both in the block header and as a statement, yields
    // nothing.
    check(UndoWithoutOption.class, List.of(), "a.p", "blk:\nDO TRANSACTION ON ERROR UNDO blk, RETRY blk:\n  UNDO blk, RETRY blk.\nEND.");
    // Options in the DO header do not excuse the bare UNDO inside it on the third line; the REPEAT
    // header's UNDO, LEAVE is not reported.
    check(UndoWithoutOption.class, List.of("a.p:3:No option provided on the UNDO statement"), "a.p",
        "blk:\nDO ON ERROR UNDO blk, LEAVE blk ON END-KEY UNDO blk, LEAVE blk:\n  UNDO.\nEND.\nREPEAT ON ENDKEY UNDO, LEAVE:\n  LEAVE.\nEND.");
  }

  @Test
  void unixKeyword() throws Exception {
    // Only the UNIX statement is reported; the string "UNIX" compared with OPSYS is not a keyword.
    check(UnixKeyword.class, List.of("a.p:1:UNIX keyword detected"), "a.p", "UNIX SILENT ls.\nMESSAGE OPSYS = \"UNIX\".");
  }

  @Test
  void unquotedParameterOsCommand() throws Exception {
    // Bare words after OS-CREATE-DIR and OS-COMMAND SILENT are reported per statement; the quoted
    // directory name on the third line is not. In the next case, VALUE(...) around a variable or a
    // quoted string counts as quoted, and only the bare ls -l is reported.
    check(UnquotedParameterOsCommand.class, List.of("a.p:1:OS-CREATE-DIR statement contains unquoted strings",
        "a.p:2:OS-COMMAND statement contains unquoted strings"), "a.p", "OS-CREATE-DIR newdir.\nOS-COMMAND SILENT ls -l.\nOS-CREATE-DIR \"newdir\".");
    // VALUE(expression)
    check(UnquotedParameterOsCommand.class, List.of("a.p:3:OS-COMMAND statement contains unquoted strings"), "a.p",
        "DEFINE VARIABLE c AS CHARACTER NO-UNDO.\nOS-CREATE-DIR VALUE(c).\nOS-COMMAND ls -l.\nOS-COMMAND SILENT VALUE(\"ls -l\").");
  }

  @Test
  void unusedBuffer() throws Exception {
    // A temp-table and a buffer for it, shared by the cases below.
    String code = "DEFINE TEMP-TABLE tt NO-UNDO FIELD a AS INTEGER.\nDEFINE BUFFER btt FOR tt.\n";
    // The buffer is reported on the line of its DEFINE BUFFER; the temp-table itself is not.
    check(UnusedBuffer.class, List.of("a.p:2:Unused buffer btt"), "a.p", code);
    // One FIND on the buffer is enough use to clear the issue.
    check(UnusedBuffer.class, List.of(), "a.p", code + "FIND FIRST btt NO-ERROR.");
    // A work-table that nothing references is itself reported as an unused buffer, on its
    // definition line. The later cases show RELEASE, a buffer parameter read through its field and
    // BUFFER btt:HANDLE passed to a method each count as use.
    check(UnusedBuffer.class, List.of("a.p:1:Unused buffer Header"), "a.p", "DEFINE WORK-TABLE Header NO-UNDO FIELD LineId AS INTEGER.");
    // Buffers used by RELEASE, by a parameter or through their fields
    check(UnusedBuffer.class, List.of(), "db.df", DF, "a.p", code + "RELEASE btt.\nPROCEDURE p:\n  DEFINE PARAMETER BUFFER bp FOR customer.\n"
        + "  MESSAGE bp.name.\nEND PROCEDURE.");
    // A buffer's handle as a method's argument
    check(UnusedBuffer.class, List.of(), "a.p", code + "DEFINE VARIABLE h AS HANDLE NO-UNDO.\nh:SET-BUFFERS(BUFFER btt:HANDLE).");
  }

  @Test
  void unusedParameter() throws Exception {
    // An input parameter of the main procedure that is never read is reported where it is defined.
    check(UnusedParameter.class, List.of("a.p:1:Unused parameter ipName"), "a.p", "DEFINE INPUT PARAMETER ipName AS CHARACTER NO-UNDO.\nMESSAGE \"hello\".");
    // A function parameter is reported on the FUNCTION line, since that is where it is declared.
    check(UnusedParameter.class, List.of("a.p:1:Unused parameter p"), "a.p", "FUNCTION f RETURNS INTEGER (INPUT p AS INTEGER):\n  RETURN 1.\nEND FUNCTION.");
    // The read through MESSAGE clears ipName, and parameters of a FORWARD declaration are not
    // reported. In the next case the nowarn directive covers only p1, so p2 is still reported, and
    // the parameter of an EXTERNAL procedure is not reported.
    check(UnusedParameter.class, List.of(), "a.p", "DEFINE INPUT PARAMETER ipName AS CHARACTER NO-UNDO.\nMESSAGE ipName.\n"
        + "FUNCTION f RETURNS INTEGER (INPUT p AS INTEGER) FORWARD.");
    // A directive on the parameter, a procedure of a library
    check(UnusedParameter.class, List.of("a.p:1:Unused parameter p2"), "a.p", "FUNCTION f RETURNS INTEGER ({&_proparse_ prolint-nowarn(varusage)} "
        + "INPUT p1 AS INTEGER, INPUT p2 AS INTEGER):\n  RETURN 1.\nEND FUNCTION.\nPROCEDURE extProc EXTERNAL \"libc.so\":\n"
        + "  DEFINE INPUT PARAMETER pX AS LONG.\nEND PROCEDURE.");
    // The methods of the interfaces that an implemented interface inherits
    check(UnusedParameter.class, List.of("Quote.cls:5:Unused parameter pcWhere"), "m/IEntity.cls",
        "INTERFACE m.IEntity:\n  METHOD PUBLIC LOGICAL Load (INPUT piKey AS INTEGER).\nEND INTERFACE.", "m/IDocument.cls",
        "INTERFACE m.IDocument INHERITS m.IEntity:\nEND INTERFACE.", "m/Quote.cls", "CLASS m.Quote IMPLEMENTS m.IDocument:\n"
        + "  METHOD PUBLIC LOGICAL Load (INPUT piKey AS INTEGER):\n    RETURN TRUE.\n  END METHOD.\n"
        + "  METHOD PUBLIC VOID Archive (INPUT pcWhere AS CHARACTER):\n  END METHOD.\nEND CLASS.");
  }

  @Test
  void unusedVariable() throws Exception {
    // A variable defined and never used is reported on its definition line.
    check(UnusedVariable.class, List.of("a.p:1:Unused variable i"), "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.");
    // A NEW SHARED variable is not reported even without use; j is both written and read.
    check(UnusedVariable.class, List.of(), "a.p", "DEFINE NEW SHARED VARIABLE i AS INTEGER NO-UNDO.\nDEFINE VARIABLE j AS INTEGER NO-UNDO.\nj = 1.");
    // Variables of a frame, and in VALUE(...)
    assertEquals(List.of(), Analysis.issues(UnusedVariable.class, Map.of("UnusedVariable.skipVarInFrames", "true"), "a.p",
        "DEFINE VARIABLE c1 AS CHARACTER NO-UNDO.\nDEFINE VARIABLE c2 AS CHARACTER NO-UNDO.\nDEFINE VARIABLE c3 AS CHARACTER NO-UNDO.\n"
        + "DEFINE FRAME f c1.\nFORM c2.\nOS-CREATE-DIR VALUE(c3)."));
    // Without skipVarInFrames set, a variable whose only use is a frame definition is still
    // reported. The class case below shows that THIS-OBJECT:d reads the member, so neither d
    // yields an issue.
    check(UnusedVariable.class, List.of("a.p:1:Unused variable c1"), "a.p", "DEFINE VARIABLE c1 AS CHARACTER NO-UNDO.\nDEFINE FRAME f c1 WITH NO-LABELS.");
    // THIS-OBJECT:member is the class's member, not a variable of the method
    check(UnusedVariable.class, List.of(), "C.cls", "CLASS C:\n  DEFINE PRIVATE VARIABLE d AS DECIMAL NO-UNDO.\n  METHOD PUBLIC VOID m():\n"
        + "    DEFINE VARIABLE d AS DECIMAL NO-UNDO.\n    d = THIS-OBJECT:d.\n    MESSAGE d.\n  END METHOD.\nEND CLASS.");
  }

  @Test
  void upperCaseKeywords() throws Exception {
    // The message shows the keyword as written, here lowercase message; the uppercase one on the
    // second line is not reported.
    check(UpperCaseKeywords.class, List.of("a.p:1:Use uppercase keywords message"), "a.p", "message \"x\".\nMESSAGE \"y\".");
    // Each lowercase keyword, fill-in on the second line and centered on the third, is reported
    // separately inside a class.
    check(UpperCaseKeywords.class, List.of("C.cls:2:Use uppercase keywords fill-in", "C.cls:3:Use uppercase keywords centered"), "C.cls",
        "CLASS C:\n  DEFINE PRIVATE VARIABLE Label AS CHARACTER VIEW-AS fill-in NO-UNDO.\n  FORM Label WITH FRAME f centered.\nEND CLASS.");
    // Source is used as a buffer name, so it is not reported though it is spelled in mixed case.
    // The enum case below shows that enum member names are not reported either.
    check(UpperCaseKeywords.class, List.of(), "db.df", DF, "a.p", "DEFINE BUFFER Source FOR customer.\nFIND FIRST Source NO-LOCK NO-ERROR.");
    // The members of an enum
    check(UpperCaseKeywords.class, List.of(), "m/OrderState.cls", "ENUM m.OrderState:\n  DEFINE ENUM Draft\n    Open\n    Close.\nEND ENUM.");
  }

  @Test
  void useIndex() throws Exception {
    // A temp-table with index ia; the placeholder receives the statement under test on the second
    // line.
    String code = "DEFINE TEMP-TABLE tt NO-UNDO FIELD a AS INTEGER INDEX ia a.\n%s";
    // With default properties, USE-INDEX on FOR EACH is reported.
    check(UseIndex.class, List.of("a.p:2:Avoid using USE-INDEX"), "a.p", String.format(code, "FOR EACH tt NO-LOCK USE-INDEX ia:\nEND."));
    // With reportOnFirstLast set to false, USE-INDEX on FIND FIRST is not reported.
    assertEquals(List.of(), Analysis.issues(UseIndex.class, Map.of("UseIndex.reportOnFirstLast", "false"), "a.p",
        String.format(code, "FIND FIRST tt USE-INDEX ia NO-ERROR.")));
  }

  @Test
  void usingStars() throws Exception {
    // Only the wildcard USING is reported; USING Progress.Lang.Error names a single type.
    check(UsingStars.class, List.of("a.p:1:USING Progress.Lang.*"), "a.p", "USING Progress.Lang.*.\nUSING Progress.Lang.Error.");
    // The FROM PROPATH and FROM ASSEMBLY suffixes do not hide the wildcard, and the message drops
    // them.
    check(UsingStars.class, List.of("a.p:1:USING OpenEdge.Core.*", "a.p:2:USING System.Collections.*"), "a.p",
        "USING OpenEdge.Core.* FROM PROPATH.\nUSING System.Collections.* FROM ASSEMBLY.");
  }

  @Test
  void variableAssignedButNotRead() throws Exception {
    // Definition then a single write, shared by the first two cases.
    String code = "DEFINE VARIABLE i AS INTEGER NO-UNDO.\ni = 5.\n";
    // Assigned but never read is reported on the definition line, not on the assignment.
    check(VariableAssignedButNotRead.class, List.of("a.p:1:Variable i is assigned but never read"), "a.p", code);
    // A MESSAGE that reads i clears the issue.
    check(VariableAssignedButNotRead.class, List.of(), "a.p", code + "MESSAGE i.");
    // A variable passed as an OUTPUT parameter is not reported. The next cases show that IMPORT
    // and RUN ... PERSISTENT SET count as writes, that RUN p IN h1 reads h1, and that writing c[2]
    // is a write to c while UPDATE f both reads and writes f.
    check(VariableAssignedButNotRead.class, List.of(), "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nRUN x.p (OUTPUT i).");
    // Written by IMPORT and by RUN ... SET, read by RUN ... IN
    check(VariableAssignedButNotRead.class, List.of("a.p:1:Variable c is assigned but never read", "a.p:2:Variable h is assigned but never read"),
        "a.p", "DEFINE VARIABLE c AS CHARACTER NO-UNDO.\nDEFINE VARIABLE h AS HANDLE NO-UNDO.\nIMPORT c.\nRUN x.p PERSISTENT SET h.\n"
        + "DEFINE VARIABLE h1 AS HANDLE NO-UNDO.\nRUN x.p PERSISTENT SET h1.\nRUN p IN h1.");
    // Array elements are their variable; UPDATE reads then writes
    check(VariableAssignedButNotRead.class, List.of("a.p:1:Variable c is assigned but never read"), "a.p",
        "DEFINE VARIABLE c AS CHARACTER EXTENT 3 NO-UNDO.\nDEFINE VARIABLE f AS CHARACTER NO-UNDO.\nc[2] = \"a\".\nUPDATE f.");
    // COPY-LOB ... TO writes the LONGCHAR, and nothing reads it.
    check(VariableAssignedButNotRead.class, List.of("a.p:1:Variable lc is assigned but never read"), "a.p",
        "DEFINE VARIABLE lc AS LONGCHAR NO-UNDO.\nCOPY-LOB FROM FILE \"notes.txt\" TO lc.");
    // An assignment through THIS-OBJECT writes the member, and the member is reported on its
    // definition line.
    check(VariableAssignedButNotRead.class, List.of("C.cls:2:Variable mcUser is assigned but never read"), "C.cls",
        "CLASS C:\n  DEFINE PRIVATE VARIABLE mcUser AS CHARACTER NO-UNDO.\n  METHOD PUBLIC VOID Login (INPUT pcUser AS CHARACTER):\n"
        + "    THIS-OBJECT:mcUser = pcUser.\n  END METHOD.\nEND CLASS.");
  }

  /**
   * Later cases expect types for ROUND (DECIMAL), ETIME, a function returning INT64 defined after
   * its use, an INT64 array element, NOW assigned to a DATE, and INTEGER of an enum, which is only
   * "Potential". They also cover a THIS-OBJECT property, an integer literal too long for INT64
   * (DECIMAL), and a property of another object's class, for both reading and assigning.
   * NEXT-VALUE and INTERVAL count as INT64, while oStats:Hits (INTEGER) and LENGTH are not
   * reported. GetJsonText counts as LONGCHAR, the difference of two date-times as INT64, and
   * GetValue on an enum member as INT64.
   */
  @Test
  void variableOverflow() throws Exception {
    // i = j (INT64 into INTEGER) on the third line and INTEGER(d) on the fifth are reported; j = i
    // on the sixth widens and yields nothing.
    check(VariableOverflow.class, List.of("a.p:3:Conversion from INT64 to INT can overflow if source expression is larger than 2^32",
        "a.p:5:Conversion from DECIMAL to INT can overflow if source expression is larger than 2^32"), "a.p",
        "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nDEFINE VARIABLE j AS INT64 NO-UNDO.\ni = j.\nDEFINE VARIABLE d AS DECIMAL NO-UNDO.\nMESSAGE INTEGER(d).\nj = i.");
    // Built-in functions, user functions, array elements and enums have their types
    check(VariableOverflow.class, List.of("a.p:5:Conversion from DECIMAL to INT can overflow if source expression is larger than 2^32",
        "a.p:6:Conversion from INT64 to INT can overflow if source expression is larger than 2^32", "a.p:7:Conversion from DATETIME to DATE",
        "a.p:8:Conversion from INT64 to INT can overflow if source expression is larger than 2^32",
        "a.p:9:Conversion from INT64 to INT can overflow if source expression is larger than 2^32", "a.p:10:Potential conversion from INT64 to INT"),
        "app/Color.cls", "ENUM app.Color:\n  DEFINE ENUM Red Green.\nEND ENUM.", "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.\n"
        + "DEFINE VARIABLE dt AS DATE NO-UNDO.\nDEFINE VARIABLE j AS INT64 EXTENT 2 NO-UNDO.\nDEFINE VARIABLE e AS app.Color NO-UNDO.\n"
        + "i = ROUND(1.5, 0).\ni = ETIME.\ndt = NOW.\ni = f().\ni = j[1].\nMESSAGE INTEGER(e).\nFUNCTION f RETURNS INT64 (): RETURN 1. END FUNCTION.");
    // A member through THIS-OBJECT has its type
    check(VariableOverflow.class, List.of("C.cls:5:Conversion from INT64 to INT can overflow if source expression is larger than 2^32"), "C.cls",
        "CLASS C:\n  DEFINE PUBLIC PROPERTY Hits AS INT64 NO-UNDO GET. SET.\n  METHOD PUBLIC VOID m():\n    DEFINE VARIABLE i AS INTEGER NO-UNDO.\n"
        + "    i = THIS-OBJECT:Hits.\n  END METHOD.\nEND CLASS.");
    // An integer beyond INT64 is a DECIMAL
    check(VariableOverflow.class, List.of("a.p:2:Conversion from DECIMAL to INT can overflow if source expression is larger than 2^32"), "a.p",
        "DEFINE VARIABLE i AS INTEGER NO-UNDO.\ni = 123456789012345678901234.");
    // A property of another object, and the sequence and interval functions
    check(VariableOverflow.class, List.of("a.p:3:Conversion from INT64 to INT can overflow if source expression is larger than 2^32",
        "a.p:4:Conversion from INT64 to INT can overflow if source expression is larger than 2^32",
        "a.p:6:Conversion from INT64 to INT can overflow if source expression is larger than 2^32",
        "a.p:7:Conversion from INT64 to INT can overflow if source expression is larger than 2^32"), "db.df", DF, "m/Stats.cls",
        "CLASS m.Stats:\n  DEFINE PUBLIC PROPERTY Bytes AS INT64 NO-UNDO GET. SET.\n  DEFINE PUBLIC PROPERTY Hits AS INTEGER NO-UNDO GET. SET.\nEND CLASS.",
        "a.p", "DEFINE VARIABLE oStats AS m.Stats NO-UNDO.\nDEFINE VARIABLE i AS INTEGER NO-UNDO.\ni = oStats:Bytes.\noStats:Hits = oStats:Bytes.\n"
        + "i = oStats:Hits.\ni = NEXT-VALUE(NextCustNum).\ni = INTERVAL(NOW, NOW, \"days\").\ni = LENGTH(\"abc\").");
    // GetJsonText, the difference of two date-times, and an enum's members named through USING
    check(VariableOverflow.class, List.of("a.p:6:Conversion from LONGCHAR to CHARACTER can overflow if source expression is larger than 32kb",
        "a.p:7:Conversion from INT64 to INT can overflow if source expression is larger than 2^32",
        "a.p:8:Conversion from INT64 to INT can overflow if source expression is larger than 2^32",
        "a.p:9:Potential conversion from INT64 to INT"), "app/Color.cls", "ENUM app.Color:\n  DEFINE ENUM Red Green.\nEND ENUM.", "a.p",
        "USING Progress.Json.ObjectModel.JsonObject.\nUSING app.Color.\nDEFINE VARIABLE oJson AS JsonObject NO-UNDO.\n"
        + "DEFINE VARIABLE c AS CHARACTER NO-UNDO.\nDEFINE VARIABLE i AS INTEGER NO-UNDO.\nc = oJson:GetJsonText().\n"
        + "i = NOW - DATETIME(TODAY, 0).\ni = Color:Green:GetValue().\nMESSAGE INTEGER(Color:Red).");
  }

  @Test
  void variableReadButNotAssigned() throws Exception {
    // The placeholder either adds INITIAL "x" or nothing to the definition, and the second line
    // reads c.
    String code = "DEFINE VARIABLE c AS CHARACTER NO-UNDO%s.\nMESSAGE c.";
    // With no initial value and no write, the read on the second line makes c reported on its
    // definition line.
    check(VariableReadButNotAssigned.class, List.of("a.p:1:Variable c is read but never assigned"), "a.p", String.format(code, ""));
    // An INITIAL value counts as an assignment.
    check(VariableReadButNotAssigned.class, List.of(), "a.p", String.format(code, " INITIAL \"x\""));
    // A DO loop's counter is written by the loop itself.
    check(VariableReadButNotAssigned.class, List.of(), "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nDO i = 1 TO 3:\n  MESSAGE i.\nEND.");
    // A write to d[1] covers the read of d[1], and an OUTPUT argument o[1] covers the read of
    // o[2]. t, which appears only in a frame definition, is not reported.
    check(VariableReadButNotAssigned.class, List.of(), "a.p", "DEFINE VARIABLE d AS DECIMAL EXTENT 2 NO-UNDO.\n"
        + "DEFINE VARIABLE t AS CHARACTER NO-UNDO.\nDEFINE VARIABLE o AS CHARACTER EXTENT 2 NO-UNDO.\nd[1] = 1.5.\nMESSAGE d[1].\n"
        + "DEFINE FRAME fHead t WITH NO-LABELS.\nRUN p.p (OUTPUT o[1]).\nMESSAGE o[2].");
    // A read through THIS-OBJECT counts as reading the member, with no write anywhere. The
    // following cases expect no issue because MESSAGE ... UPDATE, COPY-LOB ... TO, ENTRY and
    // SUBSTRING on the left of =, GET-KEY-VALUE ... VALUE and SYSTEM-DIALOG GET-FILE or GET-DIR
    // all write their variable.
    check(VariableReadButNotAssigned.class, List.of("C.cls:2:Variable mcRole is read but never assigned"), "C.cls",
        "CLASS C:\n  DEFINE PRIVATE VARIABLE mcRole AS CHARACTER NO-UNDO.\n  METHOD PUBLIC VOID Show ():\n"
        + "    MESSAGE THIS-OBJECT:mcRole.\n  END METHOD.\nEND CLASS.");
    // UPDATE of MESSAGE, COPY-LOB ... TO and functions on the left of an assignment write their variable
    check(VariableReadButNotAssigned.class, List.of(), "a.p", "DEFINE VARIABLE l AS LOGICAL NO-UNDO.\nDEFINE VARIABLE m AS MEMPTR NO-UNDO.\n"
        + "DEFINE VARIABLE c AS CHARACTER NO-UNDO.\nDEFINE VARIABLE s AS CHARACTER NO-UNDO.\n"
        + "MESSAGE \"Delete?\" VIEW-AS ALERT-BOX QUESTION BUTTONS YES-NO UPDATE l.\nCOPY-LOB FROM FILE \"in.bin\" TO m.\n"
        + "ENTRY(2, c) = \"x\".\nSUBSTRING(s, 1, 2) = \"AB\".\nDISPLAY l c s GET-SIZE(m).");
    // GET-KEY-VALUE ... VALUE, SYSTEM-DIALOG GET-FILE and GET-DIR
    check(VariableReadButNotAssigned.class, List.of(), "a.p", "DEFINE VARIABLE c AS CHARACTER NO-UNDO.\nDEFINE VARIABLE d AS CHARACTER NO-UNDO.\n"
        + "DEFINE VARIABLE f AS CHARACTER NO-UNDO.\nGET-KEY-VALUE SECTION \"App\" KEY \"Dir\" VALUE d.\n"
        + "SYSTEM-DIALOG GET-FILE f INITIAL-DIR d.\nSYSTEM-DIALOG GET-DIR c.\nMESSAGE c f.");
  }

  @Test
  void whereCanDo() throws Exception {
    // Only the CAN-DO inside the FOR EACH WHERE on the second line is reported; the one in the IF
    // on the fourth line is not.
    check(WhereCanDo.class, List.of("a.p:2:CAN-DO function used in WHERE clause"), "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD c AS CHARACTER.\nFOR EACH tt WHERE CAN-DO(\"a,b\", tt.c):\nEND.\nIF CAN-DO(\"a,b\", \"a\") THEN MESSAGE \"x\".");
  }

  @Test
  void whereClauseVariableChanged() throws Exception {
    // The placeholder is the loop body, on the fourth line, inside a FOR EACH whose WHERE compares
    // with i.
    String code = "DEFINE TEMP-TABLE tt NO-UNDO FIELD a AS INTEGER.\nDEFINE VARIABLE i AS INTEGER NO-UNDO.\nFOR EACH tt WHERE tt.a > i:\n  %s\nEND.";
    // Assigning i inside the loop is reported at the assignment's line.
    check(WhereClauseVariableChanged.class, List.of("a.p:4:i variable is updated while being part of WHERE clause"), "a.p",
        String.format(code, "i = i + 1."));
    // Only reading i in the body yields nothing.
    check(WhereClauseVariableChanged.class, List.of(), "a.p", String.format(code, "MESSAGE i."));
  }

  @Test
  void wholeIndex() throws Exception {
    // The placeholder adds a WHERE clause or nothing to a FOR EACH on the database table.
    String code = "FOR EACH customer NO-LOCK%s:\nEND.";
    // The search record uses the schema-qualified table name db.Customer, matching the name in the
    // expected message.
    String xref = xref("SEARCH", "db.Customer", 1, "CustNum", "WHOLE-INDEX");
    // With a WHERE on name and a WHOLE-INDEX record, the issue names the table and the index as
    // Customer.CustNum.
    check(WholeIndexAnalyzer.class, List.of("a.p:1:WHOLE-INDEX search on table db.Customer - Index used: Customer.CustNum"), "db.df", DF,
        "a.p", String.format(code, " WHERE customer.name <> \"\""), "a.p.xref", xref);
    // The same WHOLE-INDEX record without a WHERE clause yields no issue.
    check(WholeIndexAnalyzer.class, List.of(), "db.df", DF, "a.p", String.format(code, ""), "a.p.xref", xref);
  }

  @Test
  void workTableKeyword() throws Exception {
    // DEFINE WORK-TABLE is reported on its definition line.
    check(WorkTableKeyword.class, List.of("a.p:1:DEFINE WORK-TABLE detected"), "a.p", "DEFINE WORK-TABLE wt NO-UNDO FIELD a AS INTEGER.");
    // A TEMP-TABLE definition is not reported.
    check(WorkTableKeyword.class, List.of(), "a.p", "DEFINE TEMP-TABLE tt NO-UNDO FIELD a AS INTEGER.");
    // The WORKFILE spelling with NEW SHARED is reported with the same message.
    check(WorkTableKeyword.class, List.of("a.p:1:DEFINE WORK-TABLE detected"), "a.p", "DEFINE NEW SHARED WORKFILE wf NO-UNDO FIELD a AS INTEGER.");
    // A work-table named Header is reported like any other.
    check(WorkTableKeyword.class, List.of("a.p:1:DEFINE WORK-TABLE detected"), "a.p", "DEFINE WORK-TABLE Header NO-UNDO FIELD LineId AS INTEGER.");
  }
}
