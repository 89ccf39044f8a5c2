/*
 * Checks that XPathAnalyzer runs the configured XPath over the XREF file named after a source and
 * reports the configured message at the line of each matching element. It also shows that
 * references from another file number are skipped, and that an unreadable XREF file does not stop
 * other rules.
 */
package eu.dalderix.xref.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

import eu.dalderix.antlr.proparse.checks.DosKeyword;

class XPathAnalyzerTest {

  @Test
  void reportsMatchingXrefElements() throws Exception {
    String xref = Analysis.xref("SEARCH", "sports.Customer", 2, "CustNum", "WHOLE-INDEX", "SEARCH", "sports.Customer", 3, "Name", "");
    Map<String, String> props = Map.of("XPathAnalyzer.xpath", "//Reference[Detail='WHOLE-INDEX']", "XPathAnalyzer.message", "Whole index");
    String code = "MESSAGE \"a\".\nFOR EACH customer NO-LOCK: END.\nFIND FIRST customer NO-LOCK NO-ERROR.";
    assertEquals(List.of("a.p:2:Whole index"), Analysis.issues(XPathAnalyzer.class, props, "a.p", code, "a.p.xref", xref));
    // With no a.p.xref in the project there is nothing to query, so no issue.
    assertEquals(List.of(), Analysis.issues(XPathAnalyzer.class, props, "a.p", code));
    // An element of an include file is not reported on the main file
    String include = xref.replace("<Line-num>2</Line-num>", "<File-num>2</File-num><Line-num>2</Line-num>");
    assertEquals(List.of(), Analysis.issues(XPathAnalyzer.class, props, "a.p", code, "a.p.xref", include));
    // A source whose XREF file can't be read is analysed without it
    assertEquals(List.of("a.p:1:DOS keyword detected"), Analysis.issues(DosKeyword.class, "a.p", "DOS \"dir\".", "a.p.xref", "<Cross"));
  }
}
