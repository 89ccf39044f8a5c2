/*
 * Reports ABL code blocks and IF/ELSE branches that hold nothing meaningful and carry no comment
 * to explain why. execute skips abstract classes and interfaces, then walks every CODE_BLOCK. It
 * counts the block's statement heads that pass ignoredStatementFilter, which drops DEFINE
 * statements except public properties and table or dataset parameters. The parent is reported when
 * nothing is counted, or, with returnOnly, when the only statement counted is a RETURN. A second
 * pass checks each IF statement's THEN and optional ELSE branch, and hasComment is shared by both
 * passes.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.core.nodetypes.IfStatementNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MAJOR,
    name = "Empty code block",
    tags={"rssw", "prolint", "clumsy"})
@SqaleConstantRemediation("10min")
public class EmptyBlock extends AbstractCommercialRule {

    // Keeps DEFINE PROPERTY statements that are PUBLIC or carry neither PROTECTED nor PRIVATE, so
    // such a property counts as content of the block, while a PRIVATE or PROTECTED property does
    // not.
    private static Predicate<JPNode> propertyFilter = node -> {
        if (node.getNodeType() == ABLNodeType.DEFINE && node.isIStatement() 
                && node.asIStatement().getNodeType2() == ABLNodeType.PROPERTY) {
            if (node.hasDirectChildOfType(ABLNodeType.PUBLIC) || !node.hasDirectChildOfType(ABLNodeType.PROTECTED, ABLNodeType.PRIVATE))
                return true;
        }
        return false;
    };
    // Keeps DEFINE PARAMETER statements whose statement holds a TABLE or DATASET node, so a block
    // holding only such a parameter is not reported as empty.
    private static Predicate<JPNode> tableParameterFilter = node -> {
        if (node.getNodeType() == ABLNodeType.DEFINE && node.isIStatement() 
                && node.asIStatement().getNodeType2() == ABLNodeType.PARAMETER 
                    && !node.queryCurrentStatement(ABLNodeType.TABLE, ABLNodeType.DATASET).isEmpty()) {
            return true;
        }
        return false;
    };
    private static Predicate<JPNode> notDefineFilter = node -> {
        if (node.getNodeType() != ABLNodeType.DEFINE) return true;
        return false;
    };
    // A statement counts as content if it is not a DEFINE, or is one of the two DEFINE kinds
    // above; a block holding only DEFINE VARIABLE x AS INTEGER therefore leaves an empty list.
    private static Predicate<JPNode> ignoredStatementFilter = notDefineFilter.or(propertyFilter).or(tableParameterFilter);

    // When true, only blocks whose single counted statement is RETURN are reported, and blocks
    // with no statement at all are then not reported.
    @RuleProperty(
            description = "Report code blocks with just a RETURN statement",
            defaultValue = "false")
    public boolean returnOnly = false;

    // Used only in the IF/ELSE pass; while false, an empty branch is reported even when it carries
    // a comment.
    @RuleProperty(
            description = "Don't report IF THEN ELSE blocks with just a comment",
            defaultValue = "false")
    public boolean allowCommentInEmptyIfElse = false;

    // Looks at the hidden tokens before node, then recurses into each direct child and into the
    // next sibling, so a comment anywhere in the subtree or in any later sibling counts; a null
    // node returns false, which ends the sibling chain.
    private boolean hasComment(JPNode node) {
      if (node == null) return false;
      
      ProToken token = node.getHiddenBefore();
      while (token != null) {
        if (token.getNodeType() == ABLNodeType.COMMENT) return true;
        token = token.getHiddenBefore();
      }
      List<JPNode> children = node.getDirectChildren();
      for (JPNode child : children) {
        if (hasComment(child)) 
          return true;
      }
      if (hasComment(node.getNextSibling()))
        return true;
      return false;
    }
    
    @Override
    public void execute(InputFile file, Object object) {
        ParseUnit unit = (ParseUnit)object;
        
        // Do not execute on abstract classes or interfaces
        if (unit.getRootScope().isAbstractClass() || unit.getRootScope().isInterface()) return;
        
        // Check code blocks
        List<JPNode> blocks = unit.getTopNode().query(ABLNodeType.CODE_BLOCK);
        for (JPNode block : blocks) {
          // Procedures declared with EXTERNAL are left out of the code-block check.
          if (block.getParent().getNodeType() == ABLNodeType.PROCEDURE && !block.getParent()
              .queryCurrentStatement(ABLNodeType.EXTERNAL).isEmpty())
            continue;

          List<JPNode> statements = block.queryStateHead().stream().filter(ignoredStatementFilter).collect(Collectors.toList());
          if (returnOnly) {
            // Filter CODE_BLOCK to return those containing only RETURN
            if (statements.size() == 1 && statements.stream().filter(node -> {
              if (node.getNodeType() == ABLNodeType.RETURN) return true;
              return false;
            }).count() == 1 && !hasComment(block)) {
              reportIssue(file, block.getParent(), "Code block only has RETURN statement, and no comment to explain why", true);
            } 
          } else {
            // hasComment on the block also looks at the block's following siblings, not only
            // inside the block.
            if (statements.isEmpty() && !hasComment(block))
              reportIssue(file, block.getParent(), "Code block doesn't have any statement and no comment to explain why", true);
          }
        }
        
        // Check IF THEN ELSE
        List<JPNode> ifs = unit.getTopNode().queryStateHead(ABLNodeType.IF);
        for (JPNode i : ifs) {
            IfStatementNode ifstm = (IfStatementNode)i;
            // A THEN branch counts as empty when it has no node or is a bare period, as in IF c
            // THEN . ; with allowCommentInEmptyIfElse set, it is spared only when hasComment finds
            // a comment.
            if (ifstm.getThenBlockOrNode().asJPNode() == null || ifstm.getThenBlockOrNode().asJPNode().getNodeType() == ABLNodeType.PERIOD) {
                if (!allowCommentInEmptyIfElse || !hasComment(ifstm.getThenBlockOrNode().asJPNode()))
                    reportIssue(file, ifstm.getThenNode(), "Empty code block in IF statement", true);
            }
            // ELSE is optional, so that branch is checked only when getElseBlockOrNode returns a
            // value.
            if (ifstm.getElseBlockOrNode() != null) {
                if (ifstm.getElseBlockOrNode().asJPNode() == null || ifstm.getElseBlockOrNode().asJPNode().getNodeType() == ABLNodeType.PERIOD) {
                    if (!allowCommentInEmptyIfElse || !hasComment(ifstm.getElseBlockOrNode().asJPNode()))
                        reportIssue(file, ifstm.getElseNode(), "Empty code block in ELSE statement", true);
                }
            }
        }
    }
}
