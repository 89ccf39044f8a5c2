// Stand-in for the ABL parser library's built-in function call: the function keyword holds the parentheses and the arguments.
package org.quavirex.core.nodetypes;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.quavirex.core.ABLNodeType;
import org.quavirex.core.JPNode;
import org.quavirex.core.ProToken;

import eu.dalderix.pct.elements.DataType;

public class BuiltinFunctionNode extends ExpressionNode {
  private static final Map<ABLNodeType, DataType> RETURN_TYPES = new EnumMap<>(ABLNodeType.class);
  private static final Set<ABLNodeType> SIDE_EFFECTS = EnumSet.of(ABLNodeType.DYNAMICFUNCTION, ABLNodeType.DYNAMICINVOKE,
      ABLNodeType.DYNAMICNEW, ABLNodeType.ETIME, ABLNodeType.NEXTVALUE, ABLNodeType.SETDBCLIENT,
      ABLNodeType.SETEFFECTIVETENANT, ABLNodeType.SETUSERID, ABLNodeType.SUPER);

  static {
    // MD5-DIGEST and SHA1-DIGEST are given CHARACTER in this stub, whereas in ABL both functions
    // return a RAW value.
    for (ABLNodeType t : new ABLNodeType[] {ABLNodeType.STRING, ABLNodeType.SUBSTITUTE, ABLNodeType.SUBSTRING,
        ABLNodeType.TRIM, ABLNodeType.ENTRY, ABLNodeType.MD5DIGEST, ABLNodeType.SHA1DIGEST, ABLNodeType.CAPS, ABLNodeType.LC,
        ABLNodeType.CHR, ABLNodeType.FILL, ABLNodeType.LEFTTRIM, ABLNodeType.RIGHTTRIM, ABLNodeType.REPLACE, ABLNodeType.DBNAME,
        ABLNodeType.LDBNAME, ABLNodeType.OSGETENV, ABLNodeType.PROGRAMNAME, ABLNodeType.PROPATH, ABLNodeType.PROVERSION,
        ABLNodeType.OPSYS, ABLNodeType.RETURNVALUE, ABLNodeType.SEARCH, ABLNodeType.USERID, ABLNodeType.GUID,
        ABLNodeType.CURRENTLANGUAGE, ABLNodeType.FRAMEFIELD, ABLNodeType.FRAMENAME, ABLNodeType.TERMINAL}) {
      RETURN_TYPES.put(t, DataType.CHARACTER);
    }
    for (ABLNodeType t : new ABLNodeType[] {ABLNodeType.INTEGER, ABLNodeType.LENGTH, ABLNodeType.LOOKUP,
        ABLNodeType.INDEX, ABLNodeType.ASC, ABLNodeType.RINDEX, ABLNodeType.NUMENTRIES, ABLNodeType.DAY, ABLNodeType.MONTH,
        ABLNodeType.YEAR, ABLNodeType.WEEKDAY, ABLNodeType.RANDOM, ABLNodeType.TIME, ABLNodeType.LASTKEY}) {
      RETURN_TYPES.put(t, DataType.INTEGER);
    }
    for (ABLNodeType t : new ABLNodeType[] {ABLNodeType.INT64, ABLNodeType.ETIME, ABLNodeType.MTIME, ABLNodeType.GETSIZE,
        ABLNodeType.NEXTVALUE, ABLNodeType.CURRENTVALUE, ABLNodeType.INTERVAL}) {
      RETURN_TYPES.put(t, DataType.INT64);
    }
    for (ABLNodeType t : new ABLNodeType[] {ABLNodeType.DECIMAL, ABLNodeType.ROUND, ABLNodeType.TRUNCATE, ABLNodeType.SQRT,
        ABLNodeType.EXP, ABLNodeType.LOG}) {
      RETURN_TYPES.put(t, DataType.DECIMAL);
    }
    RETURN_TYPES.put(ABLNodeType.VALIDHANDLE, DataType.LOGICAL);
    RETURN_TYPES.put(ABLNodeType.LOCKED, DataType.LOGICAL);
    RETURN_TYPES.put(ABLNodeType.TODAY, DataType.DATE);
    RETURN_TYPES.put(ABLNodeType.NOW, DataType.DATETIME_TZ);
    RETURN_TYPES.put(ABLNodeType.GENERATEUUID, DataType.RAW);
    RETURN_TYPES.put(ABLNodeType.LOGICAL, DataType.LOGICAL);
    RETURN_TYPES.put(ABLNodeType.CANFIND, DataType.LOGICAL);
    RETURN_TYPES.put(ABLNodeType.AVAILABLE, DataType.LOGICAL);
    RETURN_TYPES.put(ABLNodeType.CANDO, DataType.LOGICAL);
    RETURN_TYPES.put(ABLNodeType.DATE, DataType.DATE);
    RETURN_TYPES.put(ABLNodeType.DATETIME, DataType.DATETIME);
    RETURN_TYPES.put(ABLNodeType.DATETIMETZ, DataType.DATETIME_TZ);
    RETURN_TYPES.put(ABLNodeType.RECID, DataType.RECID);
    RETURN_TYPES.put(ABLNodeType.ROWID, DataType.ROWID);
    RETURN_TYPES.put(ABLNodeType.MESSAGEDIGEST, DataType.RAW);
  }

  public BuiltinFunctionNode(ABLNodeType type, ProToken token) {
    super(type, token);
  }

  /**
   * A call that changes state (runs code), so that calling it for nothing is not pointless.
   */
  public boolean hasSideEffect() {
    return SIDE_EFFECTS.contains(getFirstChild().getNodeType());
  }

  @Override
  public DataType getDataType() {
    if (getFirstChild().getNodeType() == ABLNodeType.IF) {
      return getFirstChild().getDirectChildren().stream().filter(JPNode::isIExpression).skip(1).findFirst()
          .map(n -> n.asIExpression().getDataType()).orElse(DataType.UNKNOWN);
    }
    // CAST gives an object of its class
    JPNode castType = getFirstChild().getNodeType() == ABLNodeType.CAST
        ? getFirstChild().findDirectChild(ABLNodeType.TYPE_NAME) : null;
    if (castType != null) {
      return DataType.ofClass(((TypeNameNode) castType).getQualName());
    }
    // A function missing from the table, such as ABSOLUTE, MAXIMUM or MINIMUM, gives UNKNOWN in
    // this stub, whereas in ABL its result takes the type of its arguments.
    return RETURN_TYPES.getOrDefault(getFirstChild().getNodeType(), DataType.UNKNOWN);
  }
}
