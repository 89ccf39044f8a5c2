// Stand-in for the verification of a licence's signature with the licence issuer's public key, which
// this project does not have: no signature verifies.
package org.sonar.plugins.openedge.foundation;

public final class LicenseSignature {
  private LicenseSignature() {
  }

  public static boolean verify(byte[] data, byte[] signature) {
    return false;
  }
}
