/*
 * Reports each variable that is written at least once but never read or referenced. The unit's
 * root scope is checked first, then each nested scope unless its root block has a direct IN, SUPER
 * or EXTERNAL child. initialize compiles the optional name pattern once and checkAssignedNotRead
 * uses it during execute, so initialize must run first for the exclusion to apply; an invalid
 * pattern is only logged and excludes nothing. Variables are also exempt when defined in a CATCH
 * or SHARED statement, when they are OUTPUT or INPUT-OUTPUT parameters or graphical components,
 * or, if enabled, when they are filled from an output parameter. In class root scopes,
 * UnusedVariable.isCheckedVariable decides which variables are checked.
 */
package eu.dalderix.antlr.proparse.checks;

import java.text.MessageFormat;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.TreeParserRootSymbolScope;
import org.quavirex.treeparser.TreeParserSymbolScope;
import org.quavirex.treeparser.symbols.Modifier;
import org.quavirex.treeparser.symbols.Variable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name="Variable is assigned but never read", priority=Priority.MAJOR, tags={"rssw", "prolint", "unused"})
@SqaleConstantRemediation("1h")
public class VariableAssignedButNotRead extends AbstractCommercialRule {
   private static final Logger logger = LoggerFactory.getLogger(VariableAssignedButNotRead.class);
   
   @RuleProperty(description="Skip variables that are only used as OUTPUT parameter fillers", defaultValue="true")
   public boolean skipOutputOnlyVars = true;
   
   @RuleProperty(description="Skip variables matching this regular expression (leave empty to report all variables)", defaultValue="")
   public String varNameRegExp = "";

   // Null means no name exclusion; only initialize assigns it, and only after a successful
   // compile.
   private Pattern varNamePattern = null;

   @Override
   public void initialize() {
      super.initialize();
      
      // A null, empty or whitespace-only expression skips compilation and leaves varNamePattern
      // null.
      if (varNameRegExp != null && !varNameRegExp.trim().isEmpty()) {
         try {
            // DOTALL lets '.' match line terminators; later the pattern must match the whole
            // variable name because matches() is used, not find().
            varNamePattern = Pattern.compile(varNameRegExp, Pattern.DOTALL);
         } catch (PatternSyntaxException e) {
            // The error is only logged, so the rule still runs and reports variables without any
            // name exclusion.
            logger.error("Invalid regular expression in VariableAssignedButNotRead rule", e);
         }
      }
   }

   private void checkAssignedNotRead(InputFile inputFile, TreeParserSymbolScope scope) {
      // Only a class root scope delegates eligibility to UnusedVariable.isCheckedVariable;
      // procedure root scopes and nested scopes check every variable.
      boolean isClass = scope instanceof TreeParserRootSymbolScope && ((TreeParserRootSymbolScope) scope).isClass();

      for (Variable var : scope.getVariables()) {
         // Every condition must hold to report. For example, a variable with 2 writes, 0 reads and
         // 0 references, defined outside a CATCH in a non-SHARED statement, not a parameter or
         // widget, whose name fails the pattern, is reported; a single read or reference is enough
         // to exclude it.
         if (var.getNumWrites() > 0 && var.getNumReads() == 0 && 
               var.getNumReferenced() == 0 && var.getDefineNode().getStatement().getNodeType() != ABLNodeType.CATCH &&
               var.getDefineNode().getStatement().queryCurrentStatement(ABLNodeType.SHARED).isEmpty() &&
               (!isClass || UnusedVariable.isCheckedVariable(var)) &&
               !(skipOutputOnlyVars && var.isAssignedFromOutputParam()) &&
               !(var.containsModifier(Modifier.OUTPUT) || var.containsModifier(Modifier.INPUT_OUTPUT)) &&
               !var.isGraphicalComponent() &&
               !(varNamePattern != null && varNamePattern.matcher(var.getName()).matches())) {
            
            reportIssue(inputFile, var.getDefineNode(), MessageFormat.format("Variable {0} is assigned but never read", var.getName()), true);
         }
      }
   }

   @Override
   public String getNoSonarKeyword() {
      return "varusage";
   }

   @Override
   public void execute(InputFile inputFile, Object ctx) {
      ParseUnit unit = (ParseUnit) ctx;

      // check root scope
      checkAssignedNotRead(inputFile, unit.getRootScope());

      // check child scopes, skipping those declared with IN, SUPER or EXTERNAL
      for (TreeParserSymbolScope scope : unit.getRootScope().getChildScopesDeep()) {
         boolean skipRule = false;
         // A scope is skipped as soon as any direct child of its root block node is IN, SUPER or
         // EXTERNAL; the remaining children do not change the result.
         for (JPNode bodyChild : scope.getRootBlock().getNode().getDirectChildren()) {
            if (bodyChild.getNodeType() == ABLNodeType.IN || bodyChild.getNodeType() == ABLNodeType.SUPER ||
                  bodyChild.getNodeType() == ABLNodeType.EXTERNAL) {
               skipRule = true;
            }
         }
         if (!skipRule) {
            checkAssignedNotRead(inputFile, scope);
         }
      }
   }
}
