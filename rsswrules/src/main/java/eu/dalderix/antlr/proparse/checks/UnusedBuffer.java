/*
 * Reports table buffers that are never referenced, checking every TableBuffer symbol gathered from
 * the root scope and all nested scopes. If the whole unit is an abstract class or an interface,
 * nothing is checked. Each buffer then passes through a series of skip checks: it has references,
 * it belongs to a forward or external routine, it is a before-table buffer, it sits in an event
 * definition, or it is a default temp-table buffer ruled out by where its table is defined. A
 * buffer that passes every check is reported at its define node.
 */
package eu.dalderix.antlr.proparse.checks;

import java.util.List;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.schema.ITable;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Routine;
import org.quavirex.treeparser.symbols.TableBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

@Rule(name="Unused buffer", 
        priority=Priority.MAJOR,
        tags={"rssw", "bad-practice"})
@SqaleConstantRemediation("30min")
public class UnusedBuffer extends AbstractCommercialRule {
    private static final Logger logger = LoggerFactory.getLogger(UnusedBuffer.class);
 
    // Only default temp-table buffers consult this. A table whose first natural child has a
    // positive file index is skipped whatever the value. With false, index 0 is skipped too. With
    // true, an index-0 table falls through and is reported.
    @RuleProperty(
            description = "Report issues on temp-tables defined in main file (i.e. not in include files)",
            defaultValue = "false"
    )
    public boolean reportTTDefinedInMainFile = false;
    
    
    @Override
    public String getNoSonarKeyword()
    {
        return "buffer_usage";
    }
    
    
    @Override
    public void execute(InputFile inputFile, Object compilationUnit)
    {
        ParseUnit pu = (ParseUnit) compilationUnit;
        
        // A procedure or a concrete class continues to the buffer scan.
        if ((pu.getRootScope().isClass() && pu.getRootScope().isAbstractClass()) ||
                pu.getRootScope().isInterface())
        {
            return;
        }
        
        // The deep lookup also returns buffers declared inside nested routine scopes, so a single
        // pass covers the whole unit.
        List<TableBuffer> buffers = pu.getRootScope().getAllSymbolsDeep(TableBuffer.class);
        
        for (TableBuffer buffer : buffers) {
            boolean skipRule = false;
            
            // Skip if the buffer is referenced in this file
            if (buffer.getAllRefsCount() > 0) {
                continue;
            }

            // Skip if the buffer is used in a forward of external declaration
            Routine r = buffer.getScope().getRoutine();
            
            // A buffer whose scope has no routine skips this check and continues to the later skip
            // checks.
            if (r != null) {
                // A routine whose define node has an IN, SUPER, EXTERNAL or FORWARDS child marks
                // every buffer in its scope as not reportable.
                for (JPNode n : r.getDefineNode().getDirectChildren()) {
                    if (n.getNodeType() == ABLNodeType.IN ||
                            n.getNodeType() == ABLNodeType.SUPER ||
                            n.getNodeType() == ABLNodeType.EXTERNAL ||
                            n.getNodeType() == ABLNodeType.FORWARDS) {
                        skipRule = true;
                        break;
                    }
                }
            }

            if (skipRule) {
                continue;
            }

            // Skip buffer for before-table
            if (buffer.getDefineNode() != null && buffer.getDefineNode().getParent().getNodeType() == ABLNodeType.BEFORETABLE) {
                continue;
            }
            
            // Skip buffer in event definitions
            if (buffer.getDefineNode() != null && buffer.getDefineNode().getStatement() != null) {
                // Both the DEFINE head and the EVENT second type are required, so buffers in other
                // DEFINE statements still go on to the temp-table check.
                if (buffer.getDefineNode().getStatement().getNodeType() == ABLNodeType.DEFINE &&
                        buffer.getDefineNode().getStatement().asIStatement().getNodeType2() == ABLNodeType.EVENT) {
                    continue;
                }
            }
            
            // Skip buffer when defined in include files and not enabled by the property
            if (buffer.isDefault() && buffer.getTable() != null && buffer.getTable().getStoretype() == ITable.TEMP_TABLE) {
                if (buffer.getDefineNode().firstNaturalChild().getFileIndex() > 0) {
                    // The TT is defined in an include file, it shouldn't be reported
                    continue;
                }
                
                // Reached only for default temp-table buffers with a file index of zero or less.
                // The inner tests repeat the enclosing conditions, so with the property false an
                // index of exactly 0 is skipped here.
                if (!this.reportTTDefinedInMainFile) {
                    if (buffer.isDefault() && buffer.getTable().getStoretype() == ITable.TEMP_TABLE) {
                        if (buffer.getDefineNode().firstNaturalChild().getFileIndex() == 0) {
                            // The TT is defined in the main file, it shouldn't be reported
                            continue;
                        }
                    }
                }
            }
            
            // Looks like this rule should be reported on this buffer, so do it
            JPNode n = buffer.getDefineNode();
            
            // Without a define node there is no position to attach the issue to, so the buffer is
            // only logged at debug level.
            if (n != null) {
                reportIssue(inputFile, n, "Unused buffer " + buffer.getName());
            } else {
                logger.debug("Unable to report 'UnusedBuffer' rule for buffer '{}' to '{}'", buffer.getName(), buffer.fullName());
            }
        }
    }
}
