/*
 * Walks every node of the parse tree with NestedCommentsCallback and reports each hidden comment
 * token that contains nested comments.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.ICallback;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    priority = Priority.INFO,
    name = "Nested comments",
    tags = {"rssw", "clumsy"}
)
@SqaleConstantRemediation("2min")
public class NestedComments extends AbstractCommercialRule {

  @Override
  public void execute(InputFile file, Object obj) {
    ParseUnit pu = (ParseUnit) obj;
    NestedCommentsCallback callback = new NestedCommentsCallback(this, file);
    pu.getTopNode().walk(callback);
  }

  // Reports top-level comments containing nested comments, skipping AppBuilder-generated sections
  static class NestedCommentsCallback implements ICallback {

    private final InputFile file;
    private NestedComments comments;

    public NestedCommentsCallback(NestedComments comments, InputFile file) {
      this.comments = comments;
      this.file = file;
    }

    @Override
    public boolean visitNode(JPNode jpNode) {
      // Comments come as hidden tokens attached to nodes, so each visited node's hidden tokens are
      // scanned.
      for (ProToken node : jpNode.getHiddenTokens()) {
        if (node.getNodeType() == ABLNodeType.COMMENT 
            && node.hasNestedComments() 
            && !node.getText().contains("DESIGN Window definition") 
            && !node.getText().contains("Query rebuild information for ")) {
          // The issue is created here and saved only when createIssue returns non-null.
          NewIssue issue = this.comments.createIssue(this.file, node, "Nested comments found in this top-level comment", true);
          if (issue != null) {
            issue.save();
          }
        }
      }
      return true;
    }

    @Override
    public Object getResult() {
      // Nothing is collected, because issues are saved during the walk.
      return null;
    }

  }
}
