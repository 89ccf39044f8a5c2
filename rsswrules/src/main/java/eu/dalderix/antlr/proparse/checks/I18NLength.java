package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MINOR, name = "LENGTH, SUBSTRING and OVERLAY without type argument", tags = { "rssw", "i18n" })
@SqaleConstantRemediation("5min")
public class I18NLength extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object unit) {
        ParseUnit parseUnit = (ParseUnit) unit;

        for (JPNode func : parseUnit.getTopNode().query(ABLNodeType.LENGTH, ABLNodeType.SUBSTRING, ABLNodeType.OVERLAY)) {
            // A function call, or the target of the OVERLAY and SUBSTRING statements
            if ((func.getParent() == null) || ((func.getParent().getNodeType() != ABLNodeType.BUILTIN_FUNCTION)
                    && (func.getParent().getNodeType() != ABLNodeType.LEFT_PART))) {
                continue;
            }
            // The type argument ("CHARACTER", "RAW" or "COLUMN") is the second one of LENGTH, the
            // fourth one of SUBSTRING and OVERLAY.
            int typeArg = func.getNodeType() == ABLNodeType.LENGTH ? 2 : 4;
            if (func.getDirectChildren(ABLNodeType.PARAMETER_ITEM).size() < typeArg) {
                reportIssue(file, func, MessageFormat.format("{0} function called without type argument",
                        func.getNodeType().getText()), true);
            }
        }
    }

}
