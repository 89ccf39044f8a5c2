/*
 * Builds a signed summary of this server. It asks the local system info web service for its JSON
 * report and takes line counts from the optional Statistics section or, when that section is
 * absent, from RiversideRulesWebService.countLines. It packs these with the edition, server id and
 * version into a ServerInfo. Once all of that succeeds, the response is opened and one JSON object
 * is written with those values, the database and plugin versions, and a base64url signature made
 * by ServerInfo.sign with the service's signer.
 */
package org.sonar.plugins.openedge.web;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

final class ServerInfoHandler implements RequestHandler
{
    private RiversideRulesWebService service;

    ServerInfoHandler(RiversideRulesWebService service) {
        this.service = service;
    }

    @Override
    public final void handle(Request request, Response response) {
        try {
            final WsClient client = WsClientFactories.getLocal().newClient(request.localConnector());
            final String info = client.system().info();
            final JSONObject jsonInfo = new JSONObject(info);
            final boolean hasStats = jsonInfo.has("Statistics");
            // System, Database and Plugins are required: getJSONObject throws when one is missing,
            // and the throwable is rethrown from handle.
            final JSONObject statistics = hasStats ? jsonInfo.getJSONObject("Statistics") : null;
            final JSONObject system = jsonInfo.getJSONObject("System");
            final JSONObject database = jsonInfo.getJSONObject("Database");
            final JSONObject plugins = jsonInfo.getJSONObject("Plugins");
            final int ncloc, oeLines;
            if (hasStats) {
                // optInt returns 0 when ncloc is missing.
                ncloc = statistics.optInt("ncloc");
                int oeNcloc = 0;
                // The OE line count is the sum of entries whose language is oe or oedb in any
                // letter case. For example, oe 1200 and OEDB 300 give 1500, while a java entry is
                // skipped. getJSONArray and getInt throw if the array or an entry's ncloc is
                // missing.
                for (int i = 0; i < statistics.getJSONArray("nclocByLanguage").length(); i++) {
                    final JSONObject entry = statistics.getJSONArray("nclocByLanguage").getJSONObject(i);
                    if ("oe".equalsIgnoreCase(entry.optString("language")) || "oedb".equalsIgnoreCase(entry.optString("language"))) {
                        oeNcloc += entry.getInt("ncloc");
                    }
                }
                oeLines = oeNcloc;
            }
            else {
                // Without statistics, lines are counted through the same local client.
                LineCounts counts = RiversideRulesWebService.countLines(client);
                ncloc = counts.totalLines;
                oeLines = counts.oeLines;
            }

            // Format version is fixed at 2, and the edition falls back to community without
            // statistics. The date uses the local offset with '+' replaced by 'P', so +02:00 is
            // written as P02:00, while a negative offset keeps its '-' and UTC prints as Z.
            final RiversideRulesWebService.ServerInfo serverInfo = new RiversideRulesWebService.ServerInfo(2,
                                                         hasStats ? statistics.optString("edition") : "community",
                                                         ncloc,
                                                         oeLines,
                                                         system.optString("Server ID"),
                                                         system.optString("Version"),
                                                         ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME).replace('+', 'P'));
            // Status and media type are set only here, after all data has been gathered, so a
            // failure above throws before any output is started.
            OutputStream stream = response.stream().setStatus(200).setMediaType("application/json").output();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                 JsonWriter jsonWriter = gson.newJsonWriter(writer)) {
                // Missing database or plugin entries come out as empty strings because optString
                // is used.
                jsonWriter
                        .beginObject()
                        .name("format").value(serverInfo.formatVersion)
                        .name("edition").value(serverInfo.edition)
                        .name("ncloc").value(serverInfo.ncloc)
                        .name("serverid").value(serverInfo.serverId)
                        .name("version").value(serverInfo.sqVersion)
                        .name("oencloc").value(serverInfo.oeNcloc)
                        .name("date").value(serverInfo.date)
                        .name("db").value(database.optString("Database"))
                        .name("oeplugin-version").value(plugins.optString("openedge"))
                        .name("rsswplugin-version").value(plugins.optString("rsswrules"))
                        .name("sig").value(BaseEncoding.base64Url().omitPadding().encode(serverInfo.sign(service.signer)))
                        .endObject();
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
