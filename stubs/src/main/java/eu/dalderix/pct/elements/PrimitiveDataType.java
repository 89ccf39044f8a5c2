// Stand-in for the type information library's ABL data types.
package eu.dalderix.pct.elements;

public enum PrimitiveDataType {
  CHARACTER, LONGCHAR, CLOB, BLOB, MEMPTR, LOGICAL, INTEGER, INT64, DECIMAL, DATE, DATETIME, DATETIME_TZ, HANDLE,
  COMPONENT_HANDLE, RECID, ROWID, RAW, CLASS, VOID, UNKNOWN
}
