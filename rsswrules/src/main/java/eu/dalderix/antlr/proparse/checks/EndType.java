/*
 * Reports END nodes that do not repeat the type of the block they close. This covers PROCEDURE,
 * FUNCTION, CASE, METHOD, CLASS, CONSTRUCTOR, DESTRUCTOR and ENUM blocks. The issue is placed on
 * the END node. When getInputFile finds a file for the parent block, the issue gets a second
 * location spanning that whole block, so the bare END can be seen next to what it closes.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.INFO,
    name = "END statement without type",
    tags = {"rssw", "prolint", "convention"})
@SqaleConstantRemediation("1min")
public class EndType extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object object) {
        ParseUnit unit = (ParseUnit)object;
        
        final List<JPNode> ends = unit.getTopNode().query(ABLNodeType.END);
        for (JPNode node : ends) {
            NewIssue issue;
            // The parent is the block node that END closes; END PROCEDURE under a PROCEDURE has a
            // first child of the parent's type and is not reported.
            JPNode parent = node.getParent();

            // Report END not already qualified with the type of its block
            if (!(node.getFirstChild() != null && node.getFirstChild().getType() == parent.getType()) &&
                    (parent.getNodeType() == ABLNodeType.PROCEDURE || parent.getNodeType() == ABLNodeType.FUNCTION || parent.getNodeType() == ABLNodeType.CASE
                    || parent.getNodeType() == ABLNodeType.METHOD || parent.getNodeType() == ABLNodeType.CLASS || parent.getNodeType() == ABLNodeType.CONSTRUCTOR
                    || parent.getNodeType() == ABLNodeType.DESTRUCTOR || parent.getNodeType() == ABLNodeType.ENUM)) {
                // createIssue may return null, in which case nothing is built or saved.
                if ((issue = createIssue(file, node, "END statement should be qualified with " + parent.getNodeType(), true)) != null) {
                    InputFile parentFile;
                    if ((parentFile = getInputFile(file, parent)) != null) {
                        NewIssueLocation loc = issue.newLocation().on(parentFile);
                        // The secondary range runs from the parent's start to its end position,
                        // with one subtracted from the start column only.
                        loc.at(parentFile.newRange(parent.getLine(), parent.getColumn() - 1, parent.getEndLine(), parent.getEndColumn()));
                        issue.addLocation(loc);
                    }
                    issue.save();
                }
            }
        }
    }
}
