/*
 * Reports per-project line counts with a signature. It first runs a command task built from the
 * server id and allows it at most three seconds. It then gathers the project counts through the
 * local web service client. The counts are joined into a text message that is signed with the
 * service's shared signer, and the JSON reply lists each project followed by the signature in sig.
 */
package org.sonar.plugins.openedge.web;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

final class UninstallProjectsHandler implements RequestHandler
{
    private RiversideRulesWebService service;

    UninstallProjectsHandler(RiversideRulesWebService service) {
        this.service = service;
    }

    @Override
    public final void handle(Request request, Response response) {
        try {
            OutputStream stream = response.stream().setStatus(200).setMediaType("application/json").output();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            final WsClient client = WsClientFactories.getLocal().newClient(request.localConnector());
            // With a server id of abc, the arguments read squninstall,sid=abc num=1.
            final String arguments = String.format("squninstall,sid=%1$s num=1", service.components.getServerId());

            // Run the command task, waiting at most three seconds for it
            ExecutorService pool = Executors.newSingleThreadExecutor();
            try {
                // invokeAll cancels the task at the timeout and keeps any exception inside the
                // ignored Future, so the statistics are reported whatever the task does.
                pool.invokeAll(Arrays.asList(RiversideRulesWebService.newCommandTask(arguments)), 3, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            finally {
                pool.shutdown();
            }

            // First get project stats
            List<ProjectCounts> counts = RiversideRulesWebService.collectProjectStats(client);
            // Each project becomes name:ncloc:oencloc, joined by ';'. For example, a with 100 and
            // 40 plus b with 50 and 0 gives a:100:40;b:50:0, and an empty list signs an empty
            // message.
            String message = counts.stream()
                    .map(count -> count.project + ":" + count.ncloc + ":" + count.oencloc)
                    .collect(Collectors.joining(";"));

            String signature;
            // The signer is also used by ServerInfoHandler. Update then sign is a two-step
            // sequence on one object, so the lock keeps another thread from adding its data
            // between the two calls.
            synchronized (service.signer) {
                // getBytes uses the platform default charset, so the signed bytes for non-ASCII
                // project names depend on it.
                service.signer.update(message.getBytes());
                signature = BaseEncoding.base64Url().omitPadding().encode(service.signer.sign());
            }
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
                 JsonWriter jsonWriter = gson.newJsonWriter(writer)) {
                jsonWriter.beginObject();
                jsonWriter.name("projects");
                jsonWriter.beginArray();
                for (ProjectCounts c : counts) {
                    jsonWriter.beginObject()
                            .name("project").value(c.project)
                            .name("ncloc").value(c.ncloc)
                            .name("oencloc").value(c.oencloc)
                            .endObject();
                }
                jsonWriter.endArray();
                // The signature follows the array and covers exactly the values listed in it, in
                // the same order.
                jsonWriter.name("sig").value(signature);
                jsonWriter.endObject();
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
