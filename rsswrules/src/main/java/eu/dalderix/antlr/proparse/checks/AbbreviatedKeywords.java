/*
 * Walks the syntax tree recursively and reports each node whose keyword was written in abbreviated
 * form, unless one of several exemptions applies. The exempt token types come from the
 * comma-separated excludedKeywords property. The first call to execute turns that list into a set
 * of node type codes and keeps the set for later files. checkNode decides for each node on its own
 * and then always descends into its direct children, so abbreviations nested under any node are
 * still found.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.Splitter;

import eu.dalderix.pct.elements.PrimitiveDataType;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.Variable;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Check for abbreviated keywords or other entities (functions, attributes, etc).
 */
@Rule(priority = Priority.INFO, name = "Abbreviated keywords", tags = { "rssw", "convention", "prolint", "abbreviated" })
@SqaleConstantRemediation("1min")
@ExcludeFromProfile
public class AbbreviatedKeywords extends AbstractCommercialRule {

    // Entries are split on commas, with surrounding whitespace trimmed and empty entries dropped.
    // Each entry is resolved through ABLNodeType.getLiteral.
    @RuleProperty(
            description = "Keywords that never raise an issue",
            defaultValue = "DEFINE,VARIABLE,CHARACTER,INTEGER,DECIMAL,LOGICAL,PARAMETER,COLUMN,NO-LABELS,FILE-INFORMATION,FORWARDS,ACCUMULATE,RCODE-INFORMATION")
    public String excludedKeywords = "DEFINE,VARIABLE,CHARACTER,INTEGER,DECIMAL,LOGICAL,PARAMETER,COLUMN,NO-LABELS,FILE-INFORMATION,FORWARDS,ACCUMULATE,RCODE-INFORMATION";

    // Holds the integer type codes built from excludedKeywords. It stays null until the first
    // execute call and is reused afterwards, so later changes to excludedKeywords on the same
    // instance are not picked up.
    private Set<Integer> excludedTypes = null;

    // The report flag starts true and the exemptions are tested in order, so the first matching
    // branch clears it. Nodes that are not abbreviated skip all tests but still have their
    // children visited.
    private void checkNode(InputFile file, JPNode node) {
        if (node.isAbbreviated()) {
            // The full keyword name, uppercased, goes into the message next to the abbreviated
            // source text.
            String keyword = node.getNodeType().getText().toUpperCase();
            boolean report = true;
            // Matches on the integer type code, the same form that execute stores in the set.
            if (excludedTypes.contains(node.getType())) {
                report = false;
            } else if (node.getNodeType() == ABLNodeType.FORMAT && node.isStateHead()) {
                report = false;
            } else if (node.getNodeType() == ABLNodeType.REPOSITIONBACKWARDS && node.getText().length() == 19) {
                report = false;
            } else if (node.getNodeType() == ABLNodeType.REPOSITIONFORWARDS && node.getText().length() == 18) {
                report = false;
            } else if (node.getNodeType() == ABLNodeType.FIELD_REF || node.getNodeType() == ABLNodeType.RECORD_NAME) {
                report = false;
            } else {
                // All remaining nodes are judged by the kind of parent they sit under.
                JPNode parent = node.getParent();
                if (parent.getNodeType() == ABLNodeType.NAMED_MEMBER || parent.getNodeType() == ABLNodeType.NAMED_MEMBER_ARRAY) {
                    report = false;
                } else if (parent.getNodeType() == ABLNodeType.ATTRIBUTE_REF || parent.getNodeType() == ABLNodeType.METHOD_REF
                        || parent.getNodeType() == ABLNodeType.LOCAL_METHOD_REF) {
                    // Skip members of objects and handles
                    if (parent.getFirstChild().getNodeType() == ABLNodeType.FIELD_REF) {
                        // The cast holds because the first child's node type was just checked to
                        // be FIELD_REF.
                        FieldRefNode refNode = (FieldRefNode) parent.getFirstChild();
                        Symbol sym = refNode.getSymbol();
                        if (sym == null) {
                            // Unresolved reference
                            report = false;
                        } else if (sym instanceof Variable) {
                            Variable var = (Variable) sym;
                            // Only handle- or class-typed variables are exempt. Variables of other
                            // types, and resolved symbols that are not Variables, are still
                            // reported.
                            if (var.getDataType().getPrimitive() == PrimitiveDataType.COMPONENT_HANDLE || var.getDataType().getPrimitive() == PrimitiveDataType.CLASS) {
                                // Variable holding a handle or an object
                                report = false;
                            }
                        }
                    } else if (parent.getFirstChild().getNodeType() == ABLNodeType.SYSTEM_HANDLE_REF
                            && parent.getFirstChild().getFirstChild().getNodeType() == ABLNodeType.THISOBJECT) {
                        // Member variable
                        report = false;
                    } else if (parent.getFirstChild().getNodeType() == ABLNodeType.ATTRIBUTE_REF || parent.getFirstChild().getNodeType() == ABLNodeType.METHOD_REF) {
                        // The receiver is itself an attribute or method reference, as in a chained
                        // a:b:c access, so the member is skipped.
                        report = false;
                    }
                }
            }
            if (report) {
                // Produces messages such as "Abbreviated keyword DEF for DEFINE".
                reportIssue(file, node, MessageFormat.format("Abbreviated keyword {0} for {1}", node.getText(), keyword), true);
            }
        }

        // Recursion runs for every node, whether or not it was reported.
        for (JPNode child : node.getDirectChildren()) {
            checkNode(file, child);
        }
    }

    @Override
    public void execute(InputFile file, Object astObject) {
        ParseUnit parseUnit = (ParseUnit) astObject;

        if (excludedTypes == null) {
            excludedTypes = new HashSet<>();
            // For example, " DEFINE, ,VARIABLE" yields DEFINE and VARIABLE; the blank middle entry
            // is dropped.
            Iterable<String> tk = Splitter.on(',').trimResults().omitEmptyStrings().split(this.excludedKeywords);
            for (String s : tk) {
                excludedTypes.add(ABLNodeType.getLiteral(s).getType());
            }
        }

        checkNode(file, parseUnit.getTopNode());
    }

}
