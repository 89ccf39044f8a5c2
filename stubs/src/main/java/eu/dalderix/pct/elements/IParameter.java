// Stand-in for the type information library's parameter description.
package eu.dalderix.pct.elements;

public interface IParameter {
  boolean isClassDataType();

  DataType getDataType();
}
