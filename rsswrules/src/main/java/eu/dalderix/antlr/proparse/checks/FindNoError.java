/*
 * Reports each FIND statement that has no NO-ERROR node anywhere in its tree. FIND CURRENT is
 * exempt, and so is a FIND on the _db table when its record search has no WHERE clause.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Report all FIND statements without NO-ERROR.
 */
@Rule(name = "Find without NO-ERROR", priority = Priority.MAJOR, tags = {"rssw", "prolint", "bug"})
@SqaleConstantRemediation("15min")
public class FindNoError extends AbstractCommercialRule {

    @Override
    public String getNoSonarKeyword() {
        return "findnoerror";
    }

    @Override
    public void execute(InputFile inputFile, Object treeParserData) {
        ParseUnit parseUnit = (ParseUnit) treeParserData;

        for (JPNode findNode : parseUnit.getTopNode().queryStateHead(ABLNodeType.FIND)) {
            JPNode recordSearchNode = findNode.findDirectChild(ABLNodeType.RECORD_SEARCH);
            JPNode recordNameNode = recordSearchNode.findDirectChild(ABLNodeType.RECORD_NAME);
            RecordNameNode recordNameNodeClass = (RecordNameNode) recordNameNode;

            // When the buffer or its table is not resolved, the _db exemption is not applied and
            // the statement goes through the normal checks.
            if (recordNameNodeClass.getTableBuffer() != null) {
                if ((recordNameNodeClass.getTableBuffer().getTable() != null)
                        && "_db".equalsIgnoreCase(recordNameNodeClass.getTableBuffer().getTable().getName())) {
                    // _db lookups without WHERE clause are skipped
                    if (recordSearchNode.query(ABLNodeType.WHERE).isEmpty()) {
                        continue;
                    }
                }
            }

            // Exceptions to this rule:
            // - If there is a CURRENT expression
            // - If there is a NO-ERROR expression
            if ((recordSearchNode.getFirstChild().getNodeType() == ABLNodeType.CURRENT)
                    || !findNode.query(ABLNodeType.NOERROR).isEmpty()) {
                continue;
            }

            reportIssue(inputFile, findNode, "FIND without NO-ERROR", true);
        }
    }

}
