/*
 * Flags ABL OF joins and suggests a WHERE clause instead. execute collects every OF node in the
 * parse tree. It reports the node when its statement is FOR or FIND, when the statement is an OPEN
 * whose first child is QUERY, or when a CAN-FIND lies between the node and its statement head.
 * Each message comes from describeIssue, which compares the schemas of the two joined tables to
 * list the fields that likely relate them.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Joiner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.IField;
import org.quavirex.core.schema.IIndex;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(priority = Priority.MAJOR, name = "OF keyword instead of WHERE", tags = { "rssw", "prolint", "performance",
    "clumsy", "bug" })
@SqaleConstantRemediation("1h")
public class OfLink extends AbstractCommercialRule {

  // Builds the issue message. The right buffer is the record name that is the OF node's first
  // child, and the left buffer is the nearest record-name sibling before the OF node. If either is
  // missing, only the plain message is returned.
  private String describeIssue(JPNode ofNode) {
    JPNode varNode = ofNode.getFirstChild();
    RecordNameNode recNameNodeLeft = findPreviousRecordName(ofNode);
    if ((varNode instanceof RecordNameNode) && (recNameNodeLeft != null)) {
      RecordNameNode recNameNodeRight = (RecordNameNode) varNode;
      TableBuffer tableBufferLeft = recNameNodeLeft.getTableBuffer();
      TableBuffer tableBufferRight = recNameNodeRight.getTableBuffer();
      // Candidate fields are the left table's unique-index fields that also exist in the right
      // table; only if none match is the reverse tried. Example: the left table has a unique index
      // on id and the right table has fields id and name, so the message lists id.
      Set<String> possibleRelationFields = getUniqueIndexFieldNames(tableBufferLeft.getTable());
      possibleRelationFields.retainAll(getFieldNames(tableBufferRight.getTable()));
      if (possibleRelationFields.isEmpty()) {
        possibleRelationFields = getUniqueIndexFieldNames(tableBufferRight.getTable());
        possibleRelationFields.retainAll(getFieldNames(tableBufferLeft.getTable()));
      }
      // Sorting the hash set gives a stable field order in the message; with no candidates, the
      // field part is empty.
      List<String> list = new ArrayList<>(possibleRelationFields);
      Collections.sort(list);

      StringBuilder sb = new StringBuilder();
      sb.append("Use WHERE clause instead of OF");
      sb.append(MessageFormat.format(" - Buffers {0} & {1} - Likely relation fields: {2}",
          tableBufferRight.getTable().getName(), tableBufferLeft.getTable().getName(), Joiner.on(",").join(list)));
      return sb.toString();
    }
    return "Use WHERE clause instead of OF";
  }

  /**
   * Find the previous record name node in the left siblings.
   */
  private static RecordNameNode findPreviousRecordName(JPNode ofNode) {
    JPNode sibling = ofNode.getPreviousSibling();
    while (sibling != null) {
      if (sibling.getNodeType() == ABLNodeType.RECORD_NAME) {
        return (RecordNameNode) sibling;
      }
      sibling = sibling.getPreviousSibling();
    }
    return null;
  }

  private static Set<String> getFieldNames(ITable table) {
    Set<String> names = new HashSet<>();
    for (IField field : table.getFieldSet()) {
      names.add(field.getName());
    }
    return names;
  }

  // Merges the fields of every unique index into one set, so a field in several unique indexes
  // appears once, and fields of non-unique indexes are ignored.
  private static Set<String> getUniqueIndexFieldNames(ITable table) {
    Set<String> fields = new HashSet<>();
    for (IIndex index : table.getIndexes()) {
      if (index.isUnique()) {
        for (IField field : index.getFields()) {
          fields.add(field.getName());
        }
      }
    }
    return fields;
  }

  @Override
  public String getNoSonarKeyword() {
    return "oflink";
  }

  @Override
  public void execute(InputFile inputFile, Object unitObject) {
    ParseUnit unit = (ParseUnit) unitObject;
    List<JPNode> matches = unit.getTopNode().query(ABLNodeType.OF);

    for (JPNode ofNode : matches) {
      JPNode statement = ofNode.getStatement();
      if (statement != null) {
        if ((statement.getNodeType() == ABLNodeType.FOR) || (statement.getNodeType() == ABLNodeType.FIND)) {
          reportIssue(inputFile, ofNode, describeIssue(ofNode), true);
        } else if (statement.getNodeType() == ABLNodeType.OPEN) {
          JPNode firstNode = statement.getFirstChild();
          if (firstNode != null) {
            if (firstNode.getNodeType() == ABLNodeType.QUERY) {
              reportIssue(inputFile, ofNode, describeIssue(ofNode), true);
            }
          }
        } else {
          // Look for can-find.
          JPNode parent = ofNode;
          // Climbs the ancestors of the OF node but stops at the statement head, so a CAN-FIND
          // outside the current statement does not count, and the break limits each OF node to one
          // report.
          while (parent != null && !parent.isStateHead()) {
            if (parent.getNodeType() == ABLNodeType.CANFIND) {
              reportIssue(inputFile, ofNode, describeIssue(ofNode), true);
              break;
            }
            parent = parent.getParent();
          }
        }
      }
    }
  }

}
