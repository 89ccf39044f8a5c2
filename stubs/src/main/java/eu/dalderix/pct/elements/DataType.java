// Stand-in for the type information library's data type: one shared instance per primitive type,
// and one per class name for object types.
package eu.dalderix.pct.elements;

import java.util.Locale;

public class DataType {
  public static final DataType CHARACTER = new DataType(PrimitiveDataType.CHARACTER, null);
  public static final DataType LONGCHAR = new DataType(PrimitiveDataType.LONGCHAR, null);
  public static final DataType CLOB = new DataType(PrimitiveDataType.CLOB, null);
  public static final DataType BLOB = new DataType(PrimitiveDataType.BLOB, null);
  public static final DataType MEMPTR = new DataType(PrimitiveDataType.MEMPTR, null);
  public static final DataType LOGICAL = new DataType(PrimitiveDataType.LOGICAL, null);
  public static final DataType INTEGER = new DataType(PrimitiveDataType.INTEGER, null);
  public static final DataType INT64 = new DataType(PrimitiveDataType.INT64, null);
  public static final DataType DECIMAL = new DataType(PrimitiveDataType.DECIMAL, null);
  public static final DataType DATE = new DataType(PrimitiveDataType.DATE, null);
  public static final DataType DATETIME = new DataType(PrimitiveDataType.DATETIME, null);
  public static final DataType DATETIME_TZ = new DataType(PrimitiveDataType.DATETIME_TZ, null);
  public static final DataType HANDLE = new DataType(PrimitiveDataType.HANDLE, null);
  public static final DataType COMPONENT_HANDLE = new DataType(PrimitiveDataType.COMPONENT_HANDLE, null);
  public static final DataType RECID = new DataType(PrimitiveDataType.RECID, null);
  public static final DataType ROWID = new DataType(PrimitiveDataType.ROWID, null);
  public static final DataType RAW = new DataType(PrimitiveDataType.RAW, null);
  public static final DataType VOID = new DataType(PrimitiveDataType.VOID, null);
  public static final DataType UNKNOWN = new DataType(PrimitiveDataType.UNKNOWN, null);

  private final PrimitiveDataType primitive;
  private final String className;

  private DataType(PrimitiveDataType primitive, String className) {
    this.primitive = primitive;
    this.className = className;
  }

  /**
   * The object type of this class name.
   */
  public static DataType ofClass(String className) {
    return new DataType(PrimitiveDataType.CLASS, className);
  }

  /**
   * The data type named by an AS phrase (keyword or class name, abbreviations included).
   */
  public static DataType get(String name) {
    switch (name.toUpperCase(Locale.ROOT)) {
      case "CHAR": case "CHARA": case "CHARAC": case "CHARACT": case "CHARACTE": case "CHARACTER":
        return CHARACTER;
      case "INT": case "INTE": case "INTEG": case "INTEGE": case "INTEGER":
        return INTEGER;
      case "DEC": case "DECI": case "DECIM": case "DECIMA": case "DECIMAL":
        return DECIMAL;
      case "LOG": case "LOGI": case "LOGIC": case "LOGICA": case "LOGICAL":
        return LOGICAL;
      case "LONGCHAR": return LONGCHAR;
      case "CLOB": return CLOB;
      case "BLOB": return BLOB;
      case "MEMPTR": return MEMPTR;
      case "INT64": return INT64;
      case "DATE": return DATE;
      case "DATETIME": return DATETIME;
      case "DATETIME-TZ": return DATETIME_TZ;
      case "HANDLE": case "WIDGET-HANDLE": return HANDLE;
      case "COM-HANDLE": return COMPONENT_HANDLE;
      case "RECID": return RECID;
      case "ROWID": return ROWID;
      case "RAW": return RAW;
      case "VOID": return VOID;
      default:
        return ofClass(name);
    }
  }

  public PrimitiveDataType getPrimitive() {
    return primitive;
  }

  public String getClassName() {
    return className;
  }

  @Override
  public String toString() {
    return className == null ? primitive.name() : className;
  }
}
