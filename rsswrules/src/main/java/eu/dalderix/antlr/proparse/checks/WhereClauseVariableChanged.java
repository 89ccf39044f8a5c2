/*
 * For each WHERE clause of a FOR statement, finds field references with the variable store type.
 * It then searches the code block of the statement containing each reference for every LEFT_PART
 * child that carries the same symbol. Each such assignment raises an issue at the assignment
 * target, with a secondary location pointing to where the variable is read in the WHERE clause.
 * Issues are built with createIssue and saved explicitly, so a null issue means nothing is
 * reported.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority=Priority.MAJOR, name="Variable used in WHERE clause is modified in same block", 
      tags={"rssw"})
@SqaleConstantRemediation("5min")
public class WhereClauseVariableChanged extends AbstractCommercialRule {

   @Override
   public String getNoSonarKeyword() {
      return "wherevarchanged";
   }

   @Override
   public void execute(InputFile inputFile, Object ctx) {
      ParseUnit unit = (ParseUnit) ctx;

      for (JPNode where : unit.getTopNode().query(ABLNodeType.WHERE)) {
         if (where.getStatement().getNodeType() == ABLNodeType.FOR) { // only WHERE clauses of FOR statements
            for (JPNode fieldOrVarRef : where.query(ABLNodeType.FIELD_REF)) {
               FieldRefNode fieldRef = (FieldRefNode) fieldOrVarRef;   
               // 1105: variable store type
               if (fieldRef.getStoreType() == 1105) {
                  // The CODE_BLOCK is looked up as a direct child of the statement; a FOR
                  // statement without one yields no issues.
                  JPNode codeBlock = fieldOrVarRef.getStatement().findDirectChild(ABLNodeType.CODE_BLOCK);
                  if (codeBlock != null) {
                     // Symbols are compared by identity, so only the same variable matches, and
                     // the LEFT_PART parent test limits matches to assignment targets; in FOR EACH
                     // t WHERE t.f = v: v = v + 1. END. only the left-hand v is reported.
                     for (JPNode assignedVar : codeBlock.query2(candidate -> candidate.getSymbol() == fieldOrVarRef.getSymbol() &&
                           candidate.getParent().getNodeType() == ABLNodeType.LEFT_PART)) {
                        NewIssue issue = createIssue(inputFile, assignedVar.firstNaturalChild(), assignedVar.getSymbol().getName() + " variable is updated while being part of WHERE clause", true);
                        if (issue != null) {
                           // The secondary location is added only when the reference's input file
                           // resolves; the issue is saved either way.
                           InputFile currentInputFile = getInputFile(inputFile, fieldOrVarRef.firstNaturalChild());
                           if (currentInputFile != null) {
                              NewIssueLocation location = issue.newLocation().on(currentInputFile);
                              // newRange takes zero-based line offsets; the start column is
                              // reduced by one while the end column is passed unchanged.
                              location.at(currentInputFile.newRange(fieldOrVarRef.firstNaturalChild().getLine(), 
                                    fieldOrVarRef.firstNaturalChild().getColumn() - 1,
                                    fieldOrVarRef.firstNaturalChild().getEndLine(),
                                    fieldOrVarRef.firstNaturalChild().getEndColumn()));
                              location.message("Variable " + assignedVar.getSymbol().getName() + " is read here");
                              issue.addLocation(location);
                           }                        
                           issue.save();
                        }
                     }                     
                  }
               }
            }                  
         }
      }
   }
}
