// Stand-in for the OpenEdge plug-in's shared components: the licences the host holds, the server
// id and the lines of code of the analysis.
package org.sonar.plugins.openedge.foundation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.sonar.api.SonarProduct;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.config.Configuration;
import org.sonar.api.scanner.ScannerSide;
import org.sonar.api.server.ServerSide;
import org.sonar.plugins.openedge.api.LicenseRegistration.License;

@ScannerSide
@ServerSide
public class OpenEdgeComponents {
  private final Configuration config;
  private final List<License> licenses = new ArrayList<>();
  private long ncLoc;

  public OpenEdgeComponents(Configuration config) {
    this.config = config;
  }

  public void registerLicense(License license) {
    licenses.add(license);
  }

  public Collection<License> getLicenses() {
    return licenses;
  }

  /**
   * The newest licence of this server for the product and rule repository, or null.
   */
  public License getLicense(SonarProduct product, String serverId, String repositoryKey) {
    return licenses.stream() //
        .filter(lic -> lic.getProduct() == product && repositoryKey.equals(lic.getRepositoryName())
            && serverId != null && serverId.equals(lic.getPermanentId())) //
        .max(Comparator.comparingLong(License::getExpirationDate)) //
        .orElse(null);
  }

  public String getServerId() {
    return config.get("sonar.core.id").orElse("");
  }

  /**
   * Counts the lines of code of the analysis' ABL files: lines that hold more than blanks and comments.
   */
  public void init(SensorContext context) {
    long count = 0;
    for (InputFile file : context.fileSystem().inputFiles(context.fileSystem().predicates().hasLanguage("oe"))) {
      try {
        count += linesOfCode(file.contents());
      } catch (IOException caught) {
        throw new UncheckedIOException(caught);
      }
    }
    ncLoc = count;
  }

  private static long linesOfCode(String text) {
    long count = 0;
    int depth = 0;
    char quote = 0;
    boolean code = false;
    for (int zz = 0; zz < text.length(); zz++) {
      char c = text.charAt(zz);
      char next = zz + 1 < text.length() ? text.charAt(zz + 1) : 0;
      if (c == '\n') {
        count += code ? 1 : 0;
        code = false;
      } else if (quote != 0) {
        // A tilde escapes the next character of a string
        zz += c == '~' && next != '\n' ? 1 : 0;
        quote = c == quote ? 0 : quote;
        code = true;
      } else if (c == '/' && next == '*') {
        depth++;
        zz++;
      } else if (depth > 0 && c == '*' && next == '/') {
        depth--;
        zz++;
      } else if (depth == 0 && c == '/' && next == '/') {
        zz = text.indexOf('\n', zz) < 0 ? text.length() : text.indexOf('\n', zz) - 1;
      } else if (depth == 0 && !Character.isWhitespace(c)) {
        code = true;
        quote = c == '"' || c == '\'' ? c : 0;
      }
    }
    return count + (code ? 1 : 0);
  }

  public long getNcLoc() {
    return ncLoc;
  }
}
