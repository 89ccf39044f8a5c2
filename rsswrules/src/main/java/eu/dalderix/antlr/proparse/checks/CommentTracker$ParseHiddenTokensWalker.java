package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ICallback;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.sonar.api.batch.fs.InputFile;

/**
 * Tree callback that tests the hidden COMMENT tokens attached to each node against the tracker's
 * pattern.
 */
class CommentTracker$ParseHiddenTokensWalker implements ICallback {

  private final InputFile file;

  private CommentTracker tracker;

  public CommentTracker$ParseHiddenTokensWalker(CommentTracker tracker, InputFile file) {
    this.tracker = tracker;
    this.file = file;
  }

  @Override
  public boolean visitNode(JPNode node) {
    // Avoid following references to include files
    if (node.getFileIndex() > 0) {
      return true;
    }

    // Only COMMENT tokens are tested. Other hidden tokens such as whitespace are ignored.
    for (ProToken hidden : node.getHiddenTokens()) {
      if (hidden.getNodeType() == ABLNodeType.COMMENT) {
        String comment = hidden.getText();

        // With useFind, any substring may match. Otherwise the whole comment text, including its
        // delimiters, must match.
        if ((tracker.useFind && tracker.pattern.matcher(comment).find())
          || (!tracker.useFind && tracker.pattern.matcher(comment).matches())) {

          tracker.reportIssue(file, hidden.getLine(), tracker.message);
        }
      }
    }
    return true;
  }

  @Override
  public Object getResult() {
    return null;
  }
}
