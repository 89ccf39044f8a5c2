package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.FieldBuffer;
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
            Set<Object> assigned = new HashSet<>();
            Object current = null;
            for (JPNode child : assign.getDirectChildren()) {
                if (child.getNodeType() == ABLNodeType.EQUAL) {
                    if (current != null) {
                        assigned.add(current);
                    }
                    JPNode target = child.findDirectChild(ABLNodeType.LEFT_PART);
                    current = target == null ? null : what(target.getFirstChild());
                } else if (child.getNodeType() == ABLNodeType.WHEN) {
                    for (JPNode ref : child.query(ABLNodeType.FIELD_REF)) {
                        if (assigned.contains(what(ref))) {
                            reportIssue(file, child, MessageFormat.format(
                                    "WHEN clause reads {0}, which this ASSIGN statement assigns before", ref.getLastDescendant().getText()));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * What a reference is, however it is written: its variable, or its field in its buffer, else its name; an array
     * element is its variable.
     */
    private static Object what(JPNode ref) {
        JPNode field = ref.getNodeType() == ABLNodeType.ARRAY_REFERENCE ? ref.getFirstChild() : ref;
        if (field.getSymbol() instanceof FieldBuffer) {
            return List.of(((FieldBuffer) field.getSymbol()).getBuffer(), ((FieldBuffer) field.getSymbol()).getField());
        }
        return field.getSymbol() != null ? field.getSymbol() : field.getLastDescendant().getText().toLowerCase(Locale.ROOT);
    }

}
