// Stand-in for the OpenEdge plug-in's licence model.
package org.sonar.plugins.openedge.api;

import java.util.Objects;

import org.sonar.api.SonarProduct;

public interface LicenseRegistration {

  enum LicenseType {
    EVALUATION, COMMERCIAL
  }

  /**
   * One licence: a product, a customer and a rule repository, with its type, expiry date (epoch
   * milliseconds) and line limit (0 or less: no limit).
   */
  final class License {
    private final String permanentId;
    private final SonarProduct product;
    private final String customerName;
    private final String repositoryName;
    private final LicenseType type;
    private final long expirationDate;
    private final long lines;

    public License(String permanentId, SonarProduct product, String customerName, String repositoryName,
        LicenseType type, long expirationDate, long lines) {
      this.permanentId = permanentId;
      this.product = product;
      this.customerName = customerName;
      this.repositoryName = repositoryName;
      this.type = type;
      this.expirationDate = expirationDate;
      this.lines = lines;
    }

    public String getPermanentId() {
      return permanentId;
    }

    public SonarProduct getProduct() {
      return product;
    }

    public String getCustomerName() {
      return customerName;
    }

    public String getRepositoryName() {
      return repositoryName;
    }

    public LicenseType getType() {
      return type;
    }

    public long getExpirationDate() {
      return expirationDate;
    }

    public long getLines() {
      return lines;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof License)) {
        return false;
      }
      License other = (License) obj;
      return Objects.equals(permanentId, other.permanentId) && product == other.product
          && Objects.equals(customerName, other.customerName) && Objects.equals(repositoryName, other.repositoryName)
          && type == other.type && expirationDate == other.expirationDate && lines == other.lines;
    }

    @Override
    public int hashCode() {
      return Objects.hash(permanentId, product, customerName, repositoryName, type, expirationDate, lines);
    }
  }
}
