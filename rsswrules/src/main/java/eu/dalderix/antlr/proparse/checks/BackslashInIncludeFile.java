/*
 * Scans the macro source array of the parse unit for include references made directly in the main
 * file whose file name contains a backslash. Each match is reported by line number.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.macrolevel.IncludeRef;
import org.quavirex.macrolevel.MacroRef;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Report on backslash in include file references of the main file.
 */
@Rule(priority = Priority.MINOR, name = "Backslash in include file", tags = { "rssw", "portability", "prolint" })
@SqaleConstantRemediation("1min")
public class BackslashInIncludeFile extends AbstractCommercialRule {

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        MacroRef[] macros = parseUnit.getMacroSourceArray();
        // The loop starts at index 1, so the first entry of the array is never examined.
        for (int i = 1; i < macros.length; i++) {
            if (macros[i] instanceof IncludeRef) {
                IncludeRef ref = (IncludeRef) macros[i];
                // File number 0 limits the check to references written in the file itself, so
                // includes made from inside other include files are not reported. The issue is
                // placed on the reference's line.
                if (ref.getPosition().getFileNum() == 0 && ref.getFileRefName().indexOf('\\') >= 0) {
                    reportIssue(file, ref.getPosition().getLine(), "Backslash in include file reference");
                }
            }
        }
    }

}
