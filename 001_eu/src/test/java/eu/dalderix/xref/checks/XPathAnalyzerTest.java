package eu.dalderix.xref.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.plugins.openedge.Analysis;

class XPathAnalyzerTest {

  @Test
  void reportsMatchingXrefElements() throws Exception {
    String xref = "<Cross-reference><Source File-num=\"1\">"
        + "<Reference Reference-type=\"SEARCH\" Object-identifier=\"sports.Customer\"><Line-num>2</Line-num><Detail>WHOLE-INDEX</Detail></Reference>"
        + "<Reference Reference-type=\"SEARCH\" Object-identifier=\"sports.Customer\"><Line-num>3</Line-num><Detail></Detail></Reference>"
        + "</Source></Cross-reference>";
    Map<String, String> props = Map.of("XPathAnalyzer.xpath", "//Reference[Detail='WHOLE-INDEX']", "XPathAnalyzer.message", "Whole index");
    String code = "MESSAGE \"a\".\nFOR EACH customer NO-LOCK: END.\nFIND FIRST customer NO-LOCK NO-ERROR.";
    assertEquals(List.of("a.p:2:Whole index"), Analysis.issues(XPathAnalyzer.class, props, "a.p", code, "a.p.xref", xref));
    assertEquals(List.of(), Analysis.issues(XPathAnalyzer.class, props, "a.p", code));
  }
}
