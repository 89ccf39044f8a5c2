/*
 * Tests the checks whose names run from A to D, each against a few lines of OpenEdge ABL source.
 * Each Analysis.check call takes the check class, the expected issues as file:line:message, then
 * pairs of file path and source text. Analysis.issues takes rule settings instead and returns the
 * list for assertEquals. The static APPBUILDER, WINDOW and DF sources are shared with the other
 * test classes: DF goes in as a "db.df" file before the program, and the tables it declares back
 * the checks that need a schema.
 */
package eu.dalderix.antlr.proparse.checks;

import static org.sonar.plugins.openedge.Analysis.check;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The expected lists show each check's line numbers and message text, so a change to either shows
 * up here.
 */
class RulesAToDTest {
  static final String APPBUILDER = "&ANALYZE-SUSPEND _VERSION-NUMBER UIB_v9r12 GUI\n&ANALYZE-SUSPEND _UIB-PREPROCESSOR-BLOCK\n"
      + "DEFINE BUTTON BUTTON-1 LABEL \"OK\".\nDOS \"dir\".\n&ANALYZE-RESUME\n";
  // A window with the AppBuilder's own sections: a function's prototype and a browse's columns
  static final String WINDOW = APPBUILDER + "&ANALYZE-SUSPEND _UIB-CODE-BLOCK _CUSTOM _DEFINITIONS\ncreate widget-pool.\n&ANALYZE-RESUME\n"
      + "&ANALYZE-SUSPEND _UIB-CODE-BLOCK _FUNCTION-FORWARD Total\nFUNCTION Total RETURNS INTEGER () FORWARD.\n&ANALYZE-RESUME\n"
      + "DEFINE QUERY q FOR customer.\nDEFINE BROWSE b\n&ANALYZE-SUSPEND _UIB-CODE-BLOCK _DISPLAY-FIELDS b _STRUCTURED\n"
      + "  QUERY q NO-LOCK DISPLAY customer.name\n&ANALYZE-RESUME\n  WITH SIZE 50 BY 5.\n"
      + "&ANALYZE-SUSPEND _UIB-CODE-BLOCK _CUSTOM _MAIN-BLOCK\ndisplay 1.\n&ANALYZE-RESUME\n"
      + "&ANALYZE-SUSPEND _UIB-CODE-BLOCK _FUNCTION Total\nfunction Total returns integer (): return 1. end function.\n&ANALYZE-RESUME\n";
  /**
   * A minimal schema with table customer, its character field name and an index on it. Programs
   * that name cust rely on this schema so that cust can be matched to customer.
   */
  static final String DF = "ADD TABLE \"customer\"\nADD FIELD \"name\" OF \"customer\" AS character\n"
      + "ADD INDEX \"name\" ON \"customer\"\n  INDEX-FIELD \"name\" ASCENDING\n";

  /**
   * Abbreviations inside attributes, phrases and statement options are all reported, each with the
   * full keyword in its message.
   */
  @Test
  void abbreviatedKeywords() throws Exception {
    // DISP is reported together with the full DISPLAY it stands for.
    check(AbbreviatedKeywords.class, List.of("a.p:1:Abbreviated keyword DISP for DISPLAY"), "a.p", "DISP \"hello\".");
    check(AbbreviatedKeywords.class, List.of(), "a.p", "DISPLAY \"hello\".\nDEF VAR i AS INT NO-UNDO.");
    check(AbbreviatedKeywords.class, List.of("a.p:1:Abbreviated keyword UNFORM for UNFORMATTED", "a.p:2:Abbreviated keyword TEMP-DIR for TEMP-DIRECTORY"),
        "a.p", "PUT UNFORM \"x\" SKIP.\nMESSAGE SESSION:TEMP-DIR.");
    // The words of an operating system command are no keywords
    check(AbbreviatedKeywords.class, List.of(), "a.p", "DOS SILENT del /q temp.d.\nUNIX SILENT rm -f temp.d.");
    // Keywords that name a variable or a method are identifiers
    check(AbbreviatedKeywords.class, List.of(), "C.cls", "CLASS C:\n  DEFINE VARIABLE Max AS INTEGER NO-UNDO.\n"
        + "  METHOD PUBLIC VOID Log ():\n    Max = 1.\n  END METHOD.\nEND CLASS.");
    // A keyword used as one beside a field of its name; a type name
    check(AbbreviatedKeywords.class, List.of("a.p:2:Abbreviated keyword DESC for DESCENDING"), "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD Desc AS CHARACTER FIELD d AS DATE.\nFOR EACH tt BY tt.d DESC:\nEND.\nMESSAGE tt.Desc.");
    // Form is the type named after INHERITS, found through USING Progress.Windows.*, and is not
    // taken as an abbreviated keyword.
    check(AbbreviatedKeywords.class, List.of(), "C.cls", "USING Progress.Windows.*.\nCLASS C INHERITS Form:\nEND CLASS.");
    check(AbbreviatedKeywords.class, List.of("a.p:1:Abbreviated keyword WORK-TAB for WORK-TABLE", "a.p:2:Abbreviated keyword RECT for RECTANGLE",
        "a.p:4:Abbreviated keyword INPUT-O for INPUT-OUTPUT", "a.p:5:Abbreviated keyword INFO for INFORMATION",
        "a.p:6:Abbreviated keyword SIDE-LAB for SIDE-LABELS", "a.p:7:Abbreviated keyword PRESEL for PRESELECT",
        "a.p:8:Abbreviated keyword PAGE-NUM for PAGE-NUMBER", "a.p:9:Abbreviated keyword FRAME-VAL for FRAME-VALUE"), "a.p",
        "DEFINE WORK-TAB wtLine NO-UNDO FIELD LineNum AS INTEGER.\nDEFINE RECT rBox SIZE 10 BY 2.\nDEFINE VARIABLE cName AS CHARACTER NO-UNDO.\n"
        + "RUN calc.p (INPUT-O cName).\nMESSAGE \"Saved\" VIEW-AS ALERT-BOX INFO BUTTONS OK.\nFORM cName WITH FRAME fMain SIDE-LAB.\n"
        + "DO PRESEL EACH wtLine: END.\nDISPLAY \"Page\" PAGE-NUM WITH FRAME fHdr PAGE-TOP.\nMESSAGE FRAME-VAL.");
  }

  /**
   * Without the db.df file there would be no customer table for cust to abbreviate.
   */
  @Test
  void abbreviatedTableName() throws Exception {
    // cust is reported as a short form of the customer table that DF declares.
    check(AbbreviatedTableName.class, List.of("a.p:1:Abbreviated table name cust"), "db.df", DF, "a.p", "FIND FIRST cust NO-LOCK NO-ERROR.");
    // The full table name gives no issue.
    check(AbbreviatedTableName.class, List.of(), "db.df", DF, "a.p", "FIND FIRST customer NO-LOCK NO-ERROR.");
    // A statement that the schema can't read is left out, the tables after it are read
    check(AbbreviatedTableName.class, List.of("a.p:1:Abbreviated table name cust"), "db.df",
        "ADD TABLE \"memo\"\nADD FIELD \"txt\" OF \"memo\"\n  FORMAT \"x(8)\"\n\n" + DF, "a.p", "FIND FIRST cust NO-LOCK NO-ERROR.");
    // The table of a trigger procedure and of DISABLE TRIGGERS
    check(AbbreviatedTableName.class, List.of("a.p:1:Abbreviated table name cust", "b.p:1:Abbreviated table name cust"), "db.df", DF,
        "a.p", "TRIGGER PROCEDURE FOR WRITE OF cust OLD BUFFER oldCust.", "b.p", "DISABLE TRIGGERS FOR DUMP OF cust.");
  }

  /**
   * The message asks for ASC instead of ASCENDING.
   */
  @Test
  void ascendingFunction() throws Exception {
    // ASCENDING used as a function call is reported.
    check(AscendingFunction.class, List.of("a.p:1:Replace ASCENDING function call with ASC"), "a.p", "DISPLAY ASCENDING(\"a\").");
    // ASC is the accepted form, so the list is empty.
    check(AscendingFunction.class, List.of(), "a.p", "DISPLAY ASC(\"a\").");
  }

  @Test
  void avoidFortranOperators() throws Exception {
    check(AvoidFortranOperators.class, List.of("a.p:2:Avoid Fortran-style operator"), "a.p",
        "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nIF i EQ 1 THEN MESSAGE \"one\".");
    // The same comparison written with = passes.
    check(AvoidFortranOperators.class, List.of(), "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nIF i = 1 THEN MESSAGE \"one\".");
  }

  /**
   * The messages quote the statement that carries NO-ERROR, so RUN and ON are reported apart.
   */
  @Test
  void avoidNoError() throws Exception {
    // NO-ERROR on RUN is reported, with RUN named in the message.
    check(AvoidNoError.class, List.of("a.p:1:NO-ERROR option in 'RUN' statement"), "a.p", "RUN foo.p NO-ERROR.");
    // FIND with NO-ERROR is not reported, so the rule depends on the statement.
    check(AvoidNoError.class, List.of(), "a.p", "FIND FIRST customer NO-ERROR.");
    check(AvoidNoError.class, List.of("a.p:2:NO-ERROR option in 'ON' statement", "a.p:2:NO-ERROR option in 'RUN' statement"), "a.p",
        "DEFINE BUTTON btnOk.\nON CHOOSE OF btnOk RUN b.p NO-ERROR.");
  }

  /**
   * Positions here count from zero within the string's contents: in "a\{b" the backslash follows
   * one character and is reported at 1. BackslashInString reports "a\b" at 2, counting from one.
   */
  @Test
  void backslashCurlyBrace() throws Exception {
    // The doubled backslash in the Java literal is one backslash in the ABL source.
    check(BackslashCurlyBrace.class, List.of("a.p:1:Backslash followed by curly brace found at position(s) 1"), "a.p", "MESSAGE \"a\\{b\".");
    // A tilde in place of the backslash gives no issue.
    check(BackslashCurlyBrace.class, List.of(), "a.p", "MESSAGE \"a~{b\".");
    // On UNIX, a backslash keeps the brace from starting a reference
    check(BackslashCurlyBrace.class, List.of("a.p:2:Backslash followed by curly brace found at position(s) 9"), "a.p",
        "&SCOPED-DEFINE ARCHIVE_DIR archive\nMESSAGE \"d:\\backup\\{&ARCHIVE_DIR}\":U.");
  }

  /**
   * The include file is passed as its own path with empty source so that the reference can be
   * found.
   */
  @Test
  void backslashInIncludeFile() throws Exception {
    check(BackslashInIncludeFile.class, List.of("a.p:2:Backslash in include file reference"), "inc/foo.i", "", "a.p",
        "MESSAGE \"a\".\n{inc\\foo.i}");
    // The same reference with a forward slash passes.
    check(BackslashInIncludeFile.class, List.of(), "inc/foo.i", "", "a.p", "MESSAGE \"a\".\n{inc/foo.i}");
  }

  /**
   * Positions count from one within the string's contents and list every backslash, separated by
   * commas.
   */
  @Test
  void backslashInString() throws Exception {
    // In "a\b" the backslash is the second character, hence position 2.
    check(BackslashInString.class, List.of("a.p:1:Backslash found at position(s) 2"), "a.p", "MESSAGE \"a\\b\".");
    // A tilde before the backslash, or a slash in its place, gives no issue.
    check(BackslashInString.class, List.of(), "a.p", "MESSAGE \"a~\\b\" \"a/b\".");
    check(BackslashInString.class, List.of("a.p:1:Backslash found at position(s) 4"), "a.p", "RUN lib\\util.p.");
    // In c:\apps\batch\cleanup.p the backslashes are characters 3, 8 and 14, all listed in one
    // issue.
    check(BackslashInString.class, List.of("a.p:1:Backslash found at position(s) 3, 8, 14"), "a.p", "RUN c:\\apps\\batch\\cleanup.p.");
    // References in a string are expanded
    check(BackslashInString.class, List.of("a.p:2:Backslash found at position(s) 3, 8"), "a.p",
        "&GLOBAL-DEFINE LogDir C:\\logs\nOUTPUT TO VALUE(\"{&LogDir}\\app.log\") APPEND.");
    // The string expands to d:\backup\archive, but only position 3 is listed, not the backslash at
    // 10 that stands before the brace.
    check(BackslashInString.class, List.of("a.p:2:Backslash found at position(s) 3"), "a.p",
        "&SCOPED-DEFINE ARCHIVE_DIR archive\nMESSAGE \"d:\\backup\\{&ARCHIVE_DIR}\":U.");
    // The file names of OUTPUT TO and INPUT FROM, also with a stream
    check(BackslashInString.class, List.of("a.p:2:Backslash found at position(s) 3, 8", "a.p:3:Backslash found at position(s) 3",
        "a.p:4:Backslash found at position(s) 5"), "a.p", "DEFINE STREAM s.\nOUTPUT TO C:\\temp\\orders.log.\n"
        + "INPUT FROM C:\\prices.csv.\nOUTPUT STREAM s TO logs\\export.log APPEND.\nOUTPUT TO PRINTER.");
  }

  /**
   * Only LEAVE or NEXT written without a label is reported.
   */
  @Test
  void blockLabel() throws Exception {
    check(BlockLabel.class, List.of("a.p:2:LEAVE or NEXT without block label"), "a.p", "DO WHILE TRUE:\n  LEAVE.\nEND.");
    // LEAVE blk names its block, and the LEAVE in the ON ERROR phrase is not a statement, so
    // neither is reported.
    check(BlockLabel.class, List.of(), "a.p", "blk: DO WHILE TRUE: LEAVE blk. END.\nDO ON ERROR UNDO, LEAVE: END.");
  }

  @Test
  void bufferUsage() throws Exception {
    check(BufferUsage.class, List.of("a.p:1:Usage of default buffer for customer"), "db.df", DF, "a.p", "FIND FIRST customer NO-LOCK NO-ERROR.");
    // A buffer defined for customer is used instead, so nothing is reported.
    check(BufferUsage.class, List.of(), "db.df", DF, "a.p", "DEFINE BUFFER bCust FOR customer.\nFIND FIRST bCust NO-LOCK NO-ERROR.");
    // One issue for the procedure, none for the DO without FOR, CAN-FIND or the ON statement; fields carry their buffer
    check(BufferUsage.class, List.of("a.p:2:Usage of default buffer for customer", "a.p:6:Usage of default buffer for customer"), "db.df", DF,
        "a.p", "DO TRANSACTION:\n  FIND FIRST customer NO-LOCK NO-ERROR.\nEND.\nIF CAN-FIND(FIRST customer) THEN MESSAGE \"x\".\n"
        + "FUNCTION f RETURNS CHARACTER ():\n  RETURN customer.name.\nEND FUNCTION.\nON WRITE OF customer DO:\n  FIND FIRST customer NO-ERROR.\nEND.");
    // Tables named to define a buffer or a temp-table; references in several blocks are scoped to the block holding them
    check(BufferUsage.class, List.of("a.p:5:Usage of default buffer for customer"), "db.df", DF, "a.p", "DEFINE TEMP-TABLE tt NO-UNDO LIKE customer.\n"
        + "PROCEDURE p:\n  DEFINE PARAMETER BUFFER b FOR customer.\nEND PROCEDURE.\nFIND FIRST customer NO-LOCK NO-ERROR.\n"
        + "REPEAT:\n  FIND NEXT customer NO-ERROR.\n  DISPLAY customer.name.\nEND.");
    // Buffers named after keywords
    check(BufferUsage.class, List.of(), "db.df", DF, "a.p", "DEFINE BUFFER Version FOR customer.\nFIND FIRST Version WHERE Version.name = \"\" NO-LOCK NO-ERROR.");
    // Fields inside a FOR EACH block keep the scope of that block
    check(BufferUsage.class, List.of("a.p:1:Usage of default buffer for customer", "a.p:4:Usage of default buffer for customer"), "db.df", DF,
        "a.p", "FOR EACH customer NO-LOCK:\n  DISPLAY customer.name.\nEND.\nFOR EACH customer NO-LOCK WHERE customer.name = \"a\":\n"
        + "  DISPLAY customer.name.\nEND.");
    // References inside an inner FOR EACH over another table belong to the outer FOR EACH
    check(BufferUsage.class, List.of("a.p:1:Usage of default buffer for customer", "a.p:2:Usage of default buffer for order",
        "a.p:5:Usage of default buffer for order"), "db.df", DF + "ADD TABLE \"order\"\nADD FIELD \"name\" OF \"order\" AS character\n", "a.p",
        "FOR EACH customer NO-LOCK:\n  FOR EACH order NO-LOCK WHERE order.name = customer.name:\n    DISPLAY customer.name.\n  END.\n"
        + "  FOR EACH order NO-LOCK OF customer:\n  END.\nEND.");
  }

  /**
   * The checks are split by where the table's fields appear in the WHERE clause, as the two
   * messages show.
   */
  @Test
  void bufferUsageInWhereClause() throws Exception {
    // WHERE TRUE names no field of tt, which gives the "does not have any reference" message.
    check(BufferUsageInWhereClause.class, List.of("a.p:2:WHERE clause does not have any reference to buffer tt"), "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\nFOR EACH tt WHERE TRUE:\nEND.");
    // The field of tt stands on the right of the comparison, which gives the second message.
    check(BufferUsageInWhereClause.class, List.of("a.p:2:WHERE clause of buffer tt"), "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\nFOR EACH tt WHERE 1 = tt.f: END.");
    // The field on the left passes.
    check(BufferUsageInWhereClause.class, List.of(), "a.p", "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\nFOR EACH tt WHERE tt.f = 1: END.");
    // A variable on the left side is reported only where the comparison is not part of an OR
    check(BufferUsageInWhereClause.class, List.of("a.p:3:WHERE clause of buffer tt"), "a.p", "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\n"
        + "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nFOR EACH tt WHERE i = tt.f: END.\nFOR EACH tt WHERE i = tt.f OR tt.f = 2: END.");
    // A field qualified with an abbreviated table name
    check(BufferUsageInWhereClause.class, List.of(), "db.df", DF, "a.p", "FIND FIRST cust NO-LOCK WHERE cust.name = \"x\" NO-ERROR.");
  }

  /**
   * Both messages compare case: one against a compiled class's real name, one against the file
   * name.
   */
  @Test
  void classNameCasing() throws Exception {
    // progress.lang.object is reported with the class name written as Progress.Lang.Object.
    check(ClassNameCasing.class, List.of("a.p:1:Case of variable declaration doesn't match case of compiled class Progress.Lang.Object"),
        "a.p", "DEFINE VARIABLE o AS progress.lang.object NO-UNDO.");
    // The class is named foo in a file named Foo.cls.
    check(ClassNameCasing.class, List.of("Foo.cls:1:Class name foo doesn't match file name Foo.cls"), "Foo.cls", "CLASS foo:\nEND CLASS.");
    // The exact casing of the class name passes.
    check(ClassNameCasing.class, List.of(), "a.p", "DEFINE VARIABLE o AS Progress.Lang.Object NO-UNDO.");
  }

  /**
   * Package names are held to the convention as well, as the two checks differ only in Pkg and
   * pkg.
   */
  @Test
  void classNamingConvention() throws Exception {
    // Pkg starts with an uppercase letter and is reported, with the class's full name in the
    // message.
    check(ClassNamingConvention.class, List.of("MyClass.cls:1:Class name Pkg.MyClass doesn't match naming conventions"),
        "Pkg/MyClass.cls", "CLASS Pkg.MyClass:\nEND CLASS.");
    // The lowercase pkg passes.
    check(ClassNamingConvention.class, List.of(), "pkg/MyClass.cls", "CLASS pkg.MyClass:\nEND CLASS.");
  }

  /**
   * Only a class with no package part in its name is reported.
   */
  @Test
  void classNoPackage() throws Exception {
    check(ClassNoPackage.class, List.of("MyClass.cls:1:The default unnamed package should not be used"), "MyClass.cls", "CLASS MyClass:\nEND CLASS.");
    // pkg.MyClass is in a package and passes.
    check(ClassNoPackage.class, List.of(), "pkg/MyClass.cls", "CLASS pkg.MyClass:\nEND CLASS.");
    // A type name that is an abbreviated keyword
    check(ClassNoPackage.class, List.of("C.cls:2:The default unnamed package should not be used"), "C.cls",
        "USING Progress.Windows.*.\nCLASS C INHERITS Form:\nEND CLASS.");
  }

  /**
   * A block started with a period rather than a colon is reported.
   */
  @Test
  void colonForBlock() throws Exception {
    check(ColonForBlock.class, List.of("a.p:1:Use colon instead of period to start a code block"), "a.p", "DO TRANSACTION.\n  MESSAGE \"x\".\nEND.");
    // The FORWARD declaration ends with a period but opens no block, so it passes.
    check(ColonForBlock.class, List.of(), "a.p", "DO TRANSACTION:\n  MESSAGE \"x\".\nEND.\nFUNCTION f RETURNS LOGICAL FORWARD.");
    // GET. SET. on a property opens no block either.
    check(ColonForBlock.class, List.of(), "C.cls", "CLASS C:\n  DEFINE PUBLIC PROPERTY p AS CHARACTER NO-UNDO GET. SET.\nEND CLASS.");
  }

  /**
   * Only strings with leading or trailing spaces that carry :T are reported.
   */
  @Test
  void colonTTrim() throws Exception {
    check(ColonTTrim.class, List.of("a.p:1::T attribute will trim string"), "a.p", "MESSAGE \" hello\":T.");
    // "hello" has no space to trim, and " hello" carries :U, so neither is reported.
    check(ColonTTrim.class, List.of(), "a.p", "MESSAGE \"hello\":T \" hello\":U.");
    // Inside STRING() the string " Total ":T is still reported, and "&1":U passes.
    check(ColonTTrim.class, List.of("a.p:1::T attribute will trim string"), "a.p", "MESSAGE STRING(\" Total \":T) SUBSTITUTE(\"&1\":U, 1).");
  }

  /**
   * The settings map passes the regular expression and the message for matched comments.
   */
  @Test
  void commentTracker() throws Exception {
    assertEquals(List.of("a.p:1:Found"), Analysis.issues(CommentTracker.class,
        Map.of("CommentTracker.regularExpression", "(?i).*todo.*", "CommentTracker.message", "Found"), "a.p",
        "/* TODO fix */\nMESSAGE \"hi\".\n/* fix */\nMESSAGE \"b\"."));
    // A parameter that the settings leave out has its default value
    assertEquals(List.of("a.p:2:The regular expression matches this comment."), Analysis.issues(CommentTracker.class,
        Map.of("CommentTracker.regularExpression", ".*FIXME.*"), "a.p", "MESSAGE \"x\".\n/* FIXME: round the totals */"));
  }

  /**
   * The second check collects comments that read as English, one inside an &IF FALSE branch, and
   * expects nothing.
   */
  @Test
  void commentedOutCode() throws Exception {
    check(CommentedOutCode.class, List.of("a.p:2:This block of commented-out lines of code should be removed."), "a.p",
        "MESSAGE \"start\".\n/* DISPLAY 1 + 2 + 3 + 4. */\nMESSAGE \"end\".\n/* Hello world */\nMESSAGE \"x\".");
    // Plain English is no code, nor is the text of a branch not taken
    check(CommentedOutCode.class, List.of(), "a.p", "MESSAGE \"start\".\n/* Find the customer for this order and display it */\n"
        + "/* Set the value of the total */\n&IF FALSE &THEN\n/* DISPLAY 1 + 2 + 3 + 4. */\n&ENDIF\nMESSAGE \"x\".\n"
        + "/* Now enable the interface and wait for the exit condition. */\nMESSAGE \"y\".\n"
        + "/* Total amount due for this invoice, tax included */\nMESSAGE \"z\".");
  }

  /**
   * Only arguments written without parentheses after the file name are reported.
   */
  @Test
  void compileTimeArguments() throws Exception {
    // "abc" follows foo.p without parentheses and is reported.
    check(CompileTimeArguments.class, List.of("a.p:1:RUN statement contains compile-time arguments"), "a.p", "RUN foo.p \"abc\".");
    // In parentheses it is a run-time parameter and passes.
    check(CompileTimeArguments.class, List.of(), "a.p", "RUN foo.p (\"abc\").");
    // The backslash is part of the file name and is not taken as an argument.
    check(CompileTimeArguments.class, List.of(), "a.p", "RUN lib\\util.p.");
    // ON SERVER, ASYNCHRONOUS, SET, EVENT-PROCEDURE, EVENT-HANDLER and EVENT-HANDLER-CONTEXT are
    // options of RUN, not arguments.
    check(CompileTimeArguments.class, List.of(), "a.p", "DEFINE VARIABLE h AS HANDLE NO-UNDO.\n"
        + "RUN s.p ON SERVER h ASYNCHRONOUS SET h EVENT-PROCEDURE \"Done\" IN THIS-PROCEDURE (INPUT 1).\n"
        + "RUN s.p ON h ASYNCHRONOUS EVENT-HANDLER \"Done\" EVENT-HANDLER-CONTEXT h (INPUT 1).");
  }

  /**
   * The issue falls on the line of the property definition, even when the accessor code sits
   * further down.
   */
  @Test
  void defaultImplementationForProperty() throws Exception {
    // The %s slot follows RETURN p in the getter, so an empty fill returns the property unchanged.
    String cls = "CLASS Foo:\n  DEFINE PUBLIC PROPERTY p AS CHARACTER NO-UNDO\n    GET():\n      RETURN p%s.\n    END GET.\nEND CLASS.";
    check(DefaultImplementationForProperty.class, List.of("Foo.cls:2:Property p should use the default getter / setter instead of this empty implementation"),
        "Foo.cls", String.format(cls, ""));
    // RETURN p + "x" does more than the default getter, so it passes.
    check(DefaultImplementationForProperty.class, List.of(), "Foo.cls", String.format(cls, " + \"x\""));
    // A setter that only assigns p = arg is reported in the same way, while its GET. is the
    // default.
    check(DefaultImplementationForProperty.class, List.of("Foo.cls:2:Property p should use the default getter / setter instead of this empty implementation"),
        "Foo.cls", "CLASS Foo:\n  DEFINE PUBLIC PROPERTY p AS CHARACTER NO-UNDO\n    GET.\n    SET(INPUT arg AS CHARACTER):\n      p = arg.\n    END SET.\nEND CLASS.");
    // GET. SET. holds no code block
    check(DefaultImplementationForProperty.class, List.of("Foo.cls:3:Property p should use the default getter / setter instead of this empty implementation"),
        "Foo.cls", String.format(cls.replace("CLASS Foo:\n", "CLASS Foo:\n  DEFINE PUBLIC PROPERTY Title AS CHARACTER NO-UNDO GET. SET.\n"), ""));
  }

  /**
   * Only names left as the widget type plus a number are reported.
   */
  @Test
  void defaultWidgetName() throws Exception {
    check(DefaultWidgetName.class, List.of("a.p:1:BUTTON-1 is not a meaningful widget name"), "a.p", "DEFINE BUTTON BUTTON-1 LABEL \"OK\".");
    // btnOk passes.
    check(DefaultWidgetName.class, List.of(), "a.p", "DEFINE BUTTON btnOk LABEL \"OK\".");
    // Also in the sections that the AppBuilder writes, where the other rules report nothing
    check(DefaultWidgetName.class, List.of("a.w:3:BUTTON-1 is not a meaningful widget name"), "a.w", APPBUILDER);
    check(DosKeyword.class, List.of(), "a.w", APPBUILDER);
  }

  /**
   * The issue cites the line of the last definition in the block at the start.
   */
  @Test
  void defineVariableBlock() throws Exception {
    check(DefineVariableBlock.class, List.of("a.p:3:Variable should be defined immediately after line 1"), "a.p",
        "DEFINE VARIABLE a AS INTEGER NO-UNDO.\na = 1.\nDEFINE VARIABLE b AS INTEGER NO-UNDO.");
    // Both definitions come before the first statement, so nothing is reported.
    check(DefineVariableBlock.class, List.of(), "a.p", "DEFINE VARIABLE a AS INTEGER NO-UNDO.\nDEFINE VARIABLE b AS INTEGER NO-UNDO.\na = 1.");
  }

  /**
   * DISABLE TRIGGERS is reported even inside an IF.
   */
  @Test
  void disableTriggers() throws Exception {
    check(DisableTriggers.class, List.of("a.p:1:Trigger disabled"), "a.p", "DISABLE TRIGGERS FOR LOAD OF customer.");
    // DISABLE ALL turns off widgets, not triggers, so it passes.
    check(DisableTriggers.class, List.of(), "a.p", "DISABLE ALL WITH FRAME f.");
    // Reported although it is the branch of an IF.
    check(DisableTriggers.class, List.of("a.p:1:Trigger disabled"), "a.p", "IF TRUE THEN DISABLE TRIGGERS FOR LOAD OF customer.");
  }

  /**
   * Only the DOS statement is reported; OS-COMMAND passes.
   */
  @Test
  void dosKeyword() throws Exception {
    check(DosKeyword.class, List.of("a.p:1:DOS keyword detected"), "a.p", "DOS \"dir\".");
    // OS-COMMAND passes.
    check(DosKeyword.class, List.of(), "a.p", "OS-COMMAND \"dir\".");
  }

  /**
   * A line that starts with a period before a statement is reported.
   */
  @Test
  void dotComment() throws Exception {
    check(DotComment.class, List.of("a.p:2:Statement commented with a period ..."), "a.p", "MESSAGE \"a\".\n.MESSAGE \"b\".");
    // Two plain statements give no issue.
    check(DotComment.class, List.of(), "a.p", "MESSAGE \"a\".\nMESSAGE \"b\".");
  }
}
