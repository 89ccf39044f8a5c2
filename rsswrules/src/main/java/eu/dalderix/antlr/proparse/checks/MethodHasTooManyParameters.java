/*
 * Reports routines that declare more parameters than the configurable limit max. Every routine of
 * the root scope is visited, and the routine kind decides the test. The main block is reported
 * against the whole file, and procedures, functions and methods on their defining node. Procedures
 * with EXTERNAL or IN, functions with FORWARDS, IN or MAP, and methods with OVERRIDE are skipped.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Routine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(
    name = "Methods should not have too many parameters",
    priority = Priority.MAJOR,
    tags = {"rssw", "clumsy"}
)
@SqaleConstantRemediation("20min")
public class MethodHasTooManyParameters extends AbstractCommercialRule {

  private static final Logger log = LoggerFactory.getLogger(MethodHasTooManyParameters.class);

  // A routine with exactly max parameters passes; one parameter more is reported.
  @RuleProperty(
      description = "Maximum authorized number of parameters",
      defaultValue = "8"
  )
  public int max = 8;

  @Override
  public void initialize() {
    // Any value of 1 or less ends up as 1, and the warning is logged even when it was already 1.
    // For example, max = 0 becomes 1, so routines with two or more parameters are then reported.
    if (this.max <= 1) {
      log.warn("MethodHasTooManyParameters rule, reset 'max' attribute to 1 (from '{}')", this.max);
      this.max = 1;
    }
  }

  @Override
  public String getNoSonarKeyword() {
    return "num_parameters";
  }

  @Override
  public void execute(InputFile file, Object obj) {
    ParseUnit pu = (ParseUnit) obj;
    for (Routine root : pu.getRootScope().getRoutines()) {
      if (root.getNodeType() == ABLNodeType.PROGRAM_ROOT) {
        
        // size() > max is tested first, so parameter 0 is only read when the list is non-empty.
        // The main block's issue carries no node, and suppression is read from the statement that
        // defines the first parameter. With max = 8 and nine parameters the message is "Main block
        // has 9 parameters, which exceeds the authorized limit of 8".
        if (root.getParameters().size() > this.max 
            && root.getParameters().get(0).getSymbol() != null 
            && !root.getParameters().get(0).getSymbol().getDefineNode().getStatement().hasProparseDirective(getNoSonarKeyword())) {
          reportIssue(file, String.format("Main block has %d parameters, which exceeds the authorized limit of %d", root.getParameters().size(), this.max));
        }

      } 
      else if (root.getNodeType() == ABLNodeType.PROCEDURE) {
        
        if (root.getDefineNode().findDirectChild(ABLNodeType.EXTERNAL) == null 
                && root.getDefineNode().findDirectChild(ABLNodeType.IN) == null 
                && root.getParameters().size() > this.max) {
          reportIssue(file, root.getDefineNode(),
              String.format("Procedure has %d parameters, which exceeds the authorized limit of %d", root.getParameters().size(), this.max));
        }
        
      } 
      else if (root.getNodeType() == ABLNodeType.FUNCTION) {
        
        if (root.getDefineNode().findDirectChild(ABLNodeType.FORWARDS) == null 
                && root.getDefineNode().findDirectChild(ABLNodeType.IN) == null 
                && root.getDefineNode().findDirectChild(ABLNodeType.MAP) == null
                && root.getParameters().size() > this.max) {
          reportIssue(file, root.getDefineNode(),
              String.format("Function has %d parameters, which exceeds the authorized limit of %d", root.getParameters().size(), this.max));
        }
        
      } 
      else if (root.getNodeType() == ABLNodeType.METHOD) {
        
        if (root.getDefineNode().findDirectChild(ABLNodeType.OVERRIDE) == null 
                && root.getParameters().size() > this.max) {
          reportIssue(file, root.getDefineNode(),
              String.format("Method has %d parameters, which exceeds the authorized limit of %d", root.getParameters().size(), this.max));
        }
        
      }
    }
  }
}
