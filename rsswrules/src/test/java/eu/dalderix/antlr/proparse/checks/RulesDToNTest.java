/*
 * Unit tests for a set of OpenEdge ABL lint rules, one test method per rule class. Each test
 * passes Analysis.check the rule class, the expected issues written as "file:line:message", and
 * pairs of file name and source text. Where a rule takes settings, Analysis.issues gets a property
 * map instead, and assertEquals compares its result. Rules that need the database schema also get
 * the DF text as a "db.df" file, and rules driven by compiler cross-reference data get an
 * "a.p.xref" file built with xref. Most tests pair a snippet that must raise an issue with a near
 * copy that must not, often built from one String.format template.
 */
package eu.dalderix.antlr.proparse.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.sonar.plugins.openedge.Analysis.check;
import static org.sonar.plugins.openedge.Analysis.xref;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

/**
 * Holds no per-test state: every source is built inline, and DF is the only shared value, which
 * RulesNToTTest also reads.
 */
class RulesDToNTest {
  /**
   * Schema text in .df form for a table Customer with an integer CustNum and a character Name, a
   * UNIQUE index on CustNum and a plain index on Name. The unique CustNum index is what makes
   * FIRST needless in findFirst, and these two index names are the only ones invalidUseIndex
   * accepts for a temp-table LIKE Customer.
   */
  static final String DF = "ADD TABLE \"Customer\"\nADD FIELD \"CustNum\" OF \"Customer\" AS integer\nADD FIELD \"Name\" OF \"Customer\" AS character\n"
      + "ADD INDEX \"CustNum\" ON \"Customer\"\n  UNIQUE\n  INDEX-FIELD \"CustNum\" ASCENDING\n"
      + "ADD INDEX \"Name\" ON \"Customer\"\n  INDEX-FIELD \"Name\" ASCENDING\n";

  @Test
  void duplicateCase() throws Exception {
    String code = "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nCASE i:\n  WHEN 1 THEN MESSAGE \"a\".\n  WHEN %s THEN MESSAGE \"b\".\nEND CASE.";
    // With "1" both branches test 1 and the second one is reported; with "2" the values differ and
    // nothing is.
    check(DuplicateCase.class, List.of("a.p:4:Duplicate value '1' in CASE statement"), "a.p", String.format(code, "1"));
    check(DuplicateCase.class, List.of(), "a.p", String.format(code, "2"));
    // Values joined by OR WHEN, expressions as written
    check(DuplicateCase.class, List.of("a.p:4:Duplicate value '1' in CASE statement"), "a.p", String.format(code, "2 OR WHEN 1"));
    // Trace: the format gives "WHEN 1" and "WHEN i + 1", then replace turns every "WHEN 1" into
    // "WHEN i + 1", so both branches hold i + 1 and the message quotes the expression as written,
    // spaces included.
    check(DuplicateCase.class, List.of("a.p:4:Duplicate value 'i + 1' in CASE statement"), "a.p", String.format(code, "i + 1").replace("WHEN 1", "WHEN i + 1"));
  }

  @Test
  void dynamicObjectLeak() throws Exception {
    String code = "DEFINE VARIABLE hq AS HANDLE NO-UNDO.\nCREATE QUERY hq.\n";
    check(DynamicObjectLeak.class, List.of("a.p:2:Memory allocated to this object is not released in this code block"), "a.p", code);
    check(DynamicObjectLeak.class, List.of(), "a.p", code + "DELETE OBJECT hq.");
    check(DynamicObjectLeak.class, List.of(), "a.p", code + "DELETE WIDGET hq.");
  }

  @Test
  void emptyBlock() throws Exception {
    check(EmptyBlock.class, List.of("a.p:1:Code block doesn't have any statement and no comment to explain why",
        "a.p:3:Empty code block in IF statement"), "a.p", "DO:\nEND.\nIF TRUE THEN .");
    // A comment inside the block counts as the explanation, even with DO and END on one line.
    check(EmptyBlock.class, List.of(), "a.p", "DO: /* on purpose */ END.");
    // Methods named after keywords
    check(EmptyBlock.class, List.of("Printer.cls:2:Code block doesn't have any statement and no comment to explain why"), "acme/Printer.cls",
        "CLASS acme.Printer:\n  METHOD PUBLIC VOID Display ():\n  END METHOD.\n  METHOD PUBLIC STATIC CHARACTER Format (pdValue AS DECIMAL):\n"
        + "    RETURN STRING(pdValue).\n  END METHOD.\nEND CLASS.");
    // Only a block whose one statement is a RETURN
    assertEquals(List.of("a.p:5:Code block only has RETURN statement, and no comment to explain why"), Analysis.issues(EmptyBlock.class,
        Map.of("EmptyBlock.returnOnly", "true"), "a.p", "DO:\n  MESSAGE \"a\".\n  RETURN.\nEND.\nDO:\n  RETURN.\nEND."));
  }

  @Test
  void emptyFieldsList() throws Exception {
    // Empty parentheses after FIELDS are reported on the FOR EACH line; a list with one field is
    // accepted.
    check(EmptyFieldsList.class, List.of("a.p:1:Empty FIELDS attribute"), "a.p", "FOR EACH customer FIELDS ( ) NO-LOCK:\nEND.");
    check(EmptyFieldsList.class, List.of(), "a.p", "FOR EACH customer FIELDS (name) NO-LOCK:\nEND.");
  }

  @Test
  void emptyStatement() throws Exception {
    check(EmptyStatement.class, List.of("a.p:2:Remove this empty statement"), "a.p", "MESSAGE \"a\".\n.");
    check(EmptyStatement.class, List.of(), "a.p", "IF TRUE THEN . ELSE MESSAGE \"b\".");
  }

  @Test
  void endType() throws Exception {
    // An END closing a PROCEDURE must name it; the next check shows the END of a plain DO needs no
    // qualifier.
    check(EndType.class, List.of("a.p:3:END statement should be qualified with PROCEDURE"), "a.p", "PROCEDURE p:\n  MESSAGE \"a\".\nEND.");
    check(EndType.class, List.of(), "a.p", "PROCEDURE p:\n  MESSAGE \"a\".\nEND PROCEDURE.\nDO:\nEND.");
  }

  @Test
  void enforceFortranOperators() throws Exception {
    check(EnforceFortranOperators.class, List.of("a.p:2:Use Fortran-style operator"), "a.p",
        "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nIF i = 1 THEN MESSAGE \"one\".\ni = 1.");
    check(EnforceFortranOperators.class, List.of(), "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nIF i EQ 1 THEN MESSAGE \"one\".");
  }

  @Test
  void errorHandlingDirective() throws Exception {
    // A REPEAT with no ON ERROR phrase is reported on its first line; an explicit phrase, or a
    // BLOCK-LEVEL ON ERROR UNDO, THROW directive before the block, clears the issue in the next
    // two checks.
    check(ErrorHandlingDirective.class, List.of("a.p:1:No error handling directive on REPEAT block"), "a.p", "REPEAT:\n  LEAVE.\nEND.");
    check(ErrorHandlingDirective.class, List.of(), "a.p", "REPEAT ON ERROR UNDO, LEAVE:\n  LEAVE.\nEND.");
    check(ErrorHandlingDirective.class, List.of(), "a.p", "BLOCK-LEVEL ON ERROR UNDO, THROW.\nREPEAT:\n  LEAVE.\nEND.");
    // ON ENDKEY is no error handling; the statement of an ELSE branch is reached
    check(ErrorHandlingDirective.class, List.of("a.p:1:No error handling directive on REPEAT block", "a.p:4:No error handling directive on REPEAT block"),
        "a.p", "REPEAT ON ENDKEY UNDO, LEAVE:\n  LEAVE.\nEND.\nIF TRUE THEN MESSAGE \"a\". ELSE REPEAT:\n  LEAVE.\nEND.");
  }

  @Test
  void expressionNoEffect() throws Exception {
    // A conversion whose result is dropped is reported even with NO-ERROR; once ERROR-STATUS:ERROR
    // is tested right after, as in the next check, the statement is accepted.
    check(ExpressionNoEffect.class, List.of("a.p:1:Expression has no effect"), "a.p", "INTEGER(\"12\") NO-ERROR.");
    check(ExpressionNoEffect.class, List.of(), "a.p", "INTEGER(\"12\") NO-ERROR.\nIF ERROR-STATUS:ERROR THEN MESSAGE \"bad\".");
    check(ExpressionNoEffect.class, List.of("a.p:2:Expression has no effect or is a call without parenthesis"), "a.p",
        "DEFINE VARIABLE ch AS COM-HANDLE NO-UNDO.\nTHIS-PROCEDURE:FILE-NAME.\nch:Visible.");
    // Built-in functions that change the session's state
    check(ExpressionNoEffect.class, List.of(), "a.p", "ETIME(TRUE).\nSETUSERID(\"clerk\", \"secret\", \"sports\").");
    // Attributes that give a handle
    check(ExpressionNoEffect.class, List.of(), "a.p", "DEFINE VARIABLE h AS HANDLE NO-UNDO.\nh:QUERY:QUERY-OPEN.");
  }

  @Test
  void extraCharactersInIdentifier() throws Exception {
    check(ExtraCharactersInIdentifier.class, List.of(), "db.df", DF, "a.p", "FIND FIRST customer NO-ERROR.\nMESSAGE customer.name.");
    // The messages quote each reference as written, with the comment between database and table
    // and the line break before .name, next to the name it is read as; each is reported on the
    // line where the reference starts.
    check(ExtraCharactersInIdentifier.class, List.of("a.p:1:Table reference written as 'sports /* db */ .customer' while interpreted as 'sports.customer'",
        "a.p:2:Field / class reference written as 'customer\n  .name' while interpreted as 'customer.name'"), "db.df", DF, "a.p",
        "FIND FIRST sports /* db */ .customer NO-ERROR.\nMESSAGE customer\n  .name.");
  }

  @Test
  void fieldUsage() throws Exception {
    String code = "FIND FIRST customer NO-LOCK NO-ERROR.\nIF AVAILABLE customer THEN MESSAGE customer.%s.";
    // The fieldList setting names customer.name in lower case, and the message reports it in the
    // schema's own case, Customer.Name.
    assertEquals(List.of("a.p:2:Field usage: Customer.Name"),
        Analysis.issues(FieldUsage.class, Map.of("FieldUsage.fieldList", "customer.name"), "db.df", DF, "a.p", String.format(code, "name")));
    // CustNum is not in fieldList, so reading it raises nothing.
    assertEquals(List.of(), Analysis.issues(FieldUsage.class, Map.of("FieldUsage.fieldList", "customer.name"), "db.df", DF, "a.p",
        String.format(code, "custnum")));
    // Qualified fields, with the database name or of a temp-table, name their table themselves
    assertEquals(List.of("a.p:2:Field usage: Customer.Name", "a.p:3:Field usage: Customer.Name", "a.p:4:Field usage: tt.f"),
        Analysis.issues(FieldUsage.class, Map.of("FieldUsage.fieldList", "customer.name,tt.f"), "db.df", DF, "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\nMESSAGE customer.name.\nMESSAGE db.customer.name.\ntt.f = 1."));
    // The fields of a query's FIELDS list, of a browse and of a frame
    assertEquals(List.of("a.p:1:Field usage: Customer.Name", "a.p:2:Field usage: Customer.Name", "a.p:3:Field usage: Customer.Name"),
        Analysis.issues(FieldUsage.class, Map.of("FieldUsage.fieldList", "customer.name"), "db.df", DF, "a.p",
        "DEFINE QUERY q FOR customer FIELDS (custnum name).\nDEFINE BROWSE b QUERY q DISPLAY customer.name WITH 5 DOWN.\n"
        + "DEFINE FRAME f name WITH SIDE-LABELS."));
    // The OLD buffer of a trigger procedure
    assertEquals(List.of("a.p:2:Field usage: Customer.Name"), Analysis.issues(FieldUsage.class, Map.of("FieldUsage.fieldList", "customer.name"),
        "db.df", DF, "a.p", "TRIGGER PROCEDURE FOR WRITE OF customer OLD BUFFER oldCust.\nMESSAGE oldCust.name."));
  }

  @Test
  void findFirst() throws Exception {
    String code = "FIND %s customer WHERE customer.custnum = 1 NO-LOCK NO-ERROR.";
    check(FindFirst.class, List.of("a.p:1:FIND expression doesn't need 'FIRST' qualifier as the WHERE clause will return a unique result"),
        "db.df", DF, "a.p", String.format(code, "FIRST"), "a.p.xref", xref("SEARCH", "sports.Customer", 1, "CustNum", ""));
    // Without FIRST, the same WHERE and xref data give no issue.
    check(FindFirst.class, List.of(), "db.df", DF, "a.p", String.format(code, ""), "a.p.xref", xref("SEARCH", "sports.Customer", 1, "CustNum", ""));
    // Options in any order
    check(FindFirst.class, List.of("a.p:1:FIND expression doesn't need 'FIRST' qualifier as the WHERE clause will return a unique result"),
        "db.df", DF, "a.p", "FIND FIRST customer NO-ERROR WHERE customer.custnum = 1 NO-LOCK.", "a.p.xref", xref("SEARCH", "sports.Customer", 1, "CustNum", ""));
    // An unqualified field of the statement's record
    check(FindFirst.class, List.of("a.p:2:FIND expression doesn't need 'FIRST' qualifier as the WHERE clause will return a unique result"),
        "db.df", DF + "ADD TABLE \"Order\"\nADD FIELD \"CustNum\" OF \"Order\" AS integer\n", "a.p",
        "DEFINE BUFFER bOrder FOR Order.\nFIND FIRST customer WHERE custnum = 1 NO-LOCK NO-ERROR.", "a.p.xref", xref("SEARCH", "sports.Customer", 2, "CustNum", ""));
  }

  @Test
  void findNoError() throws Exception {
    // No schema is passed here, yet the FIND without NO-ERROR is still reported.
    check(FindNoError.class, List.of("a.p:1:FIND without NO-ERROR"), "a.p", "FIND customer WHERE customer.custnum = 1 NO-LOCK.");
    // NO-ERROR clears the issue; FIND CURRENT and FIND FIRST _db, both without it, are not
    // reported either.
    check(FindNoError.class, List.of(), "db.df", DF, "a.p",
        "FIND customer WHERE customer.custnum = 1 NO-LOCK NO-ERROR.\nFIND CURRENT customer NO-LOCK.\nFIND FIRST _db NO-LOCK.");
    check(FindNoError.class, List.of("a.p:1:FIND without NO-ERROR"), "db.df", DF, "a.p", "FIND customer 2.\nFIND customer 1 NO-ERROR NO-LOCK.");
    // A reference joins the words written against it
    // Compound assignments, ACCUM, fields of a buffer handle, TRIGGERS phrases and annotations with keywords parse
    check(FindNoError.class, List.of("a.p:9:FIND without NO-ERROR"), "db.df", DF, "a.p", "DEFINE VARIABLE i AS INTEGER NO-UNDO.\n"
        + "DEFINE VARIABLE h AS HANDLE NO-UNDO.\ni += 1. i -= 1. i *= 2. i /= 2.\nFOR EACH customer: ACCUMULATE customer.custnum (TOTAL COUNT).\n"
        + "DISPLAY customer.name (ACCUM COUNT customer.custnum). END.\ni = ACCUM TOTAL customer.custnum + h::custnum.\n"
        + "CREATE BUTTON h ASSIGN LABEL = \"OK\" TRIGGERS: ON CHOOSE PERSISTENT RUN doIt IN THIS-PROCEDURE. END TRIGGERS.\n"
        + "@openapi.openedge.export FILE(type=\"REST\", useReturnValue=\"false\").\nFIND customer WHERE customer.custnum = 1.");
    check(FindNoError.class, List.of("a.p:5:FIND without NO-ERROR"), "db.df", DF, "a.p", "&SCOPED-DEFINE p tt\n"
        + "DEFINE TEMP-TABLE {&p}Row NO-UNDO FIELD n AS INTEGER.\nDEFINE VARIABLE i{&p} AS INTEGER NO-UNDO.\n"
        + "FOR EACH {&p}Row: i{&p} = {&p}Row.n. END.\nFIND customer WHERE customer.custnum = 1.");
  }

  @Test
  void forFirstBy() throws Exception {
    String code = "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\nFOR %s tt BY tt.f:\nEND.";
    // FOR FIRST with BY is reported, since the record is picked before the sort applies; FOR EACH
    // with the same BY is accepted.
    check(ForFirstBy.class, List.of("a.p:2:FIRST tt will not be the first one according to the BY clause"), "a.p", String.format(code, "FIRST"));
    check(ForFirstBy.class, List.of(), "a.p", String.format(code, "EACH"));
    // An unqualified field of the statement's record
    check(ForFirstBy.class, List.of("a.p:4:FIRST tt will not be the first one according to the BY clause"), "a.p",
        "DEFINE TEMP-TABLE t2 NO-UNDO FIELD f AS INTEGER.\nDEFINE BUFFER b2 FOR t2.\n" + String.format(code, "FIRST").replace("tt.f:", "f:"));
  }

  @Test
  void indentationCheck() throws Exception {
    // A top-level statement indented deeper than the one before it is reported; in the next check,
    // the body of a DO indented by two spaces is accepted.
    check(IndentationCheck.class, List.of("a.p:2:Indentation of statement is not correct"), "a.p", "MESSAGE \"a\".\n  MESSAGE \"b\".");
    check(IndentationCheck.class, List.of(), "a.p", "MESSAGE \"a\".\nMESSAGE \"b\".\nDO:\n  MESSAGE \"c\".\nEND.");
    // Routine bodies at the routine's column are accepted only with allowNoIndentOnProcedures
    check(IndentationCheck.class, List.of("a.p:2:Indentation of statement is not correct", "a.p:5:Indentation of statement is not correct"),
        "a.p", "FUNCTION f RETURNS INTEGER ():\nRETURN 1.\nEND FUNCTION.\nPROCEDURE p:\nRETURN.\nEND PROCEDURE.");
    // The statement of a WHEN branch is measured against the WHEN
    check(IndentationCheck.class, List.of("a.p:4:Indentation of statement is not correct"), "a.p",
        "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nCASE i:\n  WHEN 1 THEN\nMESSAGE \"a\".\n  WHEN 2 THEN\n    MESSAGE \"b\".\nEND CASE.");
  }

  @Test
  void indexUsage() throws Exception {
    // Source shared by both index checks: the same FIND, with only the index in the xref data
    // changing.
    String code = "FIND FIRST customer WHERE customer.name = \"x\" NO-LOCK NO-ERROR.";
    // The settings pick table customer and index name, in lower case, while the schema and the
    // xref spell them Customer and Name.
    Map<String, String> props = Map.of("IndexUsage.tableName", "customer", "IndexUsage.indexName", "name");
    assertEquals(List.of("a.p:1:Index usage: customer.name"), Analysis.issues(IndexUsage.class, props, "db.df", DF, "a.p", code,
        "a.p.xref", xref("SEARCH", "sports.Customer", 1, "Name", "")));
    // With CustNum in the xref the rule raises nothing even though the WHERE still tests name, so
    // the rule goes by the xref and not by the WHERE.
    assertEquals(List.of(), Analysis.issues(IndexUsage.class, props, "db.df", DF, "a.p", code, "a.p.xref", xref("SEARCH", "sports.Customer", 1, "CustNum", "")));
  }

  @Test
  void indexUsageV2() throws Exception {
    String code = "FIND FIRST customer WHERE customer.name = \"x\" NO-LOCK NO-ERROR.";
    // The V2 rule takes only a list of index names, with no table setting, and reports the same
    // message as IndexUsage.
    assertEquals(List.of("a.p:1:Index usage: customer.name"), Analysis.issues(IndexUsageV2.class, Map.of("IndexUsageV2.indexList", "name"),
        "db.df", DF, "a.p", code, "a.p.xref", xref("SEARCH", "sports.Customer", 1, "Name", "")));
  }

  @Test
  void invalidUseIndex() throws Exception {
    // Template for a temp-table LIKE the schema's Customer that names an index in USE-INDEX; the
    // name is checked against the indexes Customer has in DF.
    String code = "DEFINE TEMP-TABLE tt NO-UNDO LIKE customer USE-INDEX %s.";
    // nosuchidx is neither of the two index names, so it is reported by name together with the
    // table it was taken from.
    check(InvalidUseIndex.class, List.of("a.p:1:USE-INDEX clause references unknown index nosuchidx in customer temp-table"),
        "db.df", DF, "a.p", String.format(code, "nosuchidx"));
    // custnum matches the CustNum index despite its case.
    check(InvalidUseIndex.class, List.of(), "db.df", DF, "a.p", String.format(code, "custnum"));
    // LIKE-SEQUENTIAL is checked the same way; Zip names no index of Customer.
    check(InvalidUseIndex.class, List.of("a.p:1:USE-INDEX clause references unknown index Zip in customer temp-table"), "db.df", DF, "a.p",
        String.format(code, "Zip").replace("LIKE", "LIKE-SEQUENTIAL"));
    // The indexes of the table: all of them, those of USE-INDEX, none beside INDEX phrases
    check(InvalidUseIndex.class, List.of("a.p:3:USE-INDEX clause references unknown index CustNum in tt2 temp-table",
        "a.p:5:USE-INDEX clause references unknown index Name in tt4 temp-table"), "db.df", DF, "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO LIKE Customer.\nDEFINE TEMP-TABLE tt2 NO-UNDO LIKE tt USE-INDEX Name.\n"
        + "DEFINE TEMP-TABLE tt3 NO-UNDO LIKE tt2 USE-INDEX CustNum.\nDEFINE TEMP-TABLE tt4 NO-UNDO LIKE Customer INDEX ix CustNum.\n"
        + "DEFINE TEMP-TABLE tt5 NO-UNDO LIKE tt4 USE-INDEX Name.");
  }

  @Test
  void jsonWriteLongchar() throws Exception {
    String code = "DEFINE VARIABLE oJson AS Progress.Json.ObjectModel.JsonObject NO-UNDO.\nDEFINE VARIABLE lc AS %s NO-UNDO.\noJson:Write(OUTPUT lc).";
    // A LONGCHAR target is reported; with CHARACTER, in the next check, nothing is.
    check(JsonWriteLongchar.class, List.of("a.p:3:Usage of JsonConstruct.Write(OUTPUT CHAR) method with LONGCHAR parameter"), "a.p",
        String.format(code, "LONGCHAR"));
    check(JsonWriteLongchar.class, List.of(), "a.p", String.format(code, "CHARACTER"));
    // The class named through USING
    check(JsonWriteLongchar.class, List.of("a.p:4:Usage of JsonConstruct.Write(OUTPUT CHAR) method with LONGCHAR parameter"), "a.p",
        "USING Progress.Json.ObjectModel.*.\n" + String.format(code, "LONGCHAR").replace("Progress.Json.ObjectModel.JsonObject", "JsonObject"));
    // The object of a method call has the return type of that method
    check(JsonWriteLongchar.class, List.of("a.p:3:Usage of JsonConstruct.Write(OUTPUT CHAR) method with LONGCHAR parameter"), "a.p",
        String.format(code, "LONGCHAR").replace("oJson:Write", "oJson:GetJsonObject(\"data\"):Write"));
    // Members through THIS-OBJECT have their types
    check(JsonWriteLongchar.class, List.of("C.cls:6:Usage of JsonConstruct.Write(OUTPUT CHAR) method with LONGCHAR parameter",
        "C.cls:7:Usage of JsonConstruct.Write(OUTPUT CHAR) method with LONGCHAR parameter"), "C.cls", "CLASS C:\n"
        + "  DEFINE PRIVATE VARIABLE oDoc AS Progress.Json.ObjectModel.JsonObject NO-UNDO.\n  DEFINE PUBLIC PROPERTY Payload AS LONGCHAR NO-UNDO GET. SET.\n"
        + "  METHOD PUBLIC VOID m():\n    DEFINE VARIABLE lc AS LONGCHAR NO-UNDO.\n    THIS-OBJECT:oDoc:Write(OUTPUT lc).\n"
        + "    oDoc:Write(OUTPUT THIS-OBJECT:Payload).\n  END METHOD.\nEND CLASS.");
    // CAST gives an object of its class
    check(JsonWriteLongchar.class, List.of("a.p:3:Usage of JsonConstruct.Write(OUTPUT CHAR) method with LONGCHAR parameter"), "a.p",
        String.format(code, "LONGCHAR").replace("oJson:Write", "CAST(oJson:GetJsonArray(\"items\"), Progress.Json.ObjectModel.JsonArray):Write"));
  }

  @Test
  void keywordCase() throws Exception {
    // Uppercase MESSAGE is reported and lowercase is accepted, so with no settings given this rule
    // expects lowercase keywords.
    check(KeywordCase.class, List.of("a.p:1:Invalid case for keyword MESSAGE"), "a.p", "MESSAGE \"a\".");
    check(KeywordCase.class, List.of(), "a.p", "message \"a\".");
    // Member names of an event are not keywords
    check(KeywordCase.class, List.of(), "C.cls", "class C:\n  define public event Changed signature void ().\n  method public void m():\n"
        + "    Changed:Publish().\n  end method.\nend class.");
    // Keywords that name a variable, and named members, are identifiers
    check(KeywordCase.class, List.of(), "C.cls", "class C:\n  define private variable Label as character no-undo.\n"
        + "  define variable hBuf as handle no-undo.\n  method public void m():\n    message Label hBuf::Index.\n  end method.\nend class.");
    // The fields of a temp-table and of its index, and the functions named after keywords
    check(KeywordCase.class, List.of(), "a.p", "define temp-table tt no-undo field Total as decimal.\n"
        + "function Average returns decimal (input p as decimal): return p. end function.\nfor each tt: message Average(tt.Total) Total. end.");
    // A field named in the INDEX phrase of a temp-table LIKE a database table is an identifier, so
    // its mixed-case Name is not reported.
    check(KeywordCase.class, List.of(), "db.df", RulesAToDTest.DF, "a.p", "define temp-table tt no-undo like customer index ix is primary Name.");
    // The fields of a query and a frame; the keywords of datasets
    check(KeywordCase.class, List.of("a.p:3:Invalid case for keyword RELATION-FIELDS", "a.p:3:Invalid case for keyword NESTED"), "db.df", DF,
        "a.p", "define query q for Customer fields (CustNum Name).\ndefine frame f Name with side-labels.\n"
        + "define dataset ds for tt, tt2 data-relation r for tt, tt2 RELATION-FIELDS (k, k) NESTED.");
    // A class named through USING is a static reference
    check(KeywordCase.class, List.of("a.p:4:Invalid case for keyword Round"), "acme/Calc.cls", "class acme.Calc:\n"
        + "  method public static decimal Round (pdValue as decimal):\n    return pdValue.\n  end method.\nend class.", "a.p",
        "using acme.*.\ndefine variable dPrice as decimal no-undo.\ndPrice = Calc:Round(dPrice).\ndPrice = Round(dPrice, 0).");
    // A system handle after ON event OF
    check(KeywordCase.class, List.of("a.p:1:Invalid case for keyword THIS-PROCEDURE"), "a.p", "on close of THIS-PROCEDURE\n  quit.");
    // The .w source shared from another test class raises no keyword-case issue.
    check(KeywordCase.class, List.of(), "a.w", RulesAToDTest.WINDOW);
  }

  @Test
  void linesTooLong() throws Exception {
    // Trace: MESSAGE, a space and the opening quote make 9 characters, the 119 x's and the closing
    // quote and period add 121, giving 130, over the limit of 120.
    check(LinesTooLong.class, List.of("a.p:1:Line is 130 characters long, exceeding maximum value of 120"), "a.p",
        "MESSAGE \"" + "x".repeat(119) + "\".");
    // With 109 x's the line is 9 + 109 + 2 = 120, equal to the limit, so it is not reported.
    check(LinesTooLong.class, List.of(), "a.p", "MESSAGE \"" + "x".repeat(109) + "\".");
    // The @SuppressWarnings annotation naming LinesTooLong on the DO block silences the line
    // inside it, which is 132 characters with its two-space indent.
    check(LinesTooLong.class, List.of(), "a.p", "@SuppressWarnings(\"LinesTooLong\").\nDO:\n  MESSAGE \"" + "x".repeat(119) + "\".\nEND.");
  }

  @Test
  void logRethrowException() throws Exception {
    String code = "MESSAGE \"a\".\nCATCH e AS Progress.Lang.Error:\n%sEND CATCH.";
    check(LogRethrowException.class, List.of("a.p:2:Log or rethrow e"), "a.p", String.format(code, ""));
    // Using e in the body, here through e:GetMessage(1) in a MESSAGE, is enough to clear the
    // issue.
    check(LogRethrowException.class, List.of(), "a.p", String.format(code, "  MESSAGE e:GetMessage(1).\n"));
  }

  @Test
  void longStrings() throws Exception {
    // The literal holds 200 characters between its quotes, the count the message gives, over the
    // limit of 188.
    check(LongStrings.class, List.of("a.p:1:String is 200 characters long, exceeding maximum length of 188 characters"), "a.p",
        "MESSAGE \"" + "x".repeat(200) + "\".");
    // The same string with the :U suffix is not reported.
    check(LongStrings.class, List.of(), "a.p", "MESSAGE \"" + "x".repeat(200) + "\":U.");
  }

  @Test
  void lowerCaseKeywords() throws Exception {
    check(LowerCaseKeywords.class, List.of("a.p:1:Use lowercase keywords MESSAGE"), "a.p", "MESSAGE \"a\".");
    check(LowerCaseKeywords.class, List.of(), "a.p", "message \"a\".");
    // Keywords in a VIEW-AS phrase and method names called on a handle are reported too, each on
    // its own source line.
    check(LowerCaseKeywords.class, List.of("a.p:2:Use lowercase keywords FILL-IN", "a.p:3:Use lowercase keywords QUERY-OPEN"), "a.p",
        "define variable hq as handle no-undo.\ndefine variable c as character view-as FILL-IN no-undo.\nhq:QUERY-OPEN().");
    // The rule also covers a function on the left side of an assignment, an attribute of a system
    // handle, a built-in function inside MESSAGE and a method of SESSION.
    check(LowerCaseKeywords.class, List.of("a.p:2:Use lowercase keywords PUT-LONG", "a.p:3:Use lowercase keywords FILE-NAME",
        "a.p:4:Use lowercase keywords INTERVAL", "a.p:5:Use lowercase keywords SET-WAIT-STATE"), "a.p",
        "define variable m as memptr no-undo.\nPUT-LONG(m, 1) = 42.\nfile-info:FILE-NAME = \"x.txt\".\n"
        + "message INTERVAL(today, today, \"days\").\nsession:SET-WAIT-STATE(\"\").");
    // In a class file, the SIGNATURE keyword of an event definition is reported as well.
    check(LowerCaseKeywords.class, List.of("C.cls:2:Use lowercase keywords SIGNATURE"), "C.cls",
        "class C:\n  define public event Saved SIGNATURE void (input piOrder as integer).\nend class.");
  }

  @Test
  void memptrLeak() throws Exception {
    String code = "DEFINE VARIABLE m AS MEMPTR NO-UNDO.\nSET-SIZE(m) = 100.\n";
    check(MemptrLeak.class, List.of("a.p:2:Memory allocated in SET-SIZE is never released in this code block"), "a.p", code);
    check(MemptrLeak.class, List.of(), "a.p", code + "SET-SIZE(m) = 0.");
  }

  @Test
  void methodHasTooManyParameters() throws Exception {
    String code = "FUNCTION f RETURNS INTEGER (p1 AS INTEGER, p2 AS INTEGER, p3 AS INTEGER, p4 AS INTEGER,\n"
        + "    p5 AS INTEGER, p6 AS INTEGER, p7 AS INTEGER, p8 AS INTEGER%s):\n  RETURN 0.\nEND FUNCTION.";
    // Nine parameters exceed the limit of 8, and the message gives both counts; eight are
    // accepted.
    check(MethodHasTooManyParameters.class, List.of("a.p:1:Function has 9 parameters, which exceeds the authorized limit of 8"), "a.p",
        String.format(code, ", p9 AS INTEGER"));
    check(MethodHasTooManyParameters.class, List.of(), "a.p", String.format(code, ""));
    // A TABLE parameter is one of them
    check(MethodHasTooManyParameters.class, List.of("a.p:2:Procedure has 9 parameters, which exceeds the authorized limit of 8"), "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\nPROCEDURE p:\n" + "  DEFINE INPUT PARAMETER p AS INTEGER NO-UNDO.\n".repeat(8)
        .replace(" p AS", " p%d AS").formatted(1, 2, 3, 4, 5, 6, 7, 8) + "  DEFINE OUTPUT PARAMETER TABLE FOR tt.\nEND PROCEDURE.");
    // Trace: the DEFINE line is repeated eight times, replace turns each " p AS" into " p%d AS",
    // and formatted fills in 1 to 8, giving p1 to p8; the ninth is a BUFFER parameter, which
    // counts just as a TABLE parameter does.
    check(MethodHasTooManyParameters.class, List.of("a.p:2:Procedure has 9 parameters, which exceeds the authorized limit of 8"), "a.p",
        "DEFINE TEMP-TABLE tt NO-UNDO FIELD f AS INTEGER.\nPROCEDURE p:\n" + "  DEFINE INPUT PARAMETER p AS INTEGER NO-UNDO.\n".repeat(8)
        .replace(" p AS", " p%d AS").formatted(1, 2, 3, 4, 5, 6, 7, 8) + "  DEFINE PARAMETER BUFFER b FOR tt.\nEND PROCEDURE.");
  }

  @Test
  void nestedComments() throws Exception {
    check(NestedComments.class, List.of("a.p:1:Nested comments found in this top-level comment"), "a.p",
        "/* outer /* inner */ still outer */\nMESSAGE \"a\".");
    // A single-level comment raises nothing. The assertion after it runs a full analysis with no
    // settings and expects the first NestedComments issue at offset 13, the length of MESSAGE "a".
    // plus one space before the comment.
    check(NestedComments.class, List.of(), "a.p", "/* outer */\nMESSAGE \"a\".");
    // The issue starts at the comment's column
    assertEquals(13, Analysis.analyze(Map.of(), "a.p", "MESSAGE \"a\". /* x /* y */ */").allIssues().stream()
        .filter(i -> i.ruleKey().rule().equals("NestedComments")).findFirst().get().primaryLocation().textRange().start().lineOffset());
  }

  @Test
  void nestedDo() throws Exception {
    String code = "DEFINE VARIABLE i AS INTEGER NO-UNDO.\nDEFINE VARIABLE j AS INTEGER NO-UNDO.\nDO i = 1 TO 3:\n  DO %s = 1 TO 2:\n  END.\nEND.";
    // Reusing i in the inner loop is reported on the inner DO; j is accepted.
    check(NestedDo.class, List.of("a.p:4:Inner DO statement is referencing variable i"), "a.p", String.format(code, "i"));
    check(NestedDo.class, List.of(), "a.p", String.format(code, "j"));
    check(NestedDo.class, List.of("a.p:3:Inner DO statement is referencing variable a[1]"), "a.p",
        "DEFINE VARIABLE a AS INTEGER EXTENT 2 NO-UNDO.\nDO a[1] = 1 TO 3:\n  DO a[1] = 1 TO 2:\n  END.\nEND.");
  }
}
