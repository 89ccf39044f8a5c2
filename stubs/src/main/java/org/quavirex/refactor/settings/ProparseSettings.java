// Stand-in for the ABL parser library's settings: the PROPATH where include files are found.
package org.quavirex.refactor.settings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ProparseSettings {
  private final List<Path> propath = new ArrayList<>();

  /**
   * @param propath Comma-separated directories
   */
  public ProparseSettings(String propath) {
    for (String entry : propath.split(",")) {
      if (!entry.trim().isEmpty()) {
        this.propath.add(Paths.get(entry.trim()));
      }
    }
  }

  public List<Path> getPropath() {
    return propath;
  }
}
