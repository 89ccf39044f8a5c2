/*
 * Drives the license sensors and the rule registrar by hand, on projects built by
 * Analysis.project, to show what a stored key, a line limit and an evaluation license change. The
 * counter AbstractCommercialRule.issueCount is static and shared by every analysis in the JVM. For
 * that reason the tests compare differences from a saved value, or restore the value afterwards.
 */
package org.sonar.plugins.openedge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonar.api.SonarProduct;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.plugins.openedge.api.LicenseRegistration.License;
import org.sonar.plugins.openedge.api.LicenseRegistration.LicenseType;
import org.sonar.plugins.openedge.foundation.OpenEdgeComponents;
import org.sonar.plugins.openedge.foundation.OpenEdgeRulesRegistrar;
import org.sonar.server.ws.LocalServer;

import eu.dalderix.antlr.proparse.checks.DosKeyword;
import eu.dalderix.antlr.proparse.checks.TrailingWhitespace;

class LicenseTest {

  @Test
  void keySettingRegistersNoLicenseAndAddsNoWarning() throws Exception {
    // A key setting that LicenseKeySensor does not turn into a license, as the assertion below
    // shows.
    SensorContextTester context = Analysis.project(Map.of("sonar.oe.license", "bm90LWEta2V5.c2lnbmF0dXJl", "sonar.core.id", "SRV-1"),
        "a.p", "DOS \"dir\".\n");
    OpenEdgeComponents components = new OpenEdgeComponents(context.config());
    new LicenseKeySensor(components).execute(context);
    assertTrue(components.getLicenses().isEmpty());

    List<String> warnings = new ArrayList<>();
    // With no license registered, the warning sensor adds nothing; warnings::add collects what it
    // would show.
    new LicenseWarningSensor(LocalServer.platform("SRV-1", "9.9"), warnings::add, components).execute(context);
    assertEquals(List.of(), warnings);
    int before = AbstractCommercialRule.issueCount.get();
    assertEquals(List.of("a.p:1:DOS keyword detected"), Analysis.issues(DosKeyword.class, "a.p", "DOS \"dir\".\n"));
    // Analysis.issues runs every registered rule, so plain is what one run over this source adds
    // to the counter.
    int plain = AbstractCommercialRule.issueCount.get() - before;
    // Issues made from a text range are counted too
    assertEquals(List.of("a.p:1:Trailing white spaces"), Analysis.issues(TrailingWhitespace.class, "a.p", "DOS \"dir\".  \n"));
    // The second run repeats the DOS issue and adds the trailing-space one. With before 5 and
    // plain 1, for example, the counter ends at 5 + 2 + 1 = 8.
    assertEquals(before + 2 * plain + 1, AbstractCommercialRule.issueCount.get());
  }

  @Test
  void lineLimitCountsLinesOfCode() throws Exception {
    SensorContextTester context = Analysis.project(Map.of("sonar.core.id", "SRV-1"), "a.p",
        "/* Header\n   of two lines */\nDOS \"dir\". // list\n\n// end\nMESSAGE \"/* not a comment\".\nQUIT.\n");
    List<String> warnings = new ArrayList<>();
    // Each pass builds a fresh OpenEdgeComponents and registers one license, with a limit of 3
    // lines and then 2. Only the second is below the project's 3 LOC, so one warning collects.
    for (long lines : new long[] {3, 2}) {
      OpenEdgeComponents components = new OpenEdgeComponents(context.config());
      components.registerLicense(new License("SRV-1", SonarProduct.SONARQUBE, "Acme", "rssw-oe-main", LicenseType.COMMERCIAL,
          Long.MAX_VALUE, lines));
      new LicenseWarningSensor(LocalServer.platform("SRV-1", "9.9"), warnings::add, components).execute(context);
    }
    assertEquals(List.of("License is limited to 2 lines of code, while project has 3 LOC. Future versions will block analysis"), warnings);
  }

  @Test
  void evaluationLicenseStopsIssuesAtTheCap() throws Exception {
    SensorContextTester context = Analysis.project(Map.of("sonar.core.id", "SRV-1"), "a.p", "DOS \"dir\".  \n");
    OpenEdgeComponents components = new OpenEdgeComponents(context.config());
    components.registerLicense(new License("SRV-1", SonarProduct.SONARQUBE, "Acme", "rssw-oe-main", LicenseType.EVALUATION,
        Long.MAX_VALUE, 0));
    // The registrar gets the evaluation license looked up by product, server ID and rssw-oe-main,
    // so its rules run under that license.
    OpenEdgeRulesRegistrar registrar = new OpenEdgeRulesRegistrar(context,
        components.getLicense(SonarProduct.SONARQUBE, "SRV-1", "rssw-oe-main"));
    new RiversideChecksRegistration().register(registrar);
    // Setting the shared counter to 10000 puts it at the evaluation cap before the run. The old
    // value goes back in finally, so later tests start from it.
    int before = AbstractCommercialRule.issueCount.getAndSet(10000);
    try {
      registrar.analyze();
      // The file has a DOS keyword and trailing spaces, yet no issue is saved once the counter is
      // at the cap.
      assertTrue(context.allIssues().isEmpty());
      List<String> warnings = new ArrayList<>();
      new LicenseWarningSensor(LocalServer.platform("SRV-1", "9.9"), warnings::add, components).execute(context);
      // The warning sensor reports the cap from the same counter.
      assertEquals(List.of("CABL evaluation license is limited to 10k issues, some issues won't be visible"), warnings);
    } finally {
      AbstractCommercialRule.issueCount.set(before);
    }
  }
}
