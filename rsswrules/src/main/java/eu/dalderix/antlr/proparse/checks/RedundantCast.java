/*
 * Flags CAST expressions whose operand's static class type already is, implements or inherits the
 * target type, so the cast changes nothing. execute resolves both types through the parse unit's
 * session, and the recursive isDerivedFrom walks interfaces and the parent class chain to decide
 * the relationship. Casts are left alone when the operand is not a class-typed expression, when
 * the fourth direct child is not a TYPE_NAME, or when either type can't be resolved.
 */
package eu.dalderix.antlr.proparse.checks;

import eu.dalderix.pct.elements.DataType;
import eu.dalderix.pct.elements.ITypeInfo;
import eu.dalderix.pct.elements.PrimitiveDataType;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.TypeNameNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MINOR, name = "Redundant CAST shouldn't be used", tags = { "rssw", "clumsy", "redundant" })
@SqaleConstantRemediation("5min")
public class RedundantCast extends AbstractCommercialRule {
    private boolean isDerivedFrom(ParseUnit lUnit, ITypeInfo lClassType, ITypeInfo lParentType) {
        if(lParentType.getTypeName().equalsIgnoreCase(lClassType.getTypeName())) {
            return true;
        }
        
        for(String lInterface : lClassType.getInterfaces()) {
            if(lInterface.equalsIgnoreCase(lParentType.getTypeName())) {
                return true;
            }
        
            ITypeInfo lInterfaceType = lUnit.getSession().getTypeInfo(lInterface);
            if((lInterfaceType != null) && isDerivedFrom(lUnit, lInterfaceType, lParentType)) {
                return true;
            }
        }
        
        ITypeInfo lParentClass = lUnit.getSession().getTypeInfo(lClassType.getParentTypeName());
        if((lParentClass != null) && isDerivedFrom(lUnit, lParentClass, lParentType)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit)lUnit;
        
        for(JPNode lCast : lParseUnit.getTopNode().query(ABLNodeType.CAST)) {
            JPNode lExpr;
            DataType lDataType;
            if(
                (lExpr = lCast.getDirectChildren().get(1)).isIExpression() &&
                (lDataType = lExpr.asIExpression().getDataType()).getPrimitive() == PrimitiveDataType.CLASS) {
                
                ITypeInfo lExprType = lParseUnit.getSession().getTypeInfo(lDataType.getClassName());
                JPNode lTypeName = lCast.getDirectChildren().get(3);
                if(lTypeName.getNodeType() == ABLNodeType.TYPE_NAME) {
                    ITypeInfo lCastType = lParseUnit.getSession().getTypeInfo(((TypeNameNode)lTypeName).getQualName());
                    if((lExprType != null) && (lCastType != null) && isDerivedFrom(lParseUnit, lExprType, lCastType)) {
                        reportIssue(lInputFile, lCast, "Remove this unnecessary cast to " + lCastType.getTypeName(), true);
                    }            
                }
            }
        }
    }
}
