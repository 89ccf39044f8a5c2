package org.sonar.plugins.openedge;

import org.sonar.api.Plugin;
import org.sonar.plugins.openedge.web.RiversideRulesWebService;

/**
 * Entry point of the plugin: the rules, the license sensors, the analytics records and the web
 * service.
 */
public class RiversideRulesPlugin implements Plugin {

  @Override
  public void define(Context context) {
    context.addExtensions(RiversideChecksRegistration.class, LicenseKeySensor.class, LicenseWarningSensor.class,
        OpenEdgePostCETask.class, PingServerStartHandler.class, RiversideRulesWebService.class);
  }
}
