/*
 * Flags keywords in an ABL parse tree whose letter case breaks the file's chosen convention,
 * uppercase or lowercase. execute first looks for the two case annotations in the file. It skips
 * the file when either annotation appears more than once or both appear, and otherwise picks a
 * predicate that matches a wrong-case letter. checkTree then walks every node and asks
 * checkKeywordCase whether to report it. checkKeywordCase filters out non-keywords and member
 * names that follow a class reference. It is static, so another rule can reuse it with its own
 * predicate.
 */
package eu.dalderix.antlr.proparse.checks;

import com.google.common.base.CharMatcher;

import eu.dalderix.pct.elements.PrimitiveDataType;

import java.util.List;
import java.util.function.Predicate;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.nodetypes.ArrayReferenceNode;
import org.quavirex.core.nodetypes.AttributeReferenceNode;
import org.quavirex.core.nodetypes.FieldRefNode;
import org.quavirex.core.nodetypes.LocalMethodCallNode;
import org.quavirex.core.nodetypes.MethodCallNode;
import org.quavirex.core.nodetypes.SystemHandleNode;
import org.quavirex.treeparser.ParseUnit;
import org.quavirex.treeparser.symbols.Event;
import org.quavirex.treeparser.symbols.Symbol;
import org.quavirex.treeparser.symbols.Variable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.check.Priority;
import org.sonar.check.Rule;
import org.sonar.check.RuleProperty;
import org.sonar.plugins.openedge.AbstractCommercialRule;
import org.sonar.plugins.openedge.api.model.ExcludeFromProfile;
import org.sonar.plugins.openedge.api.model.SqaleConstantRemediation;

/**
 * Verifies keyword cases. Keywords are case-insensitive and can be written in any cases; this rule enforces
 * only uppercase or only lowercase keywords.
 * <p>
 * When the code doesn't have any annotation to indicate which cases are used, the default
 * indication is given by property 'defaultBehavior'
 */
@Rule(priority = Priority.INFO, name = "Enforce uppercase or lowercase keywords", tags = {"rssw", "convention"})
@SqaleConstantRemediation("1min")
@ExcludeFromProfile
public class KeywordCase extends AbstractCommercialRule {

  private static final Logger                log                 = LoggerFactory.getLogger(KeywordCase.class);

  // Each predicate is true when the node text holds at least one letter of the given range, so it
  // detects a wrong-case letter rather than confirming the right case; text with no letters in
  // that range never matches.
  private static final Predicate<JPNode>     uppercasePredicate  = node -> CharMatcher.inRange('A', 'Z').matchesAnyOf(node.getText());
  private static final Predicate<JPNode>     lowercasePredicate  = node -> CharMatcher.inRange('a', 'z').matchesAnyOf(node.getText());

  @RuleProperty(
    description = "Uppercase annotation name (annotation itself is case-insensitive)",
    defaultValue = "@uppercase")
  public String                              upperCaseAnnotation = "@uppercase";
  @RuleProperty(
    description = "Lowercase annotation name (annotation itself is case-insensitive)",
    defaultValue = "@lowercase")
  public String                              lowerCaseAnnotation = "@lowercase";
  // Used only when the file holds neither annotation; true selects the uppercase convention, which
  // means lowercase letters get reported.
  @RuleProperty(
      description = "False for lower case, true for upper case (when no annotations found)",
      defaultValue = "false")
    public boolean                         defaultBehavior = false;

  @Override
  public void initialize() {
      // An invalid name is only logged; execution is not stopped and the value is still used for
      // matching in execute.
      if (upperCaseAnnotation == null || !upperCaseAnnotation.startsWith("@"))
          log.error("Invalid uppercase annotation: '{}'", upperCaseAnnotation);
      if (lowerCaseAnnotation == null || !lowerCaseAnnotation.startsWith("@"))
          log.error("Invalid lowercase annotation: '{}'", lowerCaseAnnotation);
  }

  // Pre-order recursive walk: a node is tested before its direct children, so an issue on a parent
  // is reported before issues inside it, and recursion depth equals tree depth.
  private void checkTree(InputFile file, JPNode node, Predicate<JPNode> predicate) {
    if (checkKeywordCase(node, predicate))
      reportIssue(file, node, "Invalid case for keyword " + node.getText(), true);

    for (JPNode child : node.getDirectChildren()) {
      checkTree(file, child, predicate);
    }
  }

  // Returns true when node is a keyword in which predicate finds a wrong-case letter. Keywords
  // directly under NAMED_MEMBER, or under a METHOD_REF or ATTRIBUTE_REF whose target
  // isClassReference accepts, are exempt. The SUPER branch is tested first, so SUPER under
  // METHOD_REF is checked even when isClassReference would return true.
  protected static boolean checkKeywordCase(JPNode node, Predicate<JPNode> predicate) {
      if (!node.isKeyword())
          return false;
      JPNode parent = node.getParent();
      if (parent != null && parent.getNodeType() == ABLNodeType.METHOD_REF && node.getNodeType() == ABLNodeType.SUPER) {
          // SUPER under a METHOD_REF is always checked
          return predicate.test(node);
      } else if (parent != null && parent.getNodeType() == ABLNodeType.NAMED_MEMBER) {
          return false;
      } else if (parent != null && (parent.getNodeType() == ABLNodeType.METHOD_REF || parent.getNodeType() == ABLNodeType.ATTRIBUTE_REF) && isClassReference(parent)) {
          return false;
      }
      return predicate.test(node);
  }

  // Tells whether the first child of a METHOD_REF or ATTRIBUTE_REF is a class or object reference.
  // It is true for an expression typed CLASS or COMPONENT_HANDLE, and for an array reference,
  // attribute reference, method call or local method call. It is also true for a system handle
  // whose own first child is SUPER or THISOBJECT. A field reference counts when it is static,
  // names a CLASS-typed Variable, or names an Event. Any other case gives false.
  private static boolean isClassReference(JPNode parent) {
      if (parent.getFirstChild().isIExpression() && parent.getFirstChild().asIExpression().getDataType() != null && (parent.getFirstChild().asIExpression().getDataType().getPrimitive() == PrimitiveDataType.CLASS || parent.getFirstChild().asIExpression().getDataType().getPrimitive() == PrimitiveDataType.COMPONENT_HANDLE)) {
          return true;
      }
      if (parent.getFirstChild() instanceof ArrayReferenceNode || parent.getFirstChild() instanceof AttributeReferenceNode ||
          parent.getFirstChild() instanceof MethodCallNode || parent.getFirstChild() instanceof LocalMethodCallNode ) {
          return true;
      } else if (parent.getFirstChild() instanceof SystemHandleNode) {
          if (parent.getFirstChild().getFirstChild().getNodeType() == ABLNodeType.SUPER || parent.getFirstChild().getFirstChild().getNodeType() == ABLNodeType.THISOBJECT)
              return true;
      } else if (parent.getFirstChild() instanceof FieldRefNode) {
          FieldRefNode field = (FieldRefNode) parent.getFirstChild();
          if (field.isStaticReference())
              return true;
          Symbol symbol = field.getSymbol();
          if (symbol instanceof Variable) {
              if (((Variable) symbol).getDataType().getPrimitive() == PrimitiveDataType.CLASS)
                  return true;
          } else if (symbol instanceof Event) {
              return true;
          }
      }
      return false;
  }

  @Override
  public void execute(InputFile inputFile, Object source) {
    ParseUnit unit = (ParseUnit) source;

    // The two lambdas select ANNOTATION nodes whose text equals the configured uppercase name
    // ignoring case, so @UpperCase in the source matches the default @uppercase.
    List<JPNode> uprLst = unit.getTopNode().query2(input -> {
        if (input.getNodeType() == ABLNodeType.ANNOTATION) {
            return true;
        }
        return false;
    }, input -> upperCaseAnnotation.equalsIgnoreCase(input.getText()));

    List<JPNode> lwrLst = unit.getTopNode().query2(input -> {
        if (input.getNodeType() == ABLNodeType.ANNOTATION) {
            return true;
        }
        return false;
    }, input -> lowerCaseAnnotation.equalsIgnoreCase(input.getText()));

    // The checks run in this order, so two uppercase annotations are logged as duplicates even
    // when a lowercase one is also present; in each of these cases no keyword in the file is
    // checked.
    if (uprLst.size() > 1) {
        log.error("Multiple {} annotations found in {}, file will be skipped", upperCaseAnnotation, inputFile);
        return;
    } else if (lwrLst.size() > 1) {
        log.error("Multiple {} annotations found in {}, file will be skipped", lowerCaseAnnotation, inputFile);
        return;
    } else if (!uprLst.isEmpty() && !lwrLst.isEmpty()) {
        log.error("Both {} and {} found in {}, file will be skipped", upperCaseAnnotation, lowerCaseAnnotation, inputFile);
        return;
    }

    // Here at most one list is non-empty, so only one of the two ifs can fire: an uppercase
    // annotation gives true, a lowercase one false, and neither keeps the default.
    boolean behavior = defaultBehavior;
    if (!uprLst.isEmpty())
        behavior = true;
    if (!lwrLst.isEmpty())
        behavior = false;

    // The predicate is the opposite of the chosen case: for uppercase (true) a keyword such as
    // define or Define is reported, and for lowercase a keyword such as DEFINE or Define is
    // reported.
    checkTree(inputFile, unit.getTopNode(), behavior ? lowercasePredicate : uppercasePredicate);
  }
}
