// Stand-in for the ABL parser library's environment: type information of the classes it knows.
package org.quavirex.proparse.support;

import eu.dalderix.pct.elements.ITypeInfo;

public interface IProparseEnvironment {
  /**
   * Type information of a class by its full name, null when unknown.
   */
  ITypeInfo getTypeInfo(String className);
}
