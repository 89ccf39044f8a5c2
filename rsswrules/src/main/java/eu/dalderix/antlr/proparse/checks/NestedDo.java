/*
 * Reports a DO loop whose iterator is reused by another DO iterator inside it. For each
 * BLOCK_ITERATOR, the subtree under its parent node is searched for other BLOCK_ITERATORs. Scalar
 * iterators match when both resolve to the same Variable. Array element iterators match when both
 * use the same Variable and the same numeric literal index. The issue goes on the inner DO, with a
 * secondary location on the outer DO.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.ArrayReferenceNode;
import org.quavirex.core.nodetypes.ConstantNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    priority = Priority.CRITICAL,
    name = "Nested DO statements using the same variable",
    tags = {"rssw", "bug"}
)
@SqaleConstantRemediation("2min")
public class NestedDo extends AbstractCommercialRule {

  // Only an index written as a numeric literal is handled. A non-Variable base, a non-constant
  // offset or a non-NUMBER constant returns before anything is compared, and inner candidates are
  // filtered the same way. For example, outer DO arr[2] = 1 TO 5 with inner DO arr[2] = ...
  // reports "variable arr[2]", while inner arr[3] or arr[i] is not reported.
  private void checkArrayReference(InputFile file, JPNode parent, ArrayReferenceNode field) {
    if (!(field.getVariableExpression().asJPNode().getSymbol() instanceof Variable)) {
      return;
    }
    Variable variable = (Variable) field.getVariableExpression().asJPNode().getSymbol();
    if (!(field.getOffsetExpression() instanceof ConstantNode)) {
      return;
    }
    if (field.getOffsetExpression().asJPNode().getFirstChild().getNodeType() != ABLNodeType.NUMBER) {
      return;
    }
    int index = Integer.parseInt(field.getOffsetExpression().asJPNode().getFirstChild().getText());
    // The outer iterator can appear in its own query result, so it is skipped by identity.
    for (JPNode node : parent.getParent().query(ABLNodeType.BLOCK_ITERATOR)) {
      if (node == parent) {
        continue;
      }
      if (node.getFirstChild().getNodeType() != ABLNodeType.ARRAY_REFERENCE) {
        continue;
      }
      ArrayReferenceNode field1 = (ArrayReferenceNode) node.getFirstChild();
      if (!(field1.getVariableExpression().asJPNode().getSymbol() instanceof Variable)) {
        continue;
      }
      if (!(field1.getOffsetExpression() instanceof ConstantNode)) {
        continue;
      }
      if (field1.getOffsetExpression().asJPNode().getFirstChild().getNodeType() != ABLNodeType.NUMBER) {
        continue;
      }
      int index1 = Integer.parseInt(field1.getOffsetExpression().asJPNode().getFirstChild().getText());
      if (variable == field1.getVariableExpression().asJPNode().getSymbol() && index == index1) {
        NewIssue issue = createIssue(file, node.getParent(), "Inner DO statement is referencing variable " + variable.getName() + "[" + index + "]", true);
        if (issue != null) {
          // When getInputFile finds no file for the outer DO, the issue is still saved, but
          // without the secondary location.
          InputFile outFile = getInputFile(file, parent.getParent());
          if (outFile != null) {
            NewIssueLocation location = issue.newLocation()
              .on(outFile)
              .message("already referenced in outer DO statement");
            // The range covers the whole outer DO node, from its start line and column (lowered by
            // one) to its end line and column.
            location.at(outFile.newRange(parent.getParent().getLine(), parent.getParent().getColumn() - 1,
                parent.getParent().getEndLine(), parent.getParent().getEndColumn()));
            issue.addLocation(location);
          }
          issue.save();
        }
      }
    }
  }

  @Override
  public void execute(InputFile file, Object obj) {
    ParseUnit pu = (ParseUnit) obj;
    for (JPNode parent : pu.getTopNode().query(ABLNodeType.BLOCK_ITERATOR)) {

      // Scalar and array iterators take separate branches, so a variable used whole by one loop
      // and by element in the other is never matched.
      if (parent.getFirstChild().getNodeType() == ABLNodeType.FIELD_REF) {
        FieldRefNode field = (FieldRefNode) parent.getFirstChild();

        for (JPNode node : parent.getParent().query(ABLNodeType.BLOCK_ITERATOR)) {
          if (node == parent) {
            continue;
          }
          if (node.getFirstChild().getNodeType() != ABLNodeType.FIELD_REF) {
            continue;
          }
          FieldRefNode field1 = (FieldRefNode) node.getFirstChild();
          // Both symbols must be Variables and the very same instance, so a same-named variable in
          // another scope does not match.
          if ((field.getSymbol() instanceof Variable)
              && (field1.getSymbol() instanceof Variable)
              && field.getSymbol() == field1.getSymbol()) {
            NewIssue issue = createIssue(file, node.getParent(), "Inner DO statement is referencing variable " + ((Variable) field.getSymbol()).getName(), true);
            if (issue != null) {
              InputFile outFile = getInputFile(file, parent.getParent());
              if (outFile != null) {
                NewIssueLocation location = issue.newLocation()
                  .on(outFile)
                  .message("already referenced in outer DO statement");
                location.at(outFile.newRange(parent.getParent().getLine(), parent.getParent().getColumn() - 1,
                    parent.getParent().getEndLine(), parent.getParent().getEndColumn()));
                issue.addLocation(location);
              }
              issue.save();
            }
          }
        }
      }

      else if (parent.getFirstChild().getNodeType() == ABLNodeType.ARRAY_REFERENCE) {
        this.checkArrayReference(file, parent, (ArrayReferenceNode) parent.getFirstChild());
      }
    }
  }
}
