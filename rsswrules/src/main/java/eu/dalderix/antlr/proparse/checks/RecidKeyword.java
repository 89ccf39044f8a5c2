/*
 * Reports RECID usage unless its parenthesised argument is a record that isTempTable accepts.
 * execute inspects the first child of every RECID node to decide.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.RecordNameNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.BufferScope;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name = "Keyword 'RECID'", priority = Priority.BLOCKER, tags = { "rssw", "deprecation" })
@SqaleConstantRemediation("1d")
public class RecidKeyword extends AbstractCommercialRule {

  @Override
  public String getNoSonarKeyword() {
    return "recidkeyword";
  }

  @Override
  public void execute(InputFile inputFile, Object unitObject) {
    ParseUnit unit = (ParseUnit) unitObject;
    JPNode node;
    List<JPNode> matches = unit.getTopNode().query(ABLNodeType.RECID);
    for (JPNode match : matches) {
      // An issue is raised when RECID has no child, or when its first child is a left parenthesis
      // and the following sibling is not accepted by isTempTable. The assignment inside the
      // condition moves node to that sibling. A first child of any other type is never reported.
      node = match.getFirstChild();
      if ((node == null) || ((node.getNodeType() == ABLNodeType.LEFTPAREN)
          && !isTempTable((node = node.getNextSibling())))) {
        reportIssue(inputFile, match, "RECID keyword detected", true);
      }
    }
  }

  private boolean isTempTable(JPNode node) {
    // Returns true when the record's buffer scope, its symbol or its schema table cannot be
    // resolved; otherwise the outcome depends only on the database-table underscore test. A node
    // that is not a record name returns false.
    if (!(node instanceof RecordNameNode)) {
      return false;
    }

    RecordNameNode recnode = (RecordNameNode) node;
    BufferScope buffer = recnode.getBufferScope();
    if (buffer == null) {
      return true;
    }

    TableBuffer table = buffer.getSymbol();
    if (table == null) {
      return true;
    }
    ITable ittable = table.getTable();
    if (ittable == null) {
      return true;
    }

    // Database table whose name starts with an underscore
    return ((ittable.getStoretype() == ITable.DB_TABLE) && ittable.getName().startsWith("_"));
  }

}
