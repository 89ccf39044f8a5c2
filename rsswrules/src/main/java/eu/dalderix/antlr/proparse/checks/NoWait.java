/*
 * Flags each FIND statement whose subtree contains an EXCLUSIVE-LOCK node but no NO-WAIT node, and
 * reports the issue on the FIND node itself.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Without NO-WAIT, a FIND with EXCLUSIVE-LOCK waits for as long as another session holds the record.
 */
@Rule(priority = Priority.MAJOR, name = "FIND EXCLUSIVE-LOCK without NO-WAIT", tags = { "rssw", "performance" })
@SqaleConstantRemediation("5min")
public class NoWait extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object unit) {
        ParseUnit parseUnit = (ParseUnit) unit;

        for (JPNode find : parseUnit.getTopNode().queryStateHead(ABLNodeType.FIND)) {
            // Both options are searched anywhere under the FIND node, so their order in the
            // statement doesn't matter. A FIND with only NO-WAIT, or with neither option, is not
            // reported.
            if (!find.query(ABLNodeType.EXCLUSIVELOCK).isEmpty() && find.query(ABLNodeType.NOWAIT).isEmpty()) {
                reportIssue(file, find, "FIND EXCLUSIVE-LOCK without NO-WAIT");
            }
        }
    }

}
