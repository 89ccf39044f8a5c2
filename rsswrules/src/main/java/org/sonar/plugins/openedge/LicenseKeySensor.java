package org.sonar.plugins.openedge;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.SonarProduct;
import org.sonar.api.batch.Phase;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.plugins.openedge.api.LicenseRegistration;
import org.sonar.plugins.openedge.foundation.LicenseSignature;
import org.sonar.plugins.openedge.foundation.OpenEdgeComponents;

/**
 * Runs before the other sensors and registers the licenses of the key stored in the
 * "sonar.oe.license" setting. A key holds one or more licenses separated by white space, each one
 * written as its data and the issuer's signature of that data, both in Base64 and joined by a
 * period. Only licenses whose signature verifies are registered.
 */
@Phase(name = Phase.Name.PRE)
public class LicenseKeySensor implements Sensor {
  private static final Logger LOGGER = LoggerFactory.getLogger(LicenseKeySensor.class);

  private final OpenEdgeComponents components;

  public LicenseKeySensor(OpenEdgeComponents components) {
    this.components = components;
  }

  @Override
  public void describe(SensorDescriptor descriptor) {
    descriptor.onlyOnLanguage("oe").name(getClass().getSimpleName()).onlyWhenConfiguration(
        c -> c.hasKey("sonar.oe.license"));
  }

  @Override
  public void execute(SensorContext context) {
    context.config().get("sonar.oe.license").ifPresent(key -> parseLicenseKey(key, components::registerLicense));
  }

  /**
   * Hands each license of the key whose signature verifies to the collector; the others are logged
   * and skipped.
   */
  public static void parseLicenseKey(String key, Consumer<LicenseRegistration.License> collector) {
    for (String entry : key.trim().split("\\s+")) {
      if (entry.isEmpty()) {
        continue;
      }
      try {
        collector.accept(readLicense(entry));
      } catch (IllegalArgumentException caught) {
        LOGGER.info("License skipped: {}", caught.getMessage());
      }
    }
  }

  /**
   * The license of one entry of a key.
   *
   * @throws IllegalArgumentException When the entry is malformed or its signature doesn't verify
   */
  public static LicenseRegistration.License readLicense(String entry) {
    String[] parts = entry.split("\\.");
    if (parts.length != 2) {
      throw new IllegalArgumentException("Malformed license key: data and signature expected");
    }
    byte[] data;
    byte[] signature;
    try {
      data = Base64.getUrlDecoder().decode(parts[0]);
      signature = Base64.getUrlDecoder().decode(parts[1]);
    } catch (IllegalArgumentException caught) {
      throw new IllegalArgumentException("Malformed license key: invalid Base64 encoding", caught);
    }
    if (!LicenseSignature.verify(data, signature)) {
      throw new IllegalArgumentException("Invalid license key: the signature can't be verified");
    }
    Properties props = new Properties();
    try {
      props.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
      return new LicenseRegistration.License(props.getProperty("permanentId"),
          SonarProduct.valueOf(props.getProperty("product")), props.getProperty("customer"),
          props.getProperty("repository"), LicenseRegistration.LicenseType.valueOf(props.getProperty("type")),
          Long.parseLong(props.getProperty("expiration")), Long.parseLong(props.getProperty("lines", "0")));
    } catch (IOException | RuntimeException caught) {
      throw new IllegalArgumentException("Malformed license data", caught);
    }
  }
}
