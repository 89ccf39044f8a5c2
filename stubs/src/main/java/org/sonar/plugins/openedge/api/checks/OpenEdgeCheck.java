// Stand-in for the OpenEdge plug-in's common base of all checks: the rule key, the analysis context
// and the line and file issue helpers.
package org.sonar.plugins.openedge.api.checks;

import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.rule.RuleKey;
import org.sonar.plugins.openedge.api.LicenseRegistration.License;

public abstract class OpenEdgeCheck {
  private RuleKey ruleKey;
  private SensorContext context;
  private License license;

  /**
   * Called by the host before {@link #initialize()}: the rule key, the analysis context and the
   * licence that the rule runs under (null without one).
   */
  public final void setContext(RuleKey ruleKey, SensorContext context, License license) {
    this.ruleKey = ruleKey;
    this.context = context;
    this.license = license;
  }

  public SensorContext getContext() {
    return context;
  }

  public RuleKey getRuleKey() {
    return ruleKey;
  }

  public License getLicense() {
    return license;
  }

  /**
   * Called once, after the rule parameters were set and before any file is analyzed.
   */
  public void initialize() {
    // Nothing by default
  }

  protected NewIssue newIssue() {
    return context.newIssue().forRule(ruleKey);
  }

  /**
   * Issue on a whole line.
   */
  public void reportIssue(InputFile file, int line, String msg) {
    NewIssue issue = newIssue();
    issue.at(issue.newLocation().on(file).at(file.selectLine(line)).message(msg)).save();
  }

  /**
   * Issue on a file.
   */
  public void reportIssue(InputFile file, String msg) {
    NewIssue issue = newIssue();
    issue.at(issue.newLocation().on(file).message(msg)).save();
  }
}
