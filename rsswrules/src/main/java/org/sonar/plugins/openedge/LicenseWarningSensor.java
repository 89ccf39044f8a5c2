/*
 * Warns about the OpenEdge commercial license at the end of each analysis of "oe" files, unless
 * sonar.oe.skipProparse is true. The POST phase places it after the other sensors. It first
 * initializes the shared components with this context, then looks up the "rssw-oe-main" license.
 * It adds unique analysis warnings for three cases: a non-evaluation license that expires within
 * the configured number of days, an evaluation license once the issue counter reaches 10000, and a
 * non-evaluation line limit below the project's line count.
 */
package org.sonar.plugins.openedge;

import java.text.MessageFormat;

import org.sonar.api.batch.Phase;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.notifications.AnalysisWarnings;
import org.sonar.api.platform.Server;
import org.sonar.plugins.openedge.api.LicenseRegistration;
import org.sonar.plugins.openedge.foundation.OpenEdgeComponents;

@Phase(name = Phase.Name.POST)
public class LicenseWarningSensor implements Sensor {

  private final Server server;
  private final AnalysisWarnings analysisWarnings;
  private final OpenEdgeComponents openEdgeComponents;

  public LicenseWarningSensor(Server server, AnalysisWarnings analysisWarnings, OpenEdgeComponents openEdgeComponents) {
    this.server = server;
    this.analysisWarnings = analysisWarnings;
    this.openEdgeComponents = openEdgeComponents;
  }

  @Override
  public void describe(SensorDescriptor descriptor) {
    descriptor.onlyOnLanguage("oe")
      .name(getClass().getSimpleName())
      .onlyWhenConfiguration(c -> {
        // A missing property counts as false, so the sensor runs unless the property is explicitly
        // true.
        if (!c.getBoolean("sonar.oe.skipProparse").orElse(Boolean.FALSE)) {
          return true;
        }
        return false;
      });
  }

  @Override
  public void execute(SensorContext context) {
    // The components get this context before any license or line-count lookup below.
    this.openEdgeComponents.init(context);

    // The default is 60 days, which is 60 * 86400000 = 5,184,000,000 ms. The long literal keeps
    // this product from overflowing int.
    int expCheck = context.config().getInt("sonar.oe.expiration.check").orElse(60);

    LicenseRegistration.License openedgePack;
    // If no license is found, the result is null and all three checks below are skipped.
    if ((openedgePack = openEdgeComponents.getLicense(context.runtime().getProduct(), server.getId(), "rssw-oe-main")) != null && openedgePack.getType() != LicenseRegistration.LicenseType.EVALUATION) {
      // The expiration date is compared in epoch milliseconds against now plus the warning window.
      if (openedgePack.getExpirationDate() < (System.currentTimeMillis() + (expCheck * 86400000L))) {
        analysisWarnings.addUnique(MessageFormat.format("Your commercial license will expire in less than {0} days ; go to the Administration tab, then Configuration \u232a OpenEdge rules licenses to renew the license", expCheck));
      }
    }

    if (openedgePack != null && openedgePack.getType() == LicenseRegistration.LicenseType.EVALUATION) {
      if (AbstractCommercialRule.issueCount.get() >= 10000) {
        analysisWarnings.addUnique("CABL evaluation license is limited to 10k issues, some issues won't be visible");
      }
    }

    if (openedgePack != null && openedgePack.getType() != LicenseRegistration.LicenseType.EVALUATION) {
      // A line limit of zero or less never warns. For example, a limit of 50000 against 60000
      // counted lines does warn.
      if (openedgePack.getLines() > 0 && openedgePack.getLines() < this.openEdgeComponents.getNcLoc()) {
        analysisWarnings.addUnique("License is limited to " + openedgePack.getLines() + " lines of code, while project has " + this.openEdgeComponents.getNcLoc() + " LOC. Future versions will block analysis");
      }
    }
  }

}
