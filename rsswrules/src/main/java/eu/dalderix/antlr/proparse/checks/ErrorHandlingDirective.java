/*
 * Reports loops and transaction blocks that have no ON ERROR phrase, in units without a
 * BLOCK-LEVEL directive. execute returns early when any BLOCKLEVEL node exists, and otherwise
 * passes the top node to checkErrorHandling. That method reports a REPEAT, FOR or DO TRANSACTION
 * block lacking a direct ON child with an ERROR child. For any other block it walks the statement
 * list and recurses into each nested statement block.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.IStatement;
import org.quavirex.core.nodetypes.IStatementBlock;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.CRITICAL,
    name = "No error handling directive",
    tags = {"rssw", "error"})
@SqaleConstantRemediation("30min")
@ExcludeFromProfile
public class ErrorHandlingDirective extends AbstractCommercialRule {

    private void checkErrorHandling(InputFile file, IStatementBlock block) {
        JPNode blockNode = block.asJPNode();
        // Once a block matches, its inner statements are not examined, so a loop nested inside a
        // checked loop is not visited.
        if (blockNode.getNodeType() == ABLNodeType.REPEAT || blockNode.getNodeType() == ABLNodeType.FOR ||
                (blockNode.getNodeType() == ABLNodeType.DO && blockNode.findDirectChild(ABLNodeType.TRANSACTION) != null)) {
            boolean found = false;
            // Check for ON ERROR
            List<JPNode> children = blockNode.getDirectChildren();
            for (JPNode child : children) {
                // The loop keeps going after a match; one ON child holding ERROR anywhere among
                // the direct children is enough.
                if (child.getNodeType() == ABLNodeType.ON && child.findDirectChild(ABLNodeType.ERROR) != null)
                    found = true;
            }
            if (found == false)
                reportIssue(file, blockNode, MessageFormat.format("No error handling directive on {0} block", blockNode.getText()));
        } else {
            // Check each sub-block to find the loops
            IStatement stm = block.getFirstStatement();
            // Follows the statement chain from the first statement, so only statements of this
            // block, and blocks reached by recursion, are examined.
            while (stm != null) {
                if (stm.asJPNode().isIStatementBlock())
                    checkErrorHandling(file, stm.asJPNode().asIStatementBlock());
                stm = stm.getNextStatement();
            }
        }
    }
    
    @Override
    public String getNoSonarKeyword() {
        return "noerrorhandling";
    }
    
    @Override
    public void execute(InputFile file, Object object) {
        ParseUnit unit = (ParseUnit)object;
        
        List<JPNode> block = unit.getTopNode().query(ABLNodeType.BLOCKLEVEL);
        // A single BLOCKLEVEL node anywhere in the unit turns off the whole check.
        if (!block.isEmpty()) return;
        
        checkErrorHandling(file, unit.getTopNode().asIStatementBlock());
        
    }
}
