/*
 * Reports record and field references that resolve to a default buffer of a schema table, at most
 * once per buffer name within each block. execute first decides whether the unit is analyzed at
 * all. It then walks each RECORD_NAME and FIELD_REF node returned by the query, dropping
 * references that are inside ON statements, buffer or LIKE definitions, unscoped, or in routine
 * kinds switched off by the properties. The helpers climb parent or statement links upward, and
 * reportedByBlock is the only state shared between nodes.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.treeparser.Block;
import org.quavirex.treeparser.BufferScope;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Check for usage of default buffer in specific context.
 */

@Rule(priority = Priority.MAJOR, name = "Default buffer usage", tags = {"rssw", "bad-practice"})
@SqaleConstantRemediation("30min")
public class BufferUsage extends AbstractCommercialRule {

  // Buffer names already reported, keyed by the block of their buffer scope; HashMap accepts a
  // null key, so scopes without a block share one entry.
  private Map<Block, Set<String>> reportedByBlock = new HashMap<>();

  @RuleProperty(description = "Skip buffers defined in main block when no internal procedures are defined", defaultValue = "false")
  public boolean skipInMainBlock = false;

  @RuleProperty(description = "Report issues in main block", defaultValue = "true")
  public boolean reportInMainBlock = true;

  @RuleProperty(description = "Report issues in internal procedures", defaultValue = "true")
  public boolean reportInProcedures = true;

  @RuleProperty(description = "Report issues in functions", defaultValue = "true")
  public boolean reportInFunctions = true;

  @RuleProperty(description = "Report issues in methods", defaultValue = "true")
  public boolean reportInMethods = true;

  // Only strict ancestors are tested, so a node that is itself in the list gives false; each step
  // is a linear List.contains scan.
  private static boolean hasAncestorIn(@Nonnull JPNode node, @Nonnull List<JPNode> list) {
    JPNode current = node.getParent();
    while (current != null) {
      if (list.contains(current)) {
        return true;
      }
      current = current.getParent();
    }

    return false;
  }

  // Unlike hasAncestorIn, the starting node itself is tested, so a PARAMETER_LIST node gives true.
  private static boolean isInParameterList(JPNode node) {
    JPNode current = node;
    while (current != null) {
      if (current.getNodeType() == ABLNodeType.PARAMETER_LIST) {
        return true;
      }

      current = current.getParent();
    }

    return false;
  }

  // Climbs from the node's statement through each enclosing statement until a routine or program
  // root is found; a null statement yields PROGRAM_ROOT, so such code counts as main block for the
  // report properties.
  private static ABLNodeType getRoutineType(JPNode node) {
    JPNode statement = node.getStatement();

    while (statement != null) {
      ABLNodeType type = statement.getNodeType();

      switch (type) {
        case PROCEDURE:
        case METHOD:
        case FUNCTION:
        case PROGRAM_ROOT:
          return type;
        default:
          statement = statement.getParent().getStatement();
      }
    }

    return ABLNodeType.PROGRAM_ROOT;
  }

  public void execute(InputFile file, Object object) {
    ParseUnit unit = (ParseUnit) object;

    // Without this, names reported for an earlier file would stay in the map and suppress reports
    // in later calls.
    reportedByBlock.clear();

    List<JPNode> onStatements = new ArrayList<>();

    // A non-class unit with at most one routine is skipped as a whole only when skipInMainBlock is
    // set.
    if (!unit.getRootScope().isClass() && unit.getRootScope().getRoutines().size() <= 1
        && skipInMainBlock) {
      return;
    }

    // Units containing a trigger whose first child is PROCEDURE are not analyzed
    Iterator<JPNode> triggerIterator = unit.getTopNode().query(ABLNodeType.TRIGGER).iterator();
    JPNode triggerNode;
    // The body runs the analysis only once the iterator is exhausted; the loop condition ends the
    // method without analysis as soon as a trigger is a statement head whose first child is
    // PROCEDURE.
    do {
      if (!triggerIterator.hasNext()) {
        for (JPNode node : unit.getTopNode().query(ABLNodeType.RECORD_NAME, ABLNodeType.FIELD_REF)) {
          // Skips references whose ancestor is an ON statement recorded below.
          if (hasAncestorIn(node, onStatements)) {
            continue;
          }

          // A reference right after OF in an ON statement is skipped and its statement recorded,
          // so references below that statement are then skipped by hasAncestorIn.
          if (node.getPreviousNode().getNodeType() == ABLNodeType.OF
              && node.getStatement().getNodeType() == ABLNodeType.ON) {
            onStatements.add(node.getStatement());
            continue;
          }

          // The name in a DEFINE BUFFER statement is a definition, not a default-buffer usage.
          if (node.getStatement().getNodeType() == ABLNodeType.DEFINE
              && node.getStatement().asIStatement().getNodeType2() == ABLNodeType.BUFFER) {
            continue;
          }

          // LIKE references in parameter lists or variable/parameter/property definitions are skipped
          boolean skipDef;
          if (node.getNodeType() == ABLNodeType.FIELD_REF) {
            JPNode previousNode;
            if ((previousNode = node.getPreviousNode()) != null
                && previousNode.getNodeType() == ABLNodeType.LIKE) {
              if (isInParameterList(previousNode)) {
                skipDef = true;
              } else {
                JPNode statement;
                if ((statement = node.getStatement()) != null
                    && statement.getNodeType() == ABLNodeType.DEFINE
                    && (statement.asIStatement().getNodeType2() == ABLNodeType.VARIABLE
                        || statement.asIStatement().getNodeType2() == ABLNodeType.PARAMETER
                        || statement.asIStatement().getNodeType2() == ABLNodeType.PROPERTY)) {
                  skipDef = true;
                } else {
                  skipDef = false;
                }
              }
            } else {
              skipDef = false;
            }
          } else {
            skipDef = false;
          }

          if (skipDef || !node.hasBufferScope()) {
            continue;
          }

          ABLNodeType type = getRoutineType(node);
          // Example: with reportInFunctions false, a reference inside a FUNCTION is dropped here,
          // while one in the main block goes on while reportInMainBlock is true.
          if (!reportInProcedures && type == ABLNodeType.PROCEDURE
              || !reportInFunctions && type == ABLNodeType.FUNCTION
              || !reportInMethods && type == ABLNodeType.METHOD
              || !reportInMainBlock && type == ABLNodeType.PROGRAM_ROOT) {
            continue;
          }

          BufferScope bufferScope = node.getBufferScope();
          // hasBufferScope was true, yet getBufferScope is still checked for null before use.
          if (bufferScope == null) {
            continue;
          }

          // Reports only default-schema tables whose name does not start with SYS, when the
          // scope's block or its node is missing or not CANFIND, and the statement is not a DEFINE
          // of a DATASOURCE.
          if (bufferScope.getSymbol().isDefaultSchema()
              && (!bufferScope.getSymbol().getTable().getName().startsWith("SYS")
                  && (bufferScope.getBlock() == null || bufferScope.getBlock().getNode() == null
                      || bufferScope.getBlock().getNode().getNodeType() != ABLNodeType.CANFIND)
                  && (node.getStatement().getNodeType() != ABLNodeType.DEFINE
                      || node.getStatement().asIStatement().getNodeType2() != ABLNodeType.DATASOURCE))) {
            Set<String> set;
            // The set is created lazily per block; since it holds symbol names, a second reference
            // to the same buffer in the same block, such as a second field of that table, is not
            // reported again.
            if ((set = reportedByBlock.get(bufferScope.getBlock())) == null) {
              set = new HashSet<>();
              reportedByBlock.put(bufferScope.getBlock(), set);
            }

            if (set.contains(bufferScope.getSymbol().getName())) {
              continue;
            }

            // For a FieldRefNode the issue is placed on its first child rather than on the
            // reference node itself.
            reportIssue(file, node instanceof FieldRefNode ? node.getFirstChild() : node,
                "Usage of default buffer for " + bufferScope.getSymbol().getTable().getName(), true);

            set.add(bufferScope.getSymbol().getName());
          }
        }

        // Reached only when no trigger caused the early exit.
        return;
      }
    } while (!(triggerNode = triggerIterator.next()).isStateHead()
        || triggerNode.getFirstChild().getNodeType() != ABLNodeType.PROCEDURE);
  }

}
