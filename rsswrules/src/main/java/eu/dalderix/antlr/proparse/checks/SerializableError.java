/*
 * Reports a class that reaches Progress.Lang.AppError through its parent chain but whose root
 * scope is not marked serializable. execute reads the unit's own type info, and inheritsAppError
 * climbs the parents by name through the session. The serializable flag is checked only after that
 * climb succeeds.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Strings;

import eu.dalderix.pct.elements.ITypeInfo;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.proparse.support.IProparseEnvironment;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.CRITICAL, name = "Errors should be serializable", tags = { "rssw", "bug" })
@SqaleConstantRemediation("15min")
public class SerializableError extends AbstractCommercialRule {
    // Returns false for a null root type, such as a unit that is not a class. It also returns
    // false when the chain ends in an empty parent name or in a parent the session can't resolve.
    private boolean inheritsAppError(IProparseEnvironment lSession, ITypeInfo lRootType) {
        ITypeInfo lCurrentType = lRootType;
        
        while(lCurrentType != null) {
            if("Progress.Lang.AppError".equalsIgnoreCase(lCurrentType.getTypeName())) {
                return true;
            }
            
            // Matching the parent name here means the result does not depend on the session
            // resolving AppError itself.
            if("Progress.Lang.AppError".equalsIgnoreCase(lCurrentType.getParentTypeName())) {
                return true;
            }
            
            if(Strings.isNullOrEmpty(lCurrentType.getParentTypeName())) {
                return false;
            }
            
            lCurrentType = lSession.getTypeInfo(lCurrentType.getParentTypeName());
            if(lCurrentType == null) {
                return false;
            }
        }
        
        return false;
    }
    
    @Override
    public String getNoSonarKeyword() {
        return "serializableerror";
    }
    
    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit)lUnit;
        ITypeInfo lRootType = lParseUnit.getTypeInfo();
        
        if(!inheritsAppError(lParseUnit.getSession(), lRootType)) {
            return;
        }
        
        if(!lParseUnit.getRootScope().isSerializableClass()) {
            List<JPNode> lClassList = lParseUnit.getTopNode().query(ABLNodeType.CLASS);
            if(!lClassList.isEmpty()) {
                reportIssue(lInputFile, lClassList.get(0), "Class inherits Progress.Lang.AppError but is not serializable");
            } else {
                reportIssue(lInputFile, 1, "Class inherits Progress.Lang.AppError but is not serializable");
            }
        }
    }
}
