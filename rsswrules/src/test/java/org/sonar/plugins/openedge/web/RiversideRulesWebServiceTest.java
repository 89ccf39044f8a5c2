/*
 * Exercises the api/rsswrules web actions licenses, submit, serverinfo and uninstall through
 * LocalServer. LocalServer supplies the system-info JSON, the settings and the projects, and each
 * answer is read as JSON. The tests also call the static licenseComparator and findMatchingLicense
 * directly. Every test gets a fresh OpenEdgeComponents for server ID SRV-1, so the licenses a test
 * registers are what the licenses action lists.
 */
package org.sonar.plugins.openedge.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.sonar.api.SonarProduct;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;
import org.sonar.plugins.openedge.api.LicenseRegistration.License;
import org.sonar.plugins.openedge.api.LicenseRegistration.LicenseType;
import org.sonar.plugins.openedge.foundation.OpenEdgeComponents;
import org.sonar.server.ws.LocalServer;

class RiversideRulesWebServiceTest {
  /**
   * System info without its closing brace: tests append either "}" alone or a Statistics section
   * followed by "}".
   */
  private static final String INFO = "{\"System\":{\"Server ID\":\"SRV-1\",\"Version\":\"9.9\"},\"Database\":{\"Database\":\"H2\"},"
      + "\"Plugins\":{\"openedge\":\"2.20\",\"rsswrules\":\"1.0.0\"}";
  /**
   * A commercial license expiring at 1_500 with a line limit of 0. The licenses test expects
   * 1970-01-01T00:00:01 for it, which is 1500 ms cut to whole seconds.
   */
  private static final License HOST_LICENSE = new License("SRV-1", SonarProduct.SONARQUBE, "Acme", "rssw-oe-main",
      LicenseType.COMMERCIAL, 1_500L, 0);

  private final OpenEdgeComponents components = new OpenEdgeComponents(new MapSettings().setProperty("sonar.core.id", "SRV-1").asConfig());
  private final RiversideRulesWebService service = new RiversideRulesWebService(components);

  /**
   * Defines the service anew on each call and takes the handler of the action under api/rsswrules.
   * It runs that handler with a request built from params (name, value ...) and fails unless the
   * status is 200, before parsing the body.
   */
  private JSONObject call(String action, LocalServer server, String... params) throws Exception {
    WebService.Context context = new WebService.Context();
    service.define(context);
    Request request = server.request(params);
    LocalServer.Answer answer = new LocalServer.Answer();
    context.controller("api/rsswrules").action(action).handler().handle(request, answer);
    assertEquals(200, answer.getStatus());
    return new JSONObject(answer.getBody());
  }

  @Test
  void licensesListsTheHostLicensesAndTheStoredKey() throws Exception {
    components.registerLicense(HOST_LICENSE);
    LocalServer server = new LocalServer(INFO + "}");
    // A stored key sits next to the registered host license. The list still holds only that
    // license, so the stored key adds no entry.
    server.getSettings().put("sonar.oe.license", "bm90LWEta2V5.c2lnbmF0dXJl");
    JSONObject licenses = call("licenses", server);
    assertEquals(1, licenses.getJSONArray("licenses").length());
    JSONObject lic = licenses.getJSONArray("licenses").getJSONObject(0);
    assertEquals("Acme", lic.getString("customer"));
    assertEquals("1970-01-01T00:00:01", lic.getString("expiration"));
    // A line limit of 0 shows as No limit.
    assertEquals("No limit", lic.getString("lines2"));
  }

  @Test
  void submitRejectsMissingAndUnverifiedKeys() throws Exception {
    LocalServer server = new LocalServer(INFO + "}");
    // The JSON key names for result and message are read from the service's byte arrays rather
    // than written out here.
    String result = new String(RiversideRulesWebService.resultKeyBytes);
    String message = new String(RiversideRulesWebService.messageKeyBytes);
    // Without a license parameter, the call throws instead of returning an answer.
    assertThrows(IllegalStateException.class, () -> call("submit", server));
    // A key made of only a space is treated as empty.
    assertEquals("Empty license key", call("submit", server, "license", " ").getString(message));
    JSONObject malformed = call("submit", server, "license", "not a key");
    // Result code 2 for a key without separate data and signature parts.
    assertEquals(2, malformed.getInt(result));
    assertEquals("Malformed license key: data and signature expected", malformed.getString(message));
    // The key has both parts, but its signature does not verify.
    JSONObject unverified = call("submit", server, "license", "bm90LWEta2V5.c2lnbmF0dXJl");
    assertEquals("Invalid license key: the signature can't be verified", unverified.getString(message));
    // No rejected key is written to the server settings.
    assertTrue(server.getSettings().isEmpty());
  }

  @Test
  void serverInfoWithAndWithoutStatistics() throws Exception {
    // With a Statistics section the counts come from it: oencloc is oe 300 plus oedb 20 = 320,
    // with js left out. The other values come from System, Database and Plugins.
    JSONObject withStats = call("serverinfo", new LocalServer(INFO + ",\"Statistics\":{\"edition\":\"developer\",\"ncloc\":500,"
        + "\"nclocByLanguage\":[{\"language\":\"oe\",\"ncloc\":300},{\"language\":\"oedb\",\"ncloc\":20},{\"language\":\"js\",\"ncloc\":180}]}}"));
    assertEquals(List.of("developer", 500, 320, "SRV-1", "9.9", "H2", "2.20"), List.of(withStats.get("edition"),
        withStats.get("ncloc"), withStats.get("oencloc"), withStats.get("serverid"), withStats.get("version"),
        withStats.get("db"), withStats.get("oeplugin-version")));
    // Without Statistics the edition is community and the counts add up the projects. That gives
    // ncloc 100 + 50 = 150 and oencloc 60 + 30 + 5 = 95, from oe and oedb only.
    LocalServer server = new LocalServer(INFO + "}");
    server.addProject("a", 100, "oe=60;xml=40");
    server.addProject("b", 50, "oe=30;oedb=5;java=15");
    JSONObject counted = call("serverinfo", server);
    assertEquals(List.of("community", 150, 95), List.of(counted.get("edition"), counted.get("ncloc"), counted.get("oencloc")));
    // Checks only that a signature of some length is present, not its value.
    assertTrue(counted.getString("sig").length() > 300);
  }

  @Test
  void uninstallListsTheProjectLineCounts() throws Exception {
    LocalServer server = new LocalServer(INFO + "}");
    server.addProject("a", 100, "oe=60;xml=40");
    server.addProject("b", 50, "oe=30;oedb=5;java=15");
    JSONObject projects = call("uninstall", server);
    // Per project, oencloc counts oe and oedb: 60 for a, and 30 + 5 = 35 for b.
    assertEquals("a:100:60;b:50:35", projects.getJSONArray("projects").toList().stream()
        .map(o -> ((java.util.Map<?, ?>) o).get("project") + ":" + ((java.util.Map<?, ?>) o).get("ncloc") + ":"
            + ((java.util.Map<?, ?>) o).get("oencloc"))
        .collect(Collectors.joining(";")));
    // The signature covers the project counts
    assertNotEquals(call("uninstall", new LocalServer(INFO + "}")).getString("sig"), projects.getString("sig"));
  }

  @Test
  void licenseComparatorAndMatching() {
    License older = new License("SRV-1", SonarProduct.SONARQUBE, "Acme", "rssw-oe-main", LicenseType.COMMERCIAL, 1_000L, 0);
    License other = new License("SRV-1", SonarProduct.SONARQUBE, "Beta", "rssw-oe-main", LicenseType.EVALUATION, 500L, 0);
    // Sorted, the two Acme commercial licenses come first, 1000 before 1500. The Beta evaluation
    // license comes last, although it expires earliest.
    assertEquals(List.of(older, HOST_LICENSE, other),
        List.of(other, HOST_LICENSE, older).stream().sorted(RiversideRulesWebService.licenseComparator).collect(Collectors.toList()));
    // Looking for older gives HOST_LICENSE, which shares its server, product, customer, key and
    // type but not its expiration. Other differs in customer and type.
    assertEquals(HOST_LICENSE, RiversideRulesWebService.findMatchingLicense(List.of(other, HOST_LICENSE), older));
    // The fields are the same except for the SonarLint product, so nothing matches and the result
    // is null.
    assertEquals(null, RiversideRulesWebService.findMatchingLicense(List.of(HOST_LICENSE),
        new License("SRV-1", SonarProduct.SONARLINT, "Acme", "rssw-oe-main", LicenseType.COMMERCIAL, 1_000L, 0)));
  }
}
