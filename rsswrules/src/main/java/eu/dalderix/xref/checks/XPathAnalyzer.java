package eu.dalderix.xref.checks;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.quavirex.treeparser.ParseUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.RuleTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.progress.xref.CrossReference;

/**
 * Reports the elements of the compiler's XREF file that match an XPath expression, at their line.
 */
@Rule(
  priority = Priority.INFO,
  name = "Track XREF elements matching an XPath expression",
  tags = {"rssw", "template"})
@RuleTemplate
public class XPathAnalyzer extends AbstractCommercialRule {
  private static final Logger logger = LoggerFactory.getLogger(XPathAnalyzer.class);

  @RuleProperty(
    description = "XPath expression, evaluated on the XREF file",
    defaultValue = "")
  public String xpath = "";

  @RuleProperty(
    description = "The issue message",
    defaultValue = "The XPath expression matches this element.")
  public String message = "";

  // Stays null when the expression is empty or invalid, and the rule reports nothing.
  private XPathExpression expression = null;

  @Override
  public void initialize() {
    super.initialize();

    if (xpath.trim().isEmpty()) {
      return;
    }
    try {
      expression = XPathFactory.newInstance().newXPath().compile(xpath);
    } catch (XPathExpressionException ex) {
      logger.error("Invalid XPath expression '{}' in rule XPathAnalyzer", xpath);
    }
  }

  @Override
  public void execute(InputFile file, Object unit) {
    ParseUnit pu = (ParseUnit) unit;
    CrossReference xref = pu.getSupport().getCrossReference();
    Document doc = xref == null ? null : xref.getDocument();
    if ((expression == null) || (doc == null)) {
      return;
    }
    try {
      NodeList list = (NodeList) expression.evaluate(doc, XPathConstants.NODESET);
      for (int i = 0; i < list.getLength(); i++) {
        int line = lineOf(list.item(i));
        if (line > 0) {
          reportIssue(file, line, message);
        }
      }
    } catch (XPathExpressionException ex) {
      logger.error("Unable to evaluate XPath expression '{}' on {}", xpath, file);
    }
  }

  /**
   * Line-num of the element, as an attribute or a child element; 0 when it has none, or when it stands in another file
   * than the main one (File-num 1), such as an include file.
   */
  private static int lineOf(org.w3c.dom.Node node) {
    if (!(node instanceof Element)) {
      return 0;
    }
    String fileNum = valueOf((Element) node, "File-num");
    String line = valueOf((Element) node, "Line-num");
    return (fileNum.isEmpty() || "1".equals(fileNum)) && !line.isEmpty() ? Integer.parseInt(line) : 0;
  }

  private static String valueOf(Element elem, String name) {
    String value = elem.getAttribute(name);
    for (org.w3c.dom.Node n = elem.getFirstChild(); value.isEmpty() && (n != null); n = n.getNextSibling()) {
      if ((n instanceof Element) && name.equals(n.getNodeName())) {
        value = n.getTextContent();
      }
    }
    return value.trim();
  }
}
