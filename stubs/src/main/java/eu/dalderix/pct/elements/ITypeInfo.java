// Stand-in for the type information library's class description.
package eu.dalderix.pct.elements;

import java.util.Collection;

public interface ITypeInfo {
  String getTypeName();

  /**
   * Null or empty at the root of the hierarchy.
   */
  String getParentTypeName();

  Iterable<String> getInterfaces();

  Collection<? extends IMethodElement> getMethods();
}
