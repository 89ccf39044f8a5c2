/*
 * Sends one analytics record when the server starts. The record holds the server id, the server
 * version and the versions of two plugins. Each plugin version is the first line of a text
 * resource loaded through that plugin's own class loader. The record is posted by the task from
 * createAnalyticsTask, with a three-second limit. The post-analysis task reuses that same task.
 */
package org.sonar.plugins.openedge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.sonar.api.platform.Server;
import org.sonar.api.platform.ServerStartHandler;
import org.sonar.plugins.openedge.foundation.OpenEdgeMetrics;

public class PingServerStartHandler implements ServerStartHandler {

  @Override
  public void onServerStart(Server server) {

    final String oeVersion = readPluginVersion(OpenEdgeMetrics.class.getClassLoader(), "sonar-openedge.txt");
    final String oerulesVersion = readPluginVersion(this.getClass().getClassLoader(), "sonar-openedge-rules.txt");
    final String body = String.format("sqstart,sid=%1$s version=\"%2$s\",oeversion=\"%3$s\",rulesversion=\"%4$s\"", server.getId(), server.getVersion(), oeVersion, oerulesVersion);

    ExecutorService es = Executors.newSingleThreadExecutor();
    try {
      es.invokeAll(Arrays.asList(createAnalyticsTask(body)), 3L, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    } finally {
      es.shutdown();
    }
  }

  /**
   * Returns the first line of the resource, or null if the resource is empty. On an IOException it
   * returns the file name followed by "_not_found".
   */
  private static String readPluginVersion(ClassLoader cl, String file) {
    String retVal = "";

    try (InputStream in = cl.getResourceAsStream(file);
         Reader isr = new InputStreamReader(in);
         BufferedReader reader = new BufferedReader(isr)) {
      retVal = reader.readLine();
    } catch (IOException caught) {
      retVal = file + "_not_found";
    }

    return retVal;
  }

  /**
   * Builds a task that POSTs the body once to the statistics endpoint. Any I/O failure is
   * swallowed, so callers never see an error from the request.
   */
  public static Callable<Void> createAnalyticsTask(final String body) {
    return new Callable<Void>() {

      @Override
      public Void call() throws Exception {
        try {
          URL url = new URL("http://stats.example/write?db=sonar");
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("POST");
          // Connecting and reading are each limited to 2 seconds, which keeps them inside the
          // caller's 3-second wait.
          connection.setConnectTimeout(2000);
          connection.setReadTimeout(2000);
          // Output must be enabled before getOutputStream can send the request body.
          connection.setDoOutput(true);

          DataOutputStream out = new DataOutputStream(connection.getOutputStream());
          // writeBytes keeps only the low byte of each char.
          out.writeBytes(body);
          out.flush();
          out.close();

          // Reading the response code completes the exchange. The code itself is discarded.
          connection.getResponseCode();
        } catch (java.io.IOException exIgnored) {
          // Sending analytics is best effort, failures are ignored
        }

        return null;
      }

    };
  }

}
