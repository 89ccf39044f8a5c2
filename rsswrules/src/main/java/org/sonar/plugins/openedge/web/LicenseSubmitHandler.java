/*
 * Handles a license submission. It first runs a command task built from the server id and allows
 * it at most three seconds. It then reads the license parameter, checks it and, when it is valid,
 * stores it in the sonar.oe.license setting through the local web service client. Each reply is
 * one JSON object with two fields whose names come from byte arrays on RiversideRulesWebService: a
 * result of 0 on success, 1 for a missing value or 2 for a rejected key, plus a message.
 */
package org.sonar.plugins.openedge.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.settings.SetRequest;

final class LicenseSubmitHandler implements RequestHandler
{
    /**
     * Shared web service whose components supply the server id used in the command arguments.
     */
    private RiversideRulesWebService service;

    LicenseSubmitHandler(RiversideRulesWebService service) {
        this.service = service;
    }

    @Override
    public final void handle(Request request, Response response) {
        try {
            OutputStream stream = response.stream().setStatus(200).setMediaType("application/json").output();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The server id fills the %1$s slot, so an id of abc gives sqinstall,sid=abc num=1.
            final String arguments = String.format("sqinstall,sid=%1$s num=1", service.components.getServerId());
            // Run the command task, waiting at most three seconds for it
            ExecutorService pool = Executors.newSingleThreadExecutor();
            try {
                // invokeAll cancels the task if it has not finished within the timeout, and any
                // exception it throws stays inside the ignored Future, so neither a slow task nor
                // a failing one stops the submission.
                pool.invokeAll(Arrays.asList(RiversideRulesWebService.newCommandTask(arguments)), 3, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag and carries on with the submission instead of
                // aborting it.
                Thread.currentThread().interrupt();
            }
            finally {
                // shutdown does not wait; the pool thread ends once the task finishes or is
                // cancelled.
                pool.shutdown();
            }
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                 JsonWriter jsonWriter = gson.newJsonWriter(writer)){
                final String licKey = request.getParam("license").getValue();
                RiversideRulesWebService.logger.info("Submitted license key: {}", licKey);
                // A null value yields result 1, and nothing is saved.
                if (licKey == null) {
                    jsonWriter.beginObject().name(new String(RiversideRulesWebService.resultKeyBytes)).value(1L)
                            .name(new String(RiversideRulesWebService.messageKeyBytes)).value("Illegal license value")
                            .endObject();
                    return;
                }
                // Check if valid key, else return with error
                try {
                    // A bad key is reported only through IllegalArgumentException, and its message
                    // goes to the client with result 2.
                    RiversideRulesWebService.validateLicense(licKey);
                }
                catch (IllegalArgumentException iae) {
                    jsonWriter.beginObject().name(new String(RiversideRulesWebService.resultKeyBytes)).value(2L)
                            .name(new String(RiversideRulesWebService.messageKeyBytes)).value(iae.getMessage())
                            .endObject();
                    return;
                }
                // If valid license key:
                // Save license key in server config
                WsClientFactories.getLocal().newClient(request.localConnector()).settings()
                        .set(new SetRequest().setKey("sonar.oe.license").setValue(licKey));
                // Result 0 with an empty message is written only after the setting call returned
                // without throwing.
                jsonWriter.beginObject().name(new String(RiversideRulesWebService.resultKeyBytes)).value(0L)
                        .name(new String(RiversideRulesWebService.messageKeyBytes)).value("")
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
