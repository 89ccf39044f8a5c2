package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * ABL evaluates every WHEN clause of an ASSIGN statement before any assignment is done, so a WHEN
 * clause that reads a field assigned before in the same statement sees the old value.
 */
@Rule(priority = Priority.CRITICAL, name = "WHEN clause reads a field assigned in the same ASSIGN statement", tags = { "rssw", "bug" })
@SqaleConstantRemediation("10min")
public class WrongAssignWhen extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object unit) {
        ParseUnit parseUnit = (ParseUnit) unit;

        for (JPNode assign : parseUnit.getTopNode().queryStateHead(ABLNodeType.ASSIGN)) {
            Set<String> assigned = new HashSet<>();
            String current = null;
            for (JPNode child : assign.getDirectChildren()) {
                if (child.getNodeType() == ABLNodeType.EQUAL) {
                    if (current != null) {
                        assigned.add(current);
                    }
                    JPNode target = child.findDirectChild(ABLNodeType.LEFT_PART);
                    current = target == null ? null : name(target.getFirstChild());
                } else if (child.getNodeType() == ABLNodeType.WHEN) {
                    for (JPNode ref : child.query(ABLNodeType.FIELD_REF)) {
                        if (assigned.contains(name(ref))) {
                            reportIssue(file, child, MessageFormat.format(
                                    "WHEN clause reads {0}, which this ASSIGN statement assigns before", ref.getLastDescendant().getText()));
                            break;
                        }
                    }
                }
            }
        }
    }

    private static String name(JPNode ref) {
        return ref.getLastDescendant().getText().toLowerCase(Locale.ROOT);
    }

}
