/*
 * Reports weak or unrecognised hash algorithms in ABL code. Every MD5-DIGEST and SHA1-DIGEST node
 * is reported outright, and then each MESSAGE-DIGEST call is checked for its algorithm argument.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProgressString;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name = "Outdated digest algorithm", priority = Priority.CRITICAL, tags = { "rssw", "security" })
@SqaleConstantRemediation("1h")
public class OutdatedDigest extends AbstractCommercialRule {

  @Override
  public String getNoSonarKeyword() {
    return "digest";
  }

  @Override
  public void execute(InputFile inputFile, Object unitObject) {
    ParseUnit unit = (ParseUnit) unitObject;
    for (JPNode node : unit.getTopNode().query(ABLNodeType.MD5DIGEST, ABLNodeType.SHA1DIGEST)) {
      reportIssue(inputFile, node, "Outdated digest algorithm", true);
    }

    for (JPNode node : unit.getTopNode().query(ABLNodeType.MESSAGEDIGEST)) {
      List<JPNode> params = node.getDirectChildren(ABLNodeType.PARAMETER_ITEM);
      // Only calls with at least two parameter items, whose first argument is a string literal,
      // are checked; an algorithm given as a variable or an expression is not reported.
      if (params.size() >= 2) {
        JPNode param = params.get(0).getFirstChild();
        if (param.getFirstChild().getNodeType() == ABLNodeType.QSTRING) {
          // Quotes are removed and whitespace is trimmed before a case-insensitive compare, so
          // 'SHA-1 ' matches sha-1. Only sha-256 and sha-512 pass, and any other literal is
          // reported as unknown.
          String value = ProgressString.dequote(param.getFirstChild().getText()).trim();
          if ("md5".equalsIgnoreCase(value) || "sha-1".equalsIgnoreCase(value)) {
            reportIssue(inputFile, param.getFirstChild(), "Outdated digest algorithm", true);
          } else if (!"sha-256".equalsIgnoreCase(value) && !"sha-512".equalsIgnoreCase(value)) {
            reportIssue(inputFile, param.getFirstChild(), "Unknown digest algorithm", true);
          }
        }
      }
    }
  }

}
