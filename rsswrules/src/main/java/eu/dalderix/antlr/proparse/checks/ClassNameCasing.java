/*
 * Reports casing and location mismatches for object types. Class-typed variable declarations are
 * flagged when their type name differs in case from the compiled type. In a class or interface
 * unit, the unit's type name is also compared with the rcode type name, the source file name and
 * the directory path. execute first walks the root scope and, recursively, every child scope, then
 * reports the type-name checks on the first CLASS or INTERFACE node's type-name clause.
 */
package eu.dalderix.antlr.proparse.checks;

import static org.quavirex.core.ABLNodeType.CLASS;
import static org.quavirex.core.ABLNodeType.INTERFACE;
import static org.quavirex.core.ABLNodeType.TYPE_NAME;
import static org.quavirex.core.ABLNodeType.VAR;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import eu.dalderix.pct.elements.ITypeInfo;
import eu.dalderix.pct.elements.PrimitiveDataType;

import java.util.List;

import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.TreeParserSymbolScope;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.CRITICAL, name = "Class name casing", tags = { "rssw", "portability",
        "bug" })
@SqaleConstantRemediation("2min")
@ExcludeFromProfile
public class ClassNameCasing extends AbstractCommercialRule {

    // Type lookup is case-insensitive through the lowercased name, so a hit whose name differs
    // only by case is reported, and unknown types are skipped. Example: a variable typed
    // progress.lang.Object that resolves to Progress.Lang.Object is flagged.
    private void checkVariableClassCase(final InputFile inputFile, final ParseUnit unit,
            final TreeParserSymbolScope scope) {
        for (Variable variable : scope.getVariables()) {
            if (variable.getDataType() != null && variable.getDataType().getPrimitive() == PrimitiveDataType.CLASS) {
                JPNode varStmt = variable.getDefineNode().getStatement();
                String className = variable.getDataType().getClassName();
                if (className != null) {
                    ITypeInfo typeInfo = unit.getSession().getTypeInfoCI(className.toLowerCase());
                    if (typeInfo != null) {
                        if (!className.equals(typeInfo.getTypeName())) {
                            // For a VAR statement the issue goes on the variable's define node and
                            // the flag is true; for any other statement it goes on the statement
                            // node with the flag false.
                            reportIssue(inputFile, varStmt.getNodeType() == VAR ? variable.getDefineNode() : varStmt,
                                    "Case of variable declaration doesn\'t match case of compiled class "
                                            + typeInfo.getTypeName(),
                                    (varStmt.getNodeType() == VAR));

                        }
                    }
                }
            }
        }

        // Check child scopes
        for (TreeParserSymbolScope childScope : scope.getChildScopes()) {
            checkVariableClassCase(inputFile, unit, childScope);
        }
    }

    @Override
    public void execute(InputFile inputFile, Object root) {
        ParseUnit unit = (ParseUnit) root;

        // Check class variable declaration case
        checkVariableClassCase(inputFile, unit, unit.getRootScope());

        // Check class and interface type name
        if (unit.getRootScope().isClass() || unit.getRootScope().isInterface()) {
            // Type info from compiled rcode; when it is absent the rcode comparison is skipped,
            // but the file and directory checks still run.
            ITypeInfo rcodeTypeInfo = unit.getTypeInfo();
            String className = unit.getRootScope().getClassName();

            List<JPNode> classOrInterfaces = unit.getTopNode().query(CLASS, INTERFACE);
            if (classOrInterfaces.isEmpty()) {
                return;
            }

            JPNode typeClause = null;
            List<JPNode> typeNameClauses = classOrInterfaces.get(0).queryCurrentStatement(TYPE_NAME);
            if (!typeNameClauses.isEmpty()) {
                typeClause = classOrInterfaces.get(0).queryCurrentStatement(TYPE_NAME).get(0);
            }
            if (rcodeTypeInfo != null) {
                // Exact comparison, so names that differ only in case still count as a mismatch.
                boolean classMismatch = !rcodeTypeInfo.getTypeName().equals(className);
                if (classMismatch) {
                    reportIssue(inputFile, typeClause,
                            java.text.MessageFormat.format("Class name {0} doesn''t match rcode name {1}", className,
                                    rcodeTypeInfo.getTypeName()),
                            true);
                }
            }

            if (className != null) {
                // Example: Acme.Util.Parser gives short name Parser and package Acme.Util; a name
                // without a dot keeps itself as the short name and gets an empty package.
                String shortName = className;
                if (className.lastIndexOf('.') != -1) {
                    shortName = className.substring(className.lastIndexOf('.') + 1);
                }

                String packageName = "";
                if (className.lastIndexOf('.') != -1) {
                    packageName = className.substring(0, className.lastIndexOf('.'));
                }

                // Backslashes are turned into slashes so the path split below works the same for
                // either separator.
                String fileName = inputFile.toString().replace('\\', '/');
                if (!shortName.equals(Files.getNameWithoutExtension(fileName))) {
                    reportIssue(inputFile, typeClause,
                            java.text.MessageFormat.format("Class name {0} doesn''t match file name {1}", shortName,
                                    inputFile.filename()),
                            true);
                }

                String path = "";
                if (fileName.lastIndexOf('/') != -1) {
                    path = fileName.substring(0, fileName.lastIndexOf('/'));
                }

                boolean packageMismatch = false;
                // Package parts are matched from last to first against directory names taken from
                // the end of the path. Example: package Acme.Util with path src/Acme/Util matches
                // Util, then Acme. With path Util only the last part is compared before the loop
                // stops, so the remaining leading parts are never checked. An empty package runs
                // no iterations.
                for (String part : ImmutableList.copyOf(Splitter.on('.').omitEmptyStrings().split(packageName))
                        .reverse()) {
                    if (!part.equals(path.substring(path.lastIndexOf('/') + 1))) {
                        packageMismatch = true;
                    }
                    if (path.lastIndexOf('/') == -1) {
                        break;
                    }
                    path = path.substring(0, path.lastIndexOf('/'));
                }

                if (packageMismatch) {
                    reportIssue(inputFile, typeClause, java.text.MessageFormat
                            .format("Package name {0} doesn''t match directory name ", packageName), true);
                }

            }
        }
    }

}
