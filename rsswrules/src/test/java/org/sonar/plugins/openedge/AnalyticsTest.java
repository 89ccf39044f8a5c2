/*
 * Captures the HTTP records that PingServerStartHandler and OpenEdgePostCETask send, by pointing
 * the JVM's HTTP proxy settings at an HttpServer on a local port. Each test starts a fresh
 * listener that stores "host body" for every request it receives. The proxy properties are set
 * after the listener starts and cleared before it stops.
 */
package org.sonar.plugins.openedge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonar.api.ce.posttask.PostProjectAnalysisTaskTester;
import org.sonar.server.ws.LocalServer;

/**
 * The analytics records, received by a local listener that the analytics host name is routed to.
 */
class AnalyticsTest {
  /**
   * Written by the listener's handler thread and read by the test thread, hence a thread-safe
   * list.
   */
  private final List<String> received = new CopyOnWriteArrayList<>();
  private HttpServer listener;

  @BeforeEach
  void listen() throws Exception {
    // Port 0 lets the system choose a free port, which is read back for the proxy setting below.
    listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    listener.createContext("/", exchange -> {
      // A request sent through a proxy carries the full URL, so getHost() gives the target host
      // name (stats.example in the expectations) rather than 127.0.0.1.
      received.add(exchange.getRequestURI().getHost() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
      // Status 204 with length -1 answers without a body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    listener.start();
    // These system properties route plain-HTTP URL connections made in this JVM through the
    // listener.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(listener.getAddress().getPort()));
  }

  @AfterEach
  void stop() {
    // Cleared so that later tests do not send HTTP through a port that is about to close.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    listener.stop(0);
  }

  @Test
  void serverStartRecord() {
    new PingServerStartHandler().onServerStart(LocalServer.platform("SRV-1", "9.9"));
    // The server ID and version given to the platform appear as sid and version in the single
    // record sent.
    assertEquals(List.of("stats.example sqstart,sid=SRV-1 version=\"9.9\",oeversion=\"stand-in\",rulesversion=\"1.0.0\""), received);
  }

  @Test
  void analysisRecordOnlyWithLinesOfCode() {
    OpenEdgePostCETask task = new OpenEdgePostCETask(LocalServer.platform("SRV-1", "9.9"));
    // Two analyses run, one with 0 lines of code and one with 120. The expectation holds one
    // record, so the run with ncloc 0 sends nothing.
    for (String ncloc : new String[] {"0", "120"}) {
      PostProjectAnalysisTaskTester.of(task)
          .withCeTask(PostProjectAnalysisTaskTester.newCeTaskBuilder().setId("t").setStatus(org.sonar.api.ce.posttask.CeTask.Status.SUCCESS).build())
          .withProject(PostProjectAnalysisTaskTester.newProjectBuilder().setUuid("u").setKey("my-project").setName("p").build())
          .withScannerContext(PostProjectAnalysisTaskTester.newScannerContextBuilder().addProperties(java.util.Map.of("sonar.oe.ncloc", ncloc)).build())
          .at(new java.util.Date()).withAnalysisUuid("a").execute();
    }
    // The project key is sent only as the MD5 of its chars (hashUnencodedChars), not as plain
    // text.
    assertEquals(List.of("stats.example rules,project=" + com.google.common.hash.Hashing.md5().hashUnencodedChars("my-project")
        + ",sid=SRV-1 ncloc=120"), received);
  }
}
