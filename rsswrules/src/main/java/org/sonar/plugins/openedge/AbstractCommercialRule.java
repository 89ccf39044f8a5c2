/*
 * Wraps issue creation and reporting for the parser rules, so that each issue counts toward one
 * counter shared by every rule. It stops issuing once an evaluation license has reached 10000
 * issues. Subclasses implement execute(InputFile, Object), which the final typed execute calls.
 */
package org.sonar.plugins.openedge;

import java.util.concurrent.atomic.AtomicInteger;

import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;
import org.quavirex.treeparser.ParseUnit;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.plugins.openedge.api.LicenseRegistration;
import org.sonar.plugins.openedge.api.checks.OpenEdgeProparseCheck;

/**
 * Base class of the parser rules. Counts the issues of all rules; under an evaluation license, no
 * issue is reported once the count reaches the limit.
 */
public abstract class AbstractCommercialRule extends OpenEdgeProparseCheck {
  /**
   * Static, so every rule instance in the JVM adds to the same total. Nothing here resets it.
   */
  public static final AtomicInteger issueCount = new AtomicInteger();

  private static final int EVALUATION_LIMIT = 10000;

  @Override
  public final void execute(InputFile file, ParseUnit unit) {
    execute(file, (Object) unit);
  }

  /**
   * The unit is the ParseUnit of the file.
   */
  public abstract void execute(InputFile file, Object unit);

  private boolean mayIssue() {
    LicenseRegistration.License license = getLicense();
    // Without a license, or with any license type other than evaluation, issues are never limited.
    return (license == null) || (license.getType() != LicenseRegistration.LicenseType.EVALUATION)
        || (issueCount.get() < EVALUATION_LIMIT);
  }

  private NewIssue counted(NewIssue issue) {
    // Only issues that the parent actually created are counted.
    if (issue != null) {
      issueCount.incrementAndGet();
    }
    return issue;
  }

  @Override
  public NewIssue createIssue(InputFile file, JPNode node, String msg, boolean exactLocation) {
    // Returns null once the limit is reached, so callers must expect null.
    return mayIssue() ? counted(super.createIssue(file, node, msg, exactLocation)) : null;
  }

  @Override
  public NewIssue createIssue(InputFile file, ProToken token, String msg, boolean exactLocation) {
    return mayIssue() ? counted(super.createIssue(file, token, msg, exactLocation)) : null;
  }

  @Override
  public NewIssue createIssue(InputFile file, int startLine, int startLineOffset, int endLine, int endLineOffset,
      String msg) {
    return mayIssue() ? counted(super.createIssue(file, startLine, startLineOffset, endLine, endLineOffset, msg)) : null;
  }

  @Override
  public void reportIssue(InputFile file, int line, String msg) {
    // These methods report directly, so they count before reporting instead of going through
    // counted.
    if (mayIssue()) {
      issueCount.incrementAndGet();
      super.reportIssue(file, line, msg);
    }
  }

  @Override
  public void reportIssue(InputFile file, String msg) {
    if (mayIssue()) {
      issueCount.incrementAndGet();
      super.reportIssue(file, msg);
    }
  }
}
