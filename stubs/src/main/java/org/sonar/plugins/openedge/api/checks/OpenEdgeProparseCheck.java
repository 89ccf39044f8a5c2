// Stand-in for the OpenEdge plug-in's base class of the rules that read the ABL parse tree.
package org.sonar.plugins.openedge.api.checks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.fs.TextRange;
import org.sonar.api.batch.sensor.issue.NewIssue;

public abstract class OpenEdgeProparseCheck extends OpenEdgeCheck {
  // Issues already reported in include files, so that an include used by several files gets each
  // issue once
  private final Set<String> includeIssues = new HashSet<>();
  private ParseUnit unit;

  /**
   * Called for each ABL file of the project with its parse unit.
   */
  public abstract void execute(InputFile file, ParseUnit unit);

  /**
   * Called by the host: runs the rule on one file.
   */
  public final void analyze(InputFile file, ParseUnit unit) {
    this.unit = unit;
    execute(file, unit);
  }

  /**
   * Keyword of the proparse directive (prolint-nowarn) that silences this rule on a statement.
   */
  public String getNoSonarKeyword() {
    return null;
  }

  /**
   * Annotations that silence every rule on the annotated statement.
   */
  public Iterable<String> getNoIssueAnnotations() {
    return Collections.singletonList("@SuppressWarnings");
  }

  public boolean reportIssueOnAppBuilderCode() {
    return false;
  }

  protected boolean reportOnlyOnceInIncludeFile() {
    return true;
  }

  /**
   * The file that holds the node: the main file or one of its include files; null when the include
   * file is not part of the analysis.
   */
  public InputFile getInputFile(InputFile file, JPNode node) {
    if (node.getFileIndex() == 0) {
      return file;
    }
    String fileName = node.firstNaturalChild() == null ? null : node.firstNaturalChild().getToken().getFileName();
    if (fileName == null) {
      return null;
    }
    return getContext().fileSystem().inputFile(getContext().fileSystem().predicates().hasAbsolutePath(fileName));
  }

  public void reportIssue(InputFile file, JPNode node, String msg) {
    reportIssue(file, node, msg, false);
  }

  public void reportIssue(InputFile file, JPNode node, String msg, boolean exactLocation) {
    NewIssue issue = createIssue(file, node, msg, exactLocation);
    if (issue != null) {
      issue.save();
    }
  }

  /**
   * An issue on the node, not yet saved; null where no issue may be reported (silenced by a
   * directive or an annotation, or an include file outside the analysis).
   */
  public NewIssue createIssue(InputFile file, JPNode node, String msg, boolean exactLocation) {
    if (node == null) {
      NewIssue issue = newIssue();
      return issue.at(issue.newLocation().on(file).message(msg));
    }
    if (isSilenced(node) || (!reportIssueOnAppBuilderCode() && (unit != null)
        && !unit.isInEditableSection(node.getFileIndex(), node.getLine()))) {
      return null;
    }
    InputFile target = getInputFile(file, node);
    if ((target == null) || !firstTimeIn(file, target, node.getLine(), msg)) {
      return null;
    }
    NewIssue issue = newIssue();
    return issue.at(issue.newLocation().on(target).at(range(target, node, exactLocation)).message(msg));
  }

  public NewIssue createIssue(InputFile file, ProToken token, String msg, boolean exactLocation) {
    if (token.getFileIndex() != 0) {
      return null;
    }
    NewIssue issue = newIssue();
    TextRange range = exactLocation
        ? safeRange(file, token.getLine(), token.getCharPositionInLine(), token.getEndLine(), token.getEndColumn())
        : file.selectLine(token.getLine());
    return issue.at(issue.newLocation().on(file).at(range).message(msg));
  }

  public NewIssue createIssue(InputFile file, int startLine, int startLineOffset, int endLine, int endLineOffset,
      String msg) {
    NewIssue issue = newIssue();
    return issue.at(issue.newLocation().on(file).at(file.newRange(startLine, startLineOffset, endLine, endLineOffset)).message(
        msg));
  }

  public void addLocation(NewIssue issue, InputFile file, JPNode node, String msg, boolean exactLocation) {
    InputFile target = getInputFile(file, node);
    if (target != null) {
      issue.addLocation(issue.newLocation().on(target).at(range(target, node, exactLocation)).message(msg));
    }
  }

  private boolean isSilenced(JPNode node) {
    JPNode stmt = node.getStatement() == null ? node : node.getStatement();
    String keyword = getNoSonarKeyword();
    if ((keyword != null) && !keyword.isEmpty() && stmt.hasProparseDirective(keyword)) {
      return true;
    }
    for (String annotation : getNoIssueAnnotations()) {
      if (stmt.hasAnnotation(annotation)) {
        return true;
      }
    }
    return false;
  }

  private boolean firstTimeIn(InputFile file, InputFile target, int line, String msg) {
    return (target == file) || !reportOnlyOnceInIncludeFile() || includeIssues.add(target + ":" + line + ":" + msg);
  }

  private static TextRange range(InputFile file, JPNode node, boolean exactLocation) {
    int line = Math.max(1, node.getLine());
    if (!exactLocation) {
      return file.selectLine(line);
    }
    return safeRange(file, line, node.getColumn() - 1, node.getEndLine(), node.getEndColumn());
  }

  private static TextRange safeRange(InputFile file, int line, int column, int endLine, int endColumn) {
    try {
      return file.newRange(line, column, endLine, endColumn);
    } catch (IllegalArgumentException caught) {
      return file.selectLine(line);
    }
  }
}
