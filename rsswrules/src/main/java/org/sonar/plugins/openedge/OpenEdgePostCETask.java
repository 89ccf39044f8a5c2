/*
 * Runs after a project's analysis finishes. It reads the "sonar.oe.ncloc" scanner property. When
 * that value is non-empty and not "0", it builds one text record with an MD5 of the project key,
 * the server id and the line count. It then posts the record through the task built by
 * PingServerStartHandler.createAnalyticsTask and waits at most three seconds.
 */
package org.sonar.plugins.openedge;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.ce.posttask.PostProjectAnalysisTask;
import org.sonar.api.platform.Server;

public class OpenEdgePostCETask implements PostProjectAnalysisTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(OpenEdgePostCETask.class);

  private final Server server;

  public OpenEdgePostCETask(Server server) {
    this.server = server;
  }

  @Override
  public void finished(ProjectAnalysis analysis) {
    String ncloc = analysis.getScannerContext().getProperties().get("sonar.oe.ncloc");
    if (!Strings.isNullOrEmpty(ncloc) && !"0".equals(ncloc)) {

      // Only the MD5 digest of the project key leaves the server, not the key itself.
      String md5Project = Hashing.md5().hashUnencodedChars(analysis.getProject().getKey()).toString();
      String body = String.format("rules,project=%1$s,sid=%2$s ncloc=%3$s", md5Project, server.getId(), ncloc);
      LOGGER.info("Analysis of project completed - Sending analytics {}", body);

      ExecutorService es = Executors.newSingleThreadExecutor();
      try {
        // invokeAll cancels the task if it has not finished within 3 seconds, so this call blocks
        // for at most that long.
        es.invokeAll(Arrays.asList(PingServerStartHandler.createAnalyticsTask(body)), 3L, TimeUnit.SECONDS);
      } catch (InterruptedException ignored) {
        // Restores the interrupt flag so callers further up can still see the interruption.
        Thread.currentThread().interrupt();
      } finally {
        es.shutdown();
      }

    } else {
      LOGGER.info("No analytics data");
    }
  }

}
