/*
 * Lists the licenses known to the server as JSON. The installed ones from the service components
 * are merged with any licenses parsed from the stored sonar.oe.license setting, which is fetched
 * with the local web service client. A parsed license replaces a matching installed one only when
 * it expires later; a matching one that is not newer is dropped. The merged set is sorted with
 * licenseComparator, and each license is written as one object in a licenses array, with its
 * expiration as an ISO date-time and its line limit both as a raw number and as readable text.
 */
package org.sonar.plugins.openedge.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.plugins.openedge.LicenseKeySensor;
import org.sonar.plugins.openedge.api.LicenseRegistration;
import org.sonarqube.ws.Settings.ValuesWsResponse;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.settings.ValuesRequest;

final class LicensesHandler implements RequestHandler
{
    /**
     * Supplies the installed licenses through its components.
     */
    private RiversideRulesWebService service;

    LicensesHandler(RiversideRulesWebService service) {
        this.service = service;
    }

    @Override
    public final void handle(Request request, Response response) {
        try {
            OutputStream stream = response.stream().setStatus(200).setMediaType("application/json").output();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // Both writers close at the end of the block, which flushes the buffered JSON into the
            // response stream.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                 JsonWriter jsonWriter = gson.newJsonWriter(writer)) {
                // Copied into a new HashSet so the merge below can add and remove entries in this
                // set only.
                final Set<LicenseRegistration.License> currentLicenses = new HashSet<>(service.components.getLicenses());

                final ValuesWsResponse values = WsClientFactories.getLocal().newClient(request.localConnector()).settings()
                        .values(new ValuesRequest().setKeys(Arrays.asList("sonar.oe.license")));

                final LicenseCollector collector = new LicenseCollector();
                final int licenseCount = values.getSettingsCount();
                // Only a single returned setting is parsed; with no stored key the count is 0, and
                // only installed licenses are listed.
                if (licenseCount == 1) {
                    final String key = values.getSettings(0).getValue();
                    // The collector gathers the parsed licenses, which are read back from its
                    // licenses field for the merge.
                    LicenseKeySensor.parseLicenseKey(key, collector);
                }
                for (LicenseRegistration.License newLicense : collector.licenses) {
                    // Try to find a matching installed license. If none exists, add license to set. Otherwise
                    // compare the expiration date. Remove the old license if newer one has a later expiration date
                    final LicenseRegistration.License oldLicense = RiversideRulesWebService.findMatchingLicense(currentLicenses, newLicense);
                    if (oldLicense == null) {
                        currentLicenses.add(newLicense);
                    }
                    else {
                        // The comparison is strict, so on an equal expiration the installed
                        // license stays and the parsed one is discarded.
                        if (oldLicense.getExpirationDate() < newLicense.getExpirationDate()) {
                            currentLicenses.remove(oldLicense);
                            currentLicenses.add(newLicense);
                        }
                    }
                }

                jsonWriter.beginObject().name("licenses").beginArray();
                currentLicenses.stream().sorted(RiversideRulesWebService.licenseComparator).forEach(license -> {
                    // Expiration is held in milliseconds. Dividing by 1000 drops the sub-second
                    // part before the UTC conversion, and the text is printed without an offset.
                    String expiration = LocalDateTime.ofEpochSecond(license.getExpirationDate() / 1000, 0, ZoneOffset.UTC)
                            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                    String lines = license.getLines() + "";
                    // Readable form of the limit: 0 means no limit, and one million or more is
                    // shown in whole millions by integer division, so 2,500,000 becomes 2M while
                    // 999,999 stays as digits.
                    if (license.getLines() == 0) {
                        lines = "No limit";
                    }
                    else if (license.getLines() >= 1_000_000) {
                        lines = license.getLines() / 1_000_000 + "M";
                    }
                    // The lambda cannot throw IOException, so a write failure is logged and the
                    // remaining licenses are still written.
                    try {
                        jsonWriter.beginObject()
                                .name("permanentId").value(license.getPermanentId())
                                .name("product").value(license.getProduct().toString())
                                .name("customer").value(license.getCustomerName())
                                .name("repository").value(license.getRepositoryName())
                                .name("type").value(license.getType().name())
                                .name("expiration").value(expiration)
                                .name("lines").value(license.getLines())
                                .name("lines2").value(lines)
                                .endObject();
                    }
                    catch (IOException ioe) {
                        RiversideRulesWebService.logger.error("Unable to write license", ioe);
                    }
                });
                jsonWriter.endArray().endObject();
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
