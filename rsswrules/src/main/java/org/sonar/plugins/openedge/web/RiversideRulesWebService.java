/*
 * Registers four internal actions under api/rsswrules and passes this service to each handler,
 * which then shares its components, its signer and the static helpers. The constructor creates a
 * fresh RSA key pair and keeps only a signer holding its private key. The helpers validate license
 * keys through LicenseKeySensor.readLicense, find a license with the same product, customer and
 * repository, and sum the line counts of the server's projects from its web API. ServerInfo signs
 * server information with the shared signer.
 */
package org.sonar.plugins.openedge.web;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.server.ws.WebService;
import org.sonar.plugins.openedge.LicenseKeySensor;
import org.sonar.plugins.openedge.PingServerStartHandler;
import org.sonar.plugins.openedge.api.LicenseRegistration;
import org.sonar.plugins.openedge.foundation.OpenEdgeComponents;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.Projects;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.projects.SearchRequest;

/**
 * Web service of the plugin: licenses, license submission, server information and the line counts
 * of the projects on uninstall.
 */
public class RiversideRulesWebService implements WebService
{
    /**
     * Package-visible, so the handlers of this package can log through it.
     */
    static final Logger logger = LoggerFactory.getLogger(RiversideRulesWebService.class);

    // JSON key names of the license submission answer
    static final byte[] resultKeyBytes = {114, 101, 115, 117, 108, 116};
    static final byte[] messageKeyBytes = {109, 101, 115, 115, 97, 103, 101};

    // Same product, customer and repository first, then the latest expiration
    static final Comparator<LicenseRegistration.License> licenseComparator = Comparator
            .comparing((LicenseRegistration.License lic) -> String.valueOf(lic.getProduct()))
            .thenComparing(lic -> String.valueOf(lic.getCustomerName()))
            .thenComparing(lic -> String.valueOf(lic.getRepositoryName()))
            .thenComparingLong(LicenseRegistration.License::getExpirationDate)
            .thenComparing(lic -> String.valueOf(lic.getPermanentId()));

    final OpenEdgeComponents components;
    /**
     * One Signature object is shared by every request. ServerInfo.sign locks on it because the
     * object holds state between update and sign.
     */
    final Signature signer;

    public RiversideRulesWebService(OpenEdgeComponents components) {
        this.components = components;
        try {
            // The key pair lives as long as the service; it is stored nowhere
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.signer = Signature.getInstance("SHA256withRSA");
            // Only the private key is kept, inside the signer. The public key is not stored by
            // this class.
            this.signer.initSign(generator.generateKeyPair().getPrivate());
        }
        catch (GeneralSecurityException caught) {
            // Unchecked, so the constructor declares no exception; no service exists without a
            // working signer.
            throw new IllegalStateException("Unable to create the signer", caught);
        }
    }

    @Override
    public void define(Context context) {
        NewController controller = context.createController("api/rsswrules").setDescription("OpenEdge rules");
        controller.createAction("licenses").setSince("1.0").setDescription("Installed licenses").setInternal(true)
                .setHandler(new LicensesHandler(this));
        // Declared as POST, so GET requests to this action are refused.
        NewAction submit = controller.createAction("submit").setSince("1.0").setDescription("Submit a license key").setPost(true)
                .setInternal(true).setHandler(new LicenseSubmitHandler(this));
        // Required, so a request without it fails before the handler runs.
        submit.createParam("license").setDescription("License key").setRequired(true);
        controller.createAction("serverinfo").setSince("1.0").setDescription("Server information").setInternal(true)
                .setHandler(new ServerInfoHandler(this));
        controller.createAction("uninstall").setSince("1.0").setDescription("Line counts of the projects").setPost(true)
                .setInternal(true).setHandler(new UninstallProjectsHandler(this));
        // Must come after the last createAction, so that the controller is registered with all
        // four actions.
        controller.done();
    }

    static Callable<Void> newCommandTask(String body) {
        // Lets the handlers build the analytics task without depending on PingServerStartHandler
        // themselves. The body is passed on as is.
        return PingServerStartHandler.createAnalyticsTask(body);
    }

    /**
     * @throws IllegalArgumentException When the key is empty, malformed or doesn't verify
     */
    static void validateLicense(String key) {
        // Trimming first matters, because split on a leading blank gives an empty first entry,
        // which readLicense would reject as malformed.
        if (key.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty license key");
        }
        for (String entry : key.trim().split("\\s+")) {
            // Unlike parseLicenseKey, the first bad entry throws and ends the check. "A.B C" fails
            // on C, which has no period.
            LicenseKeySensor.readLicense(entry);
        }
    }

    /**
     * The license of the same product, customer and repository, or null.
     */
    static LicenseRegistration.License findMatchingLicense(Collection<LicenseRegistration.License> licenses,
            LicenseRegistration.License license) {
        // Takes the first match in the collection's iteration order. Objects.equals lets two null
        // repository names match.
        return licenses.stream()
                .filter(lic -> Objects.equals(lic.getProduct(), license.getProduct())
                        && Objects.equals(lic.getCustomerName(), license.getCustomerName())
                        && Objects.equals(lic.getRepositoryName(), license.getRepositoryName()))
                .findFirst().orElse(null);
    }

    static LineCounts countLines(WsClient client) {
        LineCounts counts = new LineCounts();
        for (ProjectCounts project : collectProjectStats(client)) {
            counts.totalLines += project.ncloc;
            counts.oeLines += project.oencloc;
        }
        return counts;
    }

    /**
     * Lines of code of each project, and those in OpenEdge files (languages oe and oedb).
     */
    static List<ProjectCounts> collectProjectStats(WsClient client) {
        List<ProjectCounts> list = new ArrayList<>();
        // A single search call with page size 500, so at most 500 projects are counted.
        Projects.SearchWsResponse projects = client.projects().search(new SearchRequest().setPs("500"));
        for (Projects.SearchWsResponse.Component project : projects.getComponentsList()) {
            // Each project gets a record even when the measures below are missing.
            ProjectCounts counts = new ProjectCounts(project.getKey());
            // One measures request per project, asking for both metrics at once.
            Measures.ComponentWsResponse measures = client.measures().component(new ComponentRequest()
                    .setComponent(project.getKey()).setMetricKeys(Arrays.asList("ncloc", "ncloc_language_distribution")));
            for (Measures.Measure measure : measures.getComponent().getMeasuresList()) {
                if ("ncloc".equals(measure.getMetric())) {
                    counts.ncloc = Integer.parseInt(measure.getValue());
                }
                else if ("ncloc_language_distribution".equals(measure.getMetric())) {
                    // For instance "oe=120;oedb=10;xml=5"
                    for (String language : measure.getValue().split(";")) {
                        String[] pair = language.split("=");
                        // Malformed pieces are skipped. For the example above, oe and oedb give
                        // 120 + 10 = 130, and xml is ignored.
                        if (pair.length == 2 && ("oe".equals(pair[0]) || "oedb".equals(pair[0]))) {
                            counts.oencloc += Integer.parseInt(pair[1]);
                        }
                    }
                }
            }
            list.add(counts);
        }
        return list;
    }

    /**
     * Server information, and its signature.
     */
    static final class ServerInfo
    {
        /**
         * All fields are final and set only by the constructor, so an instance always signs the
         * same data.
         */
        final int formatVersion;
        final String edition;
        final int ncloc;
        final int oeNcloc;
        final String serverId;
        final String sqVersion;
        final String date;

        ServerInfo(int formatVersion, String edition, int ncloc, int oeNcloc, String serverId, String sqVersion,
                String date) {
            this.formatVersion = formatVersion;
            this.edition = edition;
            this.ncloc = ncloc;
            this.oeNcloc = oeNcloc;
            this.serverId = serverId;
            this.sqVersion = sqVersion;
            this.date = date;
        }

        byte[] sign(Signature signer) throws SignatureException {
            // The order differs from the field order: oeNcloc comes after sqVersion. The values 1,
            // "E", 500, "S", "V", 40 and "D" give "1:E:500:S:V:40:D", and a verifier must rebuild
            // exactly this string.
            String data = String.join(":", Integer.toString(formatVersion), edition, Integer.toString(ncloc),
                    serverId, sqVersion, Integer.toString(oeNcloc), date);
            // The lock keeps concurrent requests from mixing their data in the shared signer.
            // sign() also resets the signer for its next use.
            synchronized (signer) {
                signer.update(data.getBytes(StandardCharsets.UTF_8));
                return signer.sign();
            }
        }
    }
}
