/*
 * Tests the checks that rules beyond the plug-in's first rule set bring, each against a few lines
 * of OpenEdge ABL source. Analysis.check takes the check class, the expected issues as
 * file:line:message, then pairs of file path and source text. Analysis.issues takes a map of rule
 * settings in place of the expected list and returns the issues, which assertEquals compares. An
 * issue names only the base name of its file: "src/app/a.p" is reported as "a.p". Sources such as
 * RulesAToDTest.WINDOW and RulesNToTTest.DF are shared across these test classes.
 */
package eu.dalderix.antlr.proparse.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sonar.plugins.openedge.Analysis.check;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

/**
 * The registered rules that the first version of the plug-in lacked.
 */
class RegisteredRulesTest {

  /**
   * Total breaks the convention and total doesn't, so the same text differs only in the case of
   * its first letter. Make_List is reported as well, with a class return type and a class
   * parameter in the signature.
   */
  @Test
  void functionNamingConvention() throws Exception {
    check(FunctionNamingConvention.class, List.of("a.p:1:Function name Total doesn't match naming conventions"), "a.p",
        "FUNCTION Total RETURNS INTEGER (): RETURN 1. END FUNCTION.\nFUNCTION total RETURNS INTEGER (): RETURN 1. END FUNCTION.");
    check(FunctionNamingConvention.class, List.of("a.p:1:Function name Make_List doesn't match naming conventions"), "a.p",
        "FUNCTION Make_List RETURNS CLASS Progress.Lang.Object (INPUT poSeed AS CLASS Progress.Lang.Object):\n  RETURN poSeed.\nEND FUNCTION.");
    // Not the prototype that the AppBuilder writes
    check(FunctionNamingConvention.class, List.of("a.w:22:Function name Total doesn't match naming conventions"), "a.w", RulesAToDTest.WINDOW);
  }

  @Test
  void globalDefine() throws Exception {
    check(GlobalDefine.class, List.of("a.p:2:&GLOBAL-DEFINE Max should be replaced by &SCOPED-DEFINE"), "a.p",
        "&SCOPED-DEFINE Min 1\n&GLOBAL-DEFINE Max 10\nMESSAGE {&Max}.");
    // Only the branch taken is code
    check(GlobalDefine.class, List.of("a.p:1:&GLOBAL-DEFINE A should be replaced by &SCOPED-DEFINE", "a.p:5:&GLOBAL-DEFINE T should be replaced by &SCOPED-DEFINE"),
        "a.p", "&GLOBAL-DEFINE A x\n&IF DEFINED(A) = 0 &THEN\n&GLOBAL-DEFINE T a\n&ELSE\n&GLOBAL-DEFINE T b\n&ENDIF\n"
        + "&IF \"{&OPSYS}\" = \"NEVER\" AND NOT FALSE &THEN\n&GLOBAL-DEFINE X y\n&ENDIF");
  }

  @Test
  void globalSharedVariable() throws Exception {
    check(GlobalSharedVariable.class, List.of("a.p:1:NEW GLOBAL SHARED variable declared"), "a.p",
        "DEFINE NEW GLOBAL SHARED VARIABLE x AS INTEGER NO-UNDO.\nDEFINE NEW SHARED VARIABLE y AS INTEGER NO-UNDO.");
  }

  @Test
  void groovyTemplate() throws Exception {
    // The script is a Groovy expression evaluated for each node, here true for a QUIT statement,
    // and the message setting gives the issue text.
    Map<String, String> props = Map.of("GroovyTemplate.script", "node.nodeType.name() == 'QUIT'", "GroovyTemplate.message", "No QUIT");
    assertEquals(List.of("a.p:2:No QUIT"), Analysis.issues(GroovyTemplate.class, props, "a.p", "MESSAGE \"a\".\nQUIT."));
    // A script that doesn't compile yields an empty list rather than an exception, and no message
    // setting is needed for that.
    assertEquals(List.of(), Analysis.issues(GroovyTemplate.class, Map.of("GroovyTemplate.script", "node.("), "a.p", "QUIT."));
  }

  @Test
  void hiddenVariable() throws Exception {
    // The %s slot is the name of the variable that procedure p defines inside itself.
    String code = "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nPROCEDURE p:\n  DEFINE VARIABLE %s AS INTEGER NO-UNDO.\nEND PROCEDURE.";
    check(HiddenVariable.class, List.of("a.p:3:Variable I hides variable defined at line 1"), "a.p", String.format(code, "I"));
    // j is a new name, so nothing is hidden.
    check(HiddenVariable.class, List.of(), "a.p", String.format(code, "j"));
  }

  @Test
  void i18nLength() throws Exception {
    check(I18NLength.class, List.of("a.p:1:LENGTH function called without type argument", "a.p:2:SUBSTRING function called without type argument",
        "a.p:4:OVERLAY function called without type argument", "a.p:5:SUBSTRING function called without type argument"),
        "a.p", "MESSAGE LENGTH(\"abc\").\nMESSAGE SUBSTRING(\"abc\", 1, 2).\nMESSAGE LENGTH(\"abc\", \"CHARACTER\") SUBSTRING(\"abc\", 1, 2, \"RAW\").\n"
        + "OVERLAY(c, 1, 2) = \"Mu\".\nSUBSTRING(c, 1, 1) = \"m\".\nOVERLAY(c, 1, 2, \"CHARACTER\") = \"Mu\".");
    // An attribute of a widget in a frame
    check(I18NLength.class, List.of("a.p:3:LENGTH function called without type argument", "a.p:4:LENGTH function called without type argument"),
        "a.p", "DEFINE VARIABLE fiName AS CHARACTER NO-UNDO.\nDEFINE FRAME fMain fiName.\nMESSAGE LENGTH(fiName:SCREEN-VALUE IN FRAME fMain).\n"
        + "MESSAGE 1 LENGTH(fiName:SCREEN-VALUE IN FRAME fMain).");
    // Beside methods named Length, Overlay and Substring
    check(I18NLength.class, List.of("C.cls:4:LENGTH function called without type argument", "C.cls:7:OVERLAY function called without type argument",
        "C.cls:10:SUBSTRING function called without type argument"), "C.cls", "CLASS C:\n"
        + "  DEFINE PRIVATE VARIABLE cText AS CHARACTER NO-UNDO.\n  METHOD PUBLIC INTEGER Length ():\n    RETURN LENGTH(cText).\n"
        + "  END METHOD.\n  METHOD PUBLIC VOID Overlay (INPUT pcText AS CHARACTER):\n    OVERLAY(cText, 1, 5) = pcText.\n  END METHOD.\n"
        + "  METHOD PUBLIC CHARACTER Substring ():\n    RETURN SUBSTRING(cText, 1).\n  END METHOD.\nEND CLASS.");
  }

  @Test
  void includeNameCasing() throws Exception {
    // The message gives the spelling written in the reference first and the file's real name
    // second.
    check(IncludeNameCasing.class, List.of("a.p:2:Include file name Header.i doesn't match the file name header.i"), "inc/header.i", "",
        "a.p", "{inc/header.i}\n{inc/Header.i}");
    // Include files are found along the PROPATH
    assertEquals(List.of("a.p:1:Include file name Header.i doesn't match the file name header.i"), Analysis.issues(IncludeNameCasing.class,
        Map.of("sonar.oe.propath", "lib,src"), "src/inc/header.i", "{inc/X.i}", "src/inc/x.i", "", "src/app/a.p", "{inc/Header.i}"));
  }

  /**
   * Each check passes the keyword list through the KeywordMatch.keywords setting as a
   * comma-separated string.
   */
  @Test
  void keywordMatch() throws Exception {
    assertEquals(List.of("a.p:2:Keyword PAUSE found"), Analysis.issues(KeywordMatch.class, Map.of("KeywordMatch.keywords", "PAUSE, NOSUCHWORD"),
        "a.p", "MESSAGE \"a\".\nPAUSE."));
    assertEquals(List.of("a.p:2:Keyword ETIME found", "a.p:3:Keyword HIDE found"), Analysis.issues(KeywordMatch.class,
        Map.of("KeywordMatch.keywords", "ETIME,HIDE"), "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.\ni = ETIME.\nHIDE FRAME f."));
    // An aggregate phrase beside a variable of the same name
    assertEquals(List.of("a.p:2:Keyword TOTAL found"), Analysis.issues(KeywordMatch.class, Map.of("KeywordMatch.keywords", "TOTAL"), "a.p",
        "DEFINE VARIABLE Total AS INTEGER NO-UNDO.\nACCUMULATE Total (TOTAL).\nTotal = Total + 1."));
    // Not in a browse's columns that the AppBuilder writes
    assertEquals(List.of("a.w:19:Keyword display found"), Analysis.issues(KeywordMatch.class, Map.of("KeywordMatch.keywords", "DISPLAY"),
        "a.w", RulesAToDTest.WINDOW));
  }

  @Test
  void noWait() throws Exception {
    check(NoWait.class, List.of("a.p:1:FIND EXCLUSIVE-LOCK without NO-WAIT"), "a.p",
        "FIND FIRST customer EXCLUSIVE-LOCK NO-ERROR.\nFIND FIRST customer EXCLUSIVE-LOCK NO-WAIT NO-ERROR.\nFIND FIRST customer NO-LOCK NO-ERROR.");
    // EXCLUSIVE is EXCLUSIVE-LOCK; in an AppBuilder window, the code blocks but enable_UI are written by hand
    String find = "FIND FIRST customer EXCLUSIVE-LOCK NO-ERROR.\n";
    check(NoWait.class, List.of("a.w:8:FIND EXCLUSIVE-LOCK without NO-WAIT"), "a.w", RulesAToDTest.APPBUILDER
        + "&ANALYZE-SUSPEND _UIB-CODE-BLOCK _CUSTOM _MAIN-BLOCK\nIF TRUE THEN WAIT-FOR CLOSE OF THIS-PROCEDURE.\n"
        + "FIND FIRST customer WHERE customer.custnum = 10 EXCLUSIVE NO-ERROR.\n&ANALYZE-RESUME\n" + find
        + "&ANALYZE-SUSPEND _UIB-CODE-BLOCK _PROCEDURE enable_UI _DEFAULT-ENABLE\n" + find + "&ANALYZE-RESUME\n");
    // A reference escaped with a tilde in a define's value is read where the define is used
    check(NoWait.class, List.of("a.p:6:FIND EXCLUSIVE-LOCK without NO-WAIT"), "a.p", "DEFINE QUERY q FOR customer.\n"
        + "&SCOPED-DEFINE OQ OPEN QUERY q FOR EACH customer.\n&SCOPED-DEFINE OB ~\n  ~{&OQ}\n{&OB}\n" + find);
    // A reference in the name of a reference is read first
    check(NoWait.class, List.of("a.p:3:FIND EXCLUSIVE-LOCK without NO-WAIT"), "a.p", "&SCOPED-DEFINE TABLE-NAME Customer\n"
        + "&SCOPED-DEFINE LOCK-Customer FIND FIRST Customer EXCLUSIVE-LOCK NO-ERROR.\n{&LOCK-{&TABLE-NAME}}");
  }

  /**
   * TooManyParameters.max sets the limit to 2, so three parameters give one issue that states both
   * counts.
   */
  @Test
  void tooManyParameters() throws Exception {
    assertEquals(List.of("a.p:1:Function has 3 parameters, which exceeds the authorized limit of 2"), Analysis.issues(TooManyParameters.class,
        Map.of("TooManyParameters.max", "2"), "a.p", "FUNCTION f RETURNS INTEGER (p1 AS INTEGER, p2 AS INTEGER, p3 AS INTEGER):\n  RETURN p1 + p2 + p3.\nEND FUNCTION."));
    // A TABLE parameter without FOR is one of them
    assertEquals(List.of("C.cls:3:Method has 3 parameters, which exceeds the authorized limit of 2"), Analysis.issues(TooManyParameters.class,
        Map.of("TooManyParameters.max", "2"), "C.cls", "CLASS C:\n  DEFINE TEMP-TABLE ttOrder NO-UNDO FIELD OrderNum AS INTEGER.\n"
        + "  METHOD PUBLIC VOID Load (INPUT TABLE ttOrder, INPUT piA AS INTEGER, INPUT piB AS INTEGER):\n  END METHOD.\nEND CLASS."));
  }

  @Test
  void wrongAssignWhen() throws Exception {
    String code = "DEFINE VARIABLE a AS INTEGER NO-UNDO.\nDEFINE VARIABLE b AS INTEGER NO-UNDO.\nASSIGN a = 1\n  b = 2 WHEN %s > 0.";
    check(WrongAssignWhen.class, List.of("a.p:4:WHEN clause reads a, which this ASSIGN statement assigns before"), "a.p", String.format(code, "a"));
    // With "b" the WHEN reads only the variable its own assignment sets, and nothing is reported.
    check(WrongAssignWhen.class, List.of(), "a.p", String.format(code, "b"));
    check(WrongAssignWhen.class, List.of("a.p:4:WHEN clause reads a, which this ASSIGN statement assigns before"), "a.p",
        String.format(code, "a = 0 AND a"));
    // Fields that take their screen value
    check(WrongAssignWhen.class, List.of("a.p:4:WHEN clause reads b, which this ASSIGN statement assigns before"), "a.p",
        String.format(code, "b").replace("ASSIGN a = 1\n  b = 2 WHEN b > 0.", "DEFINE FRAME f a b.\nASSIGN a b = 1 INPUT FRAME f a = 2 WHEN b."));
    // A field written qualified or not, an array element as its variable
    check(WrongAssignWhen.class, List.of("a.p:3:WHEN clause reads City, which this ASSIGN statement assigns before",
        "a.p:4:WHEN clause reads a, which this ASSIGN statement assigns before"), "db.df", RulesNToTTest.DF, "a.p",
        "DEFINE VARIABLE a AS INTEGER NO-UNDO EXTENT 2.\nFIND FIRST Customer NO-LOCK.\nASSIGN Customer.City = \"\" a[1] = 1 WHEN City > \"\".\n"
        + "ASSIGN a[1] = 1 a[2] = 2 WHEN a[1] > 0.\nASSIGN a[2] = 1 Customer.City = \"\" WHEN Customer.Name > \"\".");
    // A field is looked up among the buffers in scope, not those of another procedure
    check(WrongAssignWhen.class, List.of("a.p:7:WHEN clause reads Name, which this ASSIGN statement assigns before"), "db.df", RulesNToTTest.DF,
        "a.p", "PROCEDURE p1:\n  DEFINE BUFFER b FOR Customer.\n  FOR EACH b NO-LOCK: DISPLAY b.Name. END.\nEND PROCEDURE.\nPROCEDURE p2:\n"
        + "  FIND FIRST Customer EXCLUSIVE-LOCK NO-WAIT NO-ERROR.\n  ASSIGN Customer.Name = \"A\" Customer.City = \"P\" WHEN Name <> \"\".\n"
        + "END PROCEDURE.");
  }
}
