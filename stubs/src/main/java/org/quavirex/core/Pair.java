// Stand-in for the ABL parser library's pair of values.
package org.quavirex.core;

public class Pair<T, U> {
  private final T o1;
  private final U o2;

  public Pair(T o1, U o2) {
    this.o1 = o1;
    this.o2 = o2;
  }

  public T getO1() {
    return o1;
  }

  public U getO2() {
    return o2;
  }
}
