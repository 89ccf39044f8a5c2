// Stand-in for the OpenEdge plug-in's metrics class; only its class loader is used, to find the
// resource sonar-openedge.txt that holds the OpenEdge plug-in's version.
package org.sonar.plugins.openedge.foundation;

public final class OpenEdgeMetrics {
  private OpenEdgeMetrics() {
  }
}
