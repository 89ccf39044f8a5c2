// Stand-in for the compiler's XREF model: no cross-reference data.
package com.progress.xref;

public class EmptyCrossReference extends CrossReference {
  public EmptyCrossReference() {
    super(null);
  }
}
