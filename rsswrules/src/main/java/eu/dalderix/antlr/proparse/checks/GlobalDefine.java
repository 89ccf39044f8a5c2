/*
 * Reports each global macro definition found in the parse unit's macro event list, at the line of
 * the definition, with a message naming the macro. Other macro events and scoped definitions are
 * skipped.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;

import org.quavirex.macrolevel.MacroDef;
import org.quavirex.macrolevel.MacroDefinitionType;
import org.quavirex.macrolevel.MacroEvent;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MINOR, name = "Avoid &GLOBAL-DEFINE", tags = { "rssw", "clumsy" })
@SqaleConstantRemediation("5min")
public class GlobalDefine extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object unit) {
        ParseUnit parseUnit = (ParseUnit) unit;

        // Only the events of the main file: definitions in include files belong to those files.
        for (MacroEvent event : parseUnit.getMacroGraph().macroEventList) {
            // The instanceof test guards the cast; only definitions of type GLOBAL are reported.
            if (event instanceof MacroDef && ((MacroDef) event).getType() == MacroDefinitionType.GLOBAL) {
                MacroDef def = (MacroDef) event;
                // The issue is tied to a line number taken from the definition's position, not to
                // a tree node.
                reportIssue(file, def.getPosition().getLine(),
                        MessageFormat.format("&GLOBAL-DEFINE {0} should be replaced by &SCOPED-DEFINE", def.getName()));
            }
        }
    }

}
