/*
 * Finds named include arguments that are undefined, walking the include graph depth first from the
 * parse unit's macro graph root. Each IncludeRef event of an include is checked argument by
 * argument, then its own events are searched in turn. The issue goes on the source of the
 * including file when that file can be found; otherwise it goes on the analyzed file, with the
 * include name and line in the message. The walk is skipped when running under SonarLint.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.macrolevel.IncludeRef;
import org.quavirex.macrolevel.MacroDef;
import org.quavirex.macrolevel.MacroDefinitionType;
import org.quavirex.macrolevel.MacroEvent;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.SonarProduct;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    priority = Priority.CRITICAL,
    name = "Undefined named include parameter",
    tags = { "rssw", "clumsy" })
@SqaleConstantRemediation("30min")
public class UndefinedNamedInclude extends AbstractCommercialRule {

    /**
     * Recursively check all include files with named parameters
     * 
     * @param file Sonar input file
     * @param unit Parse unit
     * @param top Top include file
     */
    private void checkNamedIncludes(InputFile file, ParseUnit unit, IncludeRef top) {
        for (MacroEvent event : top.macroEventList) {
            if (event instanceof IncludeRef) {
                IncludeRef ref = (IncludeRef) event;
                // Arguments are numbered from 1 to numArgs inclusive; only NAMEDARG definitions
                // that report isUndefined lead to an issue.
                for (int i = 1; i <= ref.numArgs(); i++) {
                    MacroDef def = ref.getArgNumber(i);
                    if (def.getType() == MacroDefinitionType.NAMEDARG) {
                        if (def.isUndefined()) {
                            // The including file is looked up by relative path, first with the
                            // unit's include file name for top's file index, then with top's file
                            // reference name; either lookup may yield null.
                            InputFile newFile = getContext().fileSystem().inputFile(getContext()
                                    .fileSystem().predicates().hasRelativePath(
                                            unit.getIncludeFileName(top.getFileIndex())));
                            if (newFile == null) {
                                newFile = getContext().fileSystem().inputFile(
                                        getContext().fileSystem().predicates().hasRelativePath(
                                                top.getFileRefName()));
                            }
                            if (newFile != null) {
                                reportIssue(newFile, ref.getLine(),
                                        "Named parameter " + def.getName() + " is undefined");
                            } else {
                                reportIssue(file, "Named parameter " + def.getName()
                                        + " is undefined - From " + top.getFileRefName() + " at line "
                                        + ref.getLine());
                            }
                        }
                    }
                }
                // Recursion runs for every nested IncludeRef after its arguments are checked, so
                // include nesting depth sets the call depth.
                checkNamedIncludes(file, unit, ref);
            }
        }
    }

    @Override
    public void execute(InputFile file, Object tree) {
        ParseUnit unit = (ParseUnit) tree;
        if (getContext().runtime().getProduct() != SonarProduct.SONARLINT) {
            checkNamedIncludes(file, unit, unit.getMacroGraph());
        }
    }

}
