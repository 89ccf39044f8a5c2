/*
 * Reports record references on database tables that have a WHERE sibling but no USE-INDEX sibling.
 * One issue is raised for each search index of the record node whose flag is true, naming the
 * table and the index. Record references with any other store type are not reported.
 */
package eu.dalderix.antlr.proparse.checks;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.Pair;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;

@Rule(priority=Priority.MAJOR, name="Whole index", tags={"rssw", "xref"})
public class WholeIndexAnalyzer extends AbstractCommercialRule {

   @Override
   public String getNoSonarKeyword() {
      return "wholeindex";
   }

   @Override
   public void execute(InputFile inputFile, Object ctx) {
      ParseUnit unit = (ParseUnit) ctx;

      for (JPNode recordNode : unit.getTopNode().query(ABLNodeType.RECORD_NAME)) {
         RecordNameNode recordName = (RecordNameNode) recordNode;
         // Each pair holds an index name and a flag; only entries whose flag is true lead to an
         // issue, so a record with two flagged indexes gets two issues.
         for (Pair<String, Boolean> index : recordName.getSearchIndexes()) {
            if (recordName.getStoreType() == ITable.DB_TABLE && index.getO2()) {
               // Both siblings are looked up on the record node itself, so a WHERE clause
               // elsewhere in the statement does not count.
               if (recordName.getSibling(ABLNodeType.WHERE) != null && recordName.getSibling(ABLNodeType.USEINDEX) == null) {
                  reportIssue(inputFile, recordNode, "WHOLE-INDEX search on table " +recordName.getTableBuffer().getTargetFullName() + " - Index used: " + index.getO1(), true);
               }
            }
         }
      }
   }
}
