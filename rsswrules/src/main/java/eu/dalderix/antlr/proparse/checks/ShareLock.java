/*
 * Reports record reads that carry neither NO-LOCK nor EXCLUSIVE-LOCK. execute walks FIND, FOR,
 * OPEN and PRESELECT nodes and, when findMethods is on, FIND-style buffer method calls. For
 * statements it checks each record search, exempting temp-tables, work-tables and buffers already
 * covered by an enclosing DO or REPEAT PRESELECT block. Method calls are judged by the number and
 * content of their parameter nodes instead.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.MethodCallNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Report queries without NO-LOCK or EXCLUSIVE-LOCK (no *-LOCK information)  
 * 
 *
 */
@Rule(priority = Priority.MAJOR, name = "Shared lock record access", tags = { "rssw", "prolint", "performance" })
@SqaleConstantRemediation("30min")
public class ShareLock extends AbstractCommercialRule {
    // This is a configurable rule property. When it is false, METHOD_REF nodes skip the parameter
    // check and go on through the statement checks below.
    @RuleProperty(description = "Report issues on FIND-* buffer handle methods", defaultValue = "false")
    public boolean findMethods = false;

    @Override
    public String getNoSonarKeyword() {
        return "sharelock";
    }

    @Override
    public void execute(InputFile lInputFile, Object lUnit) {
        ParseUnit lParseUnit = (ParseUnit) lUnit;

        for (JPNode lFind : lParseUnit.getTopNode().query(ABLNodeType.FIND, ABLNodeType.FOR, ABLNodeType.OPEN, ABLNodeType.PRESELECT, ABLNodeType.METHOD_REF)) {
            if (findMethods && lFind.getNodeType() == ABLNodeType.METHOD_REF) {
                MethodCallNode lNode = (MethodCallNode) lFind;
                JPNode lLockCondition = lNode.findDirectChild(ABLNodeType.METHOD_PARAM_LIST);

                if ("find-by-rowid".equalsIgnoreCase(lNode.getMethodName()) 
                        || "find-first".equalsIgnoreCase(lNode.getMethodName()) 
                        || "find-last".equalsIgnoreCase(lNode.getMethodName()) 
                        || "find-unique".equalsIgnoreCase(lNode.getMethodName())) {
                    
                    // A parameter list of four or fewer child nodes is treated as having no lock
                    // argument. Otherwise only the fourth child is searched.
                    if (lLockCondition.getNumberOfChildren() <= 4) {
                        // The issue is placed on the node just before the parameter list.
                        reportIssue(lInputFile, lLockCondition.getPreviousSibling(), "No *-LOCK information", true);
                    } else {
                        JPNode lLockNode = lLockCondition.getFirstChild().getNextSibling().getNextSibling().getNextSibling();
                        
                        if (lLockNode.query(ABLNodeType.NOLOCK, ABLNodeType.EXCLUSIVELOCK).isEmpty()) {
                            // Lock condition found neither NO-LOCK nor EXCLUSIVE-LOCK
                            reportIssue(lInputFile, lLockCondition.getPreviousSibling(), "No *-LOCK information", true);
                        }
                    }
                } else if ("find-current".equalsIgnoreCase(lNode.getMethodName())) {
                    // FIND-CURRENT uses the same scheme with a threshold of two children and looks
                    // only at the second child.
                    if (lLockCondition.getNumberOfChildren() <= 2) {
                        reportIssue(lInputFile, lLockCondition.getPreviousSibling(), "No *-LOCK information", true);
                    } else {
                        JPNode lLockNode = lLockCondition.getFirstChild().getNextSibling();
                        
                        if (lLockNode.query(ABLNodeType.NOLOCK, ABLNodeType.EXCLUSIVELOCK).isEmpty()) {
                            // Lock condition found neither NO-LOCK nor EXCLUSIVE-LOCK
                            reportIssue(lInputFile, lLockCondition.getPreviousSibling(), "No *-LOCK information", true);
                        }
                    }
                    
                }

                // Any other method name is ignored, and every METHOD_REF stops here when
                // findMethods is on.
                continue;
            }

            // Ignore FOR phrase of DO and REPEAT blocks
            JPNode lParent = lFind.getParent();
            // A FOR node directly under DO or REPEAT is that block's FOR phrase, not a record
            // read, so it is skipped.
            if (lFind.getNodeType() == ABLNodeType.FOR && (lParent.getNodeType() == ABLNodeType.DO || lParent.getNodeType() == ABLNodeType.REPEAT)) {
                continue;
            }

            // Ignore COPY-LOB statement 
            if (lFind.getStatement().getNodeType() == ABLNodeType.COPYLOB) {
                continue;
            }

            // Each record search is judged on its own, so one statement with several buffers can
            // raise several issues.
            for (JPNode lNode : lFind.getDirectChildren(ABLNodeType.RECORD_SEARCH)) {
                boolean lHaveLockCond = false;
                boolean lUseExclusive = false;

                RecordNameNode lTableRef = (RecordNameNode) lNode.findDirectChild(ABLNodeType.RECORD_NAME);

                int lStoreType = lTableRef.getStoreType();
                // Setting lUseExclusive exempts this record from the final report.
                if (lStoreType == ITable.TEMP_TABLE || lStoreType == ITable.WORK_TABLE) {
                    // Records of temp-tables and work-tables are not checked
                    lUseExclusive = true;
                }

                // The lock keyword may appear anywhere inside the record search subtree.
                if (!lNode.query(ABLNodeType.NOLOCK, ABLNodeType.EXCLUSIVELOCK).isEmpty()) {
                    lHaveLockCond = true;
                }

                // The buffer name is preferred because the PRESELECT comparison below matches
                // against buffer names. Without a resolved buffer, the node text is used instead.
                String lTableName = lTableRef.getTableBuffer() == null ? lTableRef.getText() : lTableRef.getTableBuffer().getName();
                boolean lHavePreselect = false;

                if (lFind.getNodeType() != ABLNodeType.PRESELECT) {
                    // check if an enclosing DO or REPEAT PRESELECT block uses the same buffer
                    JPNode lCurrent = lFind.getParent();
                    // Climbs the ancestors until it reaches the enclosing function, procedure,
                    // method or program root. Example: in DO PRESELECT EACH customer NO-LOCK: FIND
                    // NEXT customer. END. the FIND has no lock of its own, but the DO block's
                    // PRESELECT names the same buffer, so no issue is raised.
                    outer: while (true) {
                        if (lCurrent.getNodeType() == ABLNodeType.FUNCTION
                                || lCurrent.getNodeType() == ABLNodeType.PROCEDURE
                                || lCurrent.getNodeType() == ABLNodeType.METHOD
                                || lCurrent.getNodeType() == ABLNodeType.PROGRAM_ROOT) {
                            break;
                        }

                        // Only DO or REPEAT blocks whose first child is PRESELECT count. Names are
                        // compared case-insensitively against the buffers in that block's own
                        // statement.
                        if ((lCurrent.getNodeType() == ABLNodeType.DO || lCurrent.getNodeType() == ABLNodeType.REPEAT) && lCurrent.getFirstChild().getNodeType() == ABLNodeType.PRESELECT) {
                            for (JPNode lRecordRef : lCurrent.queryCurrentStatement(ABLNodeType.RECORD_NAME)) {
                                RecordNameNode lRef = (RecordNameNode) lRecordRef;
                                if (lRef.getTableBuffer() != null && lTableName.equalsIgnoreCase(lRef.getTableBuffer().getName())) {
                                    lHavePreselect = true;
                                    break outer;
                                }
                            }
                        }

                        lCurrent = lCurrent.getParent();
                    }
                }

                if (!lHaveLockCond && !lUseExclusive && !lHavePreselect) {
                    reportIssue(lInputFile, lTableRef.firstNaturalChild(), "No *-LOCK information", true);
                }
            }
        }
    }
}
