// Stand-in for the OpenEdge plug-in's CheckRegistration extension point.
package org.sonar.plugins.openedge.api;

import org.sonar.api.scanner.ScannerSide;
import org.sonar.plugins.openedge.api.checks.OpenEdgeDumpFileCheck;
import org.sonar.plugins.openedge.api.checks.OpenEdgeProparseCheck;

/**
 * Implemented by plug-ins that contribute rules; the OpenEdge plug-in hands each one its registrar.
 */
@ScannerSide
public interface CheckRegistration {

  void register(Registrar registrar);

  interface Registrar {
    void registerParserCheck(Class<? extends OpenEdgeProparseCheck> check);

    void registerDumpFileCheck(Class<? extends OpenEdgeDumpFileCheck> check);
  }
}
