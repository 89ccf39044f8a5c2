// Stand-in for the type information library's method description.
package eu.dalderix.pct.elements;

public interface IMethodElement {
  String getName();

  IParameter[] getParameters();

  DataType getReturnType();
}
