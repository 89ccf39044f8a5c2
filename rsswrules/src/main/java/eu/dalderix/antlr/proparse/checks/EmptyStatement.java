/*
 * Reports stray periods, which are statements with no content. execute streams every statement
 * head of the unit through four filters in order. Only PERIOD nodes are kept, and any whose
 * preceding node has a higher file index than the period is dropped. A period after the THEN of a
 * WHEN clause is dropped when a comment comes before it. When allowEmptyThenWithElse holds, the
 * period in IF ... THEN . ELSE is dropped too. Each period left gets an issue.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.CRITICAL,
    name = "Empty statement",
    tags = {"rssw", "clumsy"})
@SqaleConstantRemediation("5min")
public class EmptyStatement extends AbstractCommercialRule {

    // Defaults to true, so IF c THEN . ELSE ... is accepted unless this is set to false.
    @RuleProperty(
            description = "Allow 'IF condition THEN . ELSE ...' construct",
            defaultValue = "true")
    public boolean allowEmptyThenWithElse = true;
    
    @Override
    public void execute(InputFile file, Object object) {
        ParseUnit unit = (ParseUnit)object;
        
        unit.getTopNode().queryStateHead().stream()
            .filter(node -> {
                if (node.getNodeType() == ABLNodeType.PERIOD) return true;
                return false;
            })
            .filter(node -> {
                // Filter periods included in include
               return !(node.getPreviousNode() != null &&
                       node.getPreviousNode().getFileIndex() > node.getFileIndex());
            })
            .filter(node -> {
                // Skip THEN . in WHEN clauses that carry a comment
                boolean whenBlock = false;
                JPNode previous = node.getPreviousNode();
                if (previous != null && previous.getNodeType() == ABLNodeType.THEN) {
                    if (previous.getParent() != null && previous.getParent().getNodeType() == ABLNodeType.WHEN) {
                        // Verify if there is one comment in block
                        ProToken token = node.getHiddenBefore();
                        // Walks the whole chain of hidden tokens backwards from the period, so any
                        // COMMENT in it, not only the nearest token, exempts the period.
                        while (token != null) {
                            if (token.getNodeType() == ABLNodeType.COMMENT) {
                                whenBlock = true;
                                break;
                            }
                            token = token.getHiddenBefore();
                        }
                    }
                }
                return !whenBlock;
            })
            .filter(node -> {
                if (allowEmptyThenWithElse) {
                    boolean okFilter = false;
                    // Both neighbours must exist, so a period with no node before or after it is
                    // never exempted here.
                    if (node.getPreviousNode() != null && node.getNextNode() != null) {
                        // Only the exact sequence THEN . ELSE qualifies; a period after ELSE, as
                        // in IF c THEN x ELSE ., is still reported.
                        if (node.getPreviousNode().getNodeType() == ABLNodeType.THEN && node.getNextNode().getNodeType() == ABLNodeType.ELSE) {
                            okFilter = true;
                        }
                    }
                    if (okFilter) return false;
                }
                return true;
            })
            .forEach(node -> {
                // Report all other . found.
                reportIssue(file, node, "Remove this empty statement", true);
            });
    }

}
