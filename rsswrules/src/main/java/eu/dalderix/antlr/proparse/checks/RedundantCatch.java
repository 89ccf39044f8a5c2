package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Detect CATCH blocks that only rethrow the caught object with UNDO, THROW
 * 
 */
@Rule(priority = Priority.MINOR, name = "Redundant CATCH statement", tags = { "rssw", "clumsy", "redundant" })
@SqaleConstantRemediation("2min")
public class RedundantCatch extends AbstractCommercialRule {
    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit)lUnit;
        // Without either directive a rethrowing CATCH is not redundant. The first directive found
        // supplies the keyword shown in the message.
        List<JPNode> lListBlock = lParseUnit.getTopNode().query(ABLNodeType.ROUTINELEVEL, ABLNodeType.BLOCKLEVEL);
        if(lListBlock.isEmpty()) {
            // No ROUTINE-LEVEL or BLOCK-LEVEL directive
            return;
        }
        
        for(JPNode lNode : lParseUnit.getTopNode().queryStateHead(ABLNodeType.CATCH)) {
            // The caught variable's text is compared with the thrown variable's text further down.
            JPNode lCatchId = lNode.getFirstChild().firstNaturalChild();
            JPNode lBlock = lNode.getDirectChildren(ABLNodeType.CODE_BLOCK).get(0);
            
            // Only a body of exactly one statement can be a plain rethrow, so an empty or longer
            // body is skipped.
            if(lBlock.queryStateHead().size() != 1) {
                // Code block doesn't contain exactly one statement
                continue;
            }
            
            JPNode lUndo = lBlock.queryStateHead().get(0);
            if(lUndo.getNodeType() != ABLNodeType.UNDO) {
                // Block starts with something else than an UNDO statement
                continue;
            }
            
            if(lUndo.getDirectChildren(ABLNodeType.THROW).size() != 1) {
                // UNDO doesn't have exactly one THROW
                continue;
            }
            
            JPNode lThrow = lUndo.getDirectChildren(ABLNodeType.THROW).get(0);
            if(lThrow.getNumberOfChildren() != 1) {
                // THROW statement with expression
                continue;
            }
            
            JPNode lThrowId = lThrow.getFirstChild().firstNaturalChild();
            // Names are compared without case, as ABL does, so "e" and "E" are the same object.
            if(!lThrowId.getText().equalsIgnoreCase(lCatchId.getText())) {
                // thrown object is not the object caught
                continue;
            }

            reportIssue(lInputFile, lNode, MessageFormat.format("CATCH statement is redundant with the {0} directive", lListBlock.get(0).getNodeType().getText().toUpperCase()), true);         
        }
    }
}
