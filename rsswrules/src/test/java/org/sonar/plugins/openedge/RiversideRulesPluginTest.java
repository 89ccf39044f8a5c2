/*
 * Checks the plugin's wiring: which extension classes RiversideRulesPlugin declares, and in what
 * order. It also checks which rules RiversideChecksRegistration hands to an
 * OpenEdgeRulesRegistrar: their counts, their @Rule annotation and the package of the schema-dump
 * rules.
 */
package org.sonar.plugins.openedge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;
import org.sonar.check.Rule;
import org.sonar.plugins.openedge.api.checks.OpenEdgeCheck;
import org.sonar.plugins.openedge.foundation.OpenEdgeRulesRegistrar;
import org.sonar.plugins.openedge.web.RiversideRulesWebService;

class RiversideRulesPluginTest {

  @Test
  void pluginDeclaresEveryExtension() {
    // A SonarQube server runtime in the community edition.
    Plugin.Context context = new PluginContextImpl.Builder()
        .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
        .build();
    new RiversideRulesPlugin().define(context);
    // List equality, so the declaration order is checked too; adding or reordering an extension
    // means changing this list.
    assertEquals(List.of(RiversideChecksRegistration.class, LicenseKeySensor.class, LicenseWarningSensor.class,
        OpenEdgePostCETask.class, PingServerStartHandler.class, RiversideRulesWebService.class), context.getExtensions());
  }

  @Test
  void registrationHandsEveryRuleToTheRegistrar() throws Exception {
    // An empty project and a null license are enough for registration.
    OpenEdgeRulesRegistrar registrar = new OpenEdgeRulesRegistrar(Analysis.project(Map.of()), null);
    new RiversideChecksRegistration().register(registrar);
    // Exact counts of 115 parser rules and 6 dump-file rules; adding or dropping a rule changes
    // them.
    assertEquals(115, registrar.getParserChecks().size());
    assertEquals(6, registrar.getDumpFileChecks().size());
    for (List<? extends OpenEdgeCheck> checks : List.of(registrar.getParserChecks(), registrar.getDumpFileChecks())) {
      for (OpenEdgeCheck check : checks) {
        // The class name is the failure message, naming any rule that lacks @Rule.
        assertNotNull(check.getClass().getAnnotation(Rule.class), check.getClass().getName());
      }
    }
    // Every dump-file rule must be in package eu.dalderix.database.checks.
    assertTrue(registrar.getDumpFileChecks().stream().allMatch(c -> c.getClass().getPackageName().equals("eu.dalderix.database.checks")));
  }
}
