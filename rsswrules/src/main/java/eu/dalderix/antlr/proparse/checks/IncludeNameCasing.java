/*
 * Walks the include references of the parse unit and keeps those written in the main file. For
 * each one it compares the bare file name as written with the name of the file that was resolved,
 * and reports at the reference's line when the two differ only in case.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;

import org.quavirex.macrolevel.IncludeRef;
import org.quavirex.macrolevel.MacroRef;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Include references of the main file whose file name differs only in case from the file found:
 * such a reference breaks on a case-sensitive file system.
 */
@Rule(priority = Priority.CRITICAL, name = "Include file name casing", tags = { "rssw", "portability", "bug" })
@SqaleConstantRemediation("2min")
@ExcludeFromProfile
public class IncludeNameCasing extends AbstractCommercialRule {

    @Override
    public void execute(InputFile inputFile, Object root) {
        ParseUnit unit = (ParseUnit) root;
        MacroRef[] macros = unit.getMacroSourceArray();
        // Index 0 is the main file itself
        for (int i = 1; i < macros.length; i++) {
            // Every entry after index 0 is cast to IncludeRef, so the array must hold only include
            // references there.
            IncludeRef ref = (IncludeRef) macros[i];
            // File number 0 is the main file; references made inside include files are skipped.
            if (ref.getPosition().getFileNum() != 0) {
                continue;
            }
            String written = fileName(ref.getFileRefName());
            // The file index of the reference selects the resolved name of the included file.
            String actual = fileName(unit.getIncludeFileName(ref.getFileIndex()));
            // Written Util.i against found util.i is reported; util.i against other.i, or
            // identical names, are not.
            if (!written.equals(actual) && written.equalsIgnoreCase(actual)) {
                reportIssue(inputFile, ref.getLine(),
                        MessageFormat.format("Include file name {0} doesn''t match the file name {1}", written, actual));
            }
        }
    }

    // Only the last path segment is compared, so a case difference in directory names is not
    // reported.
    private static String fileName(String path) {
        String name = path.replace('\\', '/');
        // Backslashes are turned into slashes first, so src\inc\Util.i gives Util.i; a name
        // without any slash has lastIndexOf -1 and is returned whole.
        return name.substring(name.lastIndexOf('/') + 1);
    }

}
