/*
 * Reports each statement that begins on the same line, in the same file, as the statement before
 * it. execute walks the statement heads in order and carries the previous statement's line, file
 * index, node type and node between iterations. spansFileBoundary rejects pairs that have tokens
 * from another file index between them. The exemptions are DO after THEN or after a labelled THEN,
 * statements after WHEN or OTHERWISE, statements after IF when allowSimpleIf is set, and ON ... DO
 * when allowDoOn is set.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.proparse.FilePos;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MINOR, name = "Statements should be on separate lines", tags = { "rssw", "convention" })
@SqaleConstantRemediation("1min")
public class OneStatementPerLine extends AbstractCommercialRule {

  @RuleProperty(defaultValue = "true", description = "IF with single statement allowed on one line")
  public boolean allowSimpleIf = true;

  @RuleProperty(defaultValue = "true", description = "ON ... DO: allowed on one line")
  public boolean allowDoOn = true;

  @Override
  public String getNoSonarKeyword() {
    return "";
  }

  // Walks backward from fromNode through previous nodes until it reaches toNode. It returns true
  // as soon as a visited node, or a hidden token before one, has a different file index. It
  // returns false for a null argument or when the walk ends without meeting toNode.
  private static boolean spansFileBoundary(JPNode fromNode, JPNode toNode) {
    if ((fromNode == null) || (toNode == null)) {
      return false;
    }

    JPNode currNode = fromNode;
    while (currNode != toNode) {
      // A hidden token from another file means the range spans a file boundary
      ProToken headToken = currNode.getHiddenBefore();
      while (headToken != null) {
        if (headToken.getFileIndex() != currNode.getFileIndex()) {
          return true;
        }
        headToken = headToken.getHiddenBefore();
      }
      currNode = currNode.getPreviousNode();
      if (currNode == null) {
        return false;
      }
      if (currNode.getFileIndex() != toNode.getFileIndex()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void execute(InputFile inputFile, Object unitObject) {
    ParseUnit unit = (ParseUnit) unitObject;
    Set<FilePos> suppressed = new HashSet<>();
    int lastLine = 0;
    int lastFileIndex = 0;
    ABLNodeType lastType = null;
    JPNode lastNode = null;

    List<JPNode> statements = unit.getTopNode().queryStateHead();
    for (JPNode stateNode : statements) {
      // Skip statements without position and stray periods
      if ((stateNode.getLine() <= 0) || (stateNode.getNodeType() == ABLNodeType.PERIOD)) {
        continue;
      }

      // Positions are keyed by file index and line with zero columns, so a directive on one
      // statement also skips later statements on that line.
      if (stateNode.hasProparseDirective("onestatementperline")) {
        suppressed.add(new FilePos(stateNode.getFileIndex(), stateNode.getLine(), 0, 0));
      }
      if (suppressed.contains(new FilePos(stateNode.getFileIndex(), stateNode.getLine(), 0, 0))) {
        continue;
      }

      // Synthetic ancestors are skipped, so the ON check below sees the nearest natural parent of
      // the statement.
      JPNode parent = stateNode.getParent();
      while ((parent != null) && !parent.isNatural()) {
        parent = parent.getParent();
      }

      boolean spansFileBoundary = spansFileBoundary(stateNode, lastNode);

      if ((stateNode.getLine() == lastLine) && (stateNode.getFileIndex() == lastFileIndex) && !spansFileBoundary) {
        // Skip the 'do' after 'then'
        if ((stateNode.getNodeType() == ABLNodeType.DO) && (stateNode.getPreviousNode() != null)
            && (stateNode.getPreviousNode().getNodeType() == ABLNodeType.THEN)) {
          // skip it
        } else {
          // check if we have "THEN LABEL: DO" (LABEL can be any ID)
          boolean haveDoLabel = false;
          if (stateNode.getNodeType() == ABLNodeType.DO) {
            JPNode prev1 = stateNode.getPreviousNode();
            JPNode prev2 = prev1 == null ? null : prev1.getPreviousNode();
            JPNode prev3 = prev2 == null ? null : prev2.getPreviousNode();
            if ((prev1 != null) && (prev2 != null) && (prev3 != null)) {
              if ((prev1.getNodeType() == ABLNodeType.LEXCOLON) && (prev2.getNodeType() == ABLNodeType.BLOCK_LABEL)
                  && (prev3.getNodeType() == ABLNodeType.THEN)) {
                haveDoLabel = true;
              }
            }
          }
          if (!haveDoLabel) {
            // No issue is raised when the previous statement was WHEN or OTHERWISE, when allowDoOn
            // is set and this is a DO whose natural parent is ON, or when allowSimpleIf is set and
            // the previous statement was IF.
            if ((lastType != ABLNodeType.WHEN) && (lastType != ABLNodeType.OTHERWISE)
                && !(allowDoOn && (stateNode.getNodeType() == ABLNodeType.DO) && (parent != null)
                    && (parent.getNodeType() == ABLNodeType.ON))
                && !(allowSimpleIf && (lastType == ABLNodeType.IF))) {
              // In AppBuilder code, when both statements come from macro expansion, an issue is
              // raised only if they are not both OPEN QUERY statements.
              if (unit.isAppBuilderCode()) {
                if ((stateNode == null) || (lastNode == null) || !stateNode.isMacroExpansion()
                    || !lastNode.isMacroExpansion()) {
                  reportIssue(inputFile, stateNode,
                      MessageFormat.format("{0} statement should be on a separate line", stateNode.getNodeType()));
                } else if ((stateNode.getNodeType() != ABLNodeType.OPEN)
                    || (stateNode.asIStatement().getNodeType2() != ABLNodeType.QUERY)
                    || (lastNode.getNodeType() != ABLNodeType.OPEN)
                    || (lastNode.asIStatement().getNodeType2() != ABLNodeType.QUERY)) {
                  reportIssue(inputFile, stateNode,
                      MessageFormat.format("{0} statement should be on a separate line", stateNode.getNodeType()));
                }
              } else {
                reportIssue(inputFile, stateNode,
                    MessageFormat.format("{0} statement should be on a separate line", stateNode.getNodeType()));
              }
            }
          }
        }
      }
      // The previous-statement state advances only here, so positionless, PERIOD and suppressed
      // statements never become the previous statement.
      lastLine = stateNode.getLine();
      lastFileIndex = stateNode.getFileIndex();
      lastType = stateNode.getNodeType();
      lastNode = stateNode;
    }
  }

}
