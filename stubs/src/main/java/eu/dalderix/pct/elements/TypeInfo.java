// Stand-in for the type information library's class descriptions: the built-in Progress.Lang
// classes that the rules name, and the classes the parser reads.
package eu.dalderix.pct.elements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TypeInfo implements ITypeInfo {
  /**
   * Progress.Lang.Object gets no methods in this stub, while in OpenEdge it has methods such as
   * ToString, Equals and GetClass.
   */
  public static final List<ITypeInfo> BUILT_IN = Arrays.asList( //
      new TypeInfo("Progress.Lang.Object", null), //
      new TypeInfo("Progress.Lang.Error", null), //
      new TypeInfo("Progress.Lang.ProError", "Progress.Lang.Object", "Progress.Lang.Error"), //
      new TypeInfo("Progress.Lang.AppError", "Progress.Lang.ProError"), //
      new TypeInfo("Progress.Lang.SysError", "Progress.Lang.ProError"), //
      new TypeInfo("Progress.Lang.SoapFaultError", "Progress.Lang.SysError"), //
      new TypeInfo("Progress.Lang.Stop", "Progress.Lang.Object"), //
      new TypeInfo("Progress.Lang.Enum", "Progress.Lang.Object"), //
      new TypeInfo("Progress.Json.ObjectModel.JsonConstruct", "Progress.Lang.Object"), //
      new TypeInfo("Progress.Json.ObjectModel.JsonObject", "Progress.Json.ObjectModel.JsonConstruct"), //
      new TypeInfo("Progress.Json.ObjectModel.JsonArray", "Progress.Json.ObjectModel.JsonConstruct"));

  static {
    // The methods of the built-in classes that give a value
    for (ITypeInfo info : BUILT_IN) {
      TypeInfo type = (TypeInfo) info;
      if (type.typeName.startsWith("Progress.Json.ObjectModel.Json") && !type.typeName.endsWith("Construct")) {
        // These Get methods are registered with no parameters, whereas OpenEdge's JsonObject Get
        // methods take a property name and its JsonArray Get methods take an element index.
        type.addMethod("GetJsonObject", DataType.ofClass("Progress.Json.ObjectModel.JsonObject"));
        type.addMethod("GetJsonArray", DataType.ofClass("Progress.Json.ObjectModel.JsonArray"));
        type.addMethod("GetCharacter", DataType.CHARACTER);
        type.addMethod("GetLongchar", DataType.LONGCHAR);
        type.addMethod("GetInteger", DataType.INTEGER);
        type.addMethod("GetInt64", DataType.INT64);
        type.addMethod("GetDecimal", DataType.DECIMAL);
        type.addMethod("GetLogical", DataType.LOGICAL);
      } else if (type.typeName.endsWith("JsonConstruct")) {
        type.addMethod("GetJsonText", DataType.LONGCHAR);
      } else if ("Progress.Lang.Enum".equals(type.typeName)) {
        type.addMethod("GetValue", DataType.INT64);
      }
    }
  }

  private final String typeName;
  private final String parentTypeName;
  private final List<String> interfaces;
  private final List<IMethodElement> methods = new ArrayList<>();
  private final Map<String, DataType> properties = new HashMap<>();

  public TypeInfo(String typeName, String parentTypeName, String... interfaces) {
    this.typeName = typeName;
    this.parentTypeName = parentTypeName;
    this.interfaces = Arrays.asList(interfaces);
  }

  public void addMethod(String name, DataType returnType, DataType... parameterTypes) {
    IParameter[] params = new IParameter[parameterTypes.length];
    for (int zz = 0; zz < params.length; zz++) {
      DataType type = parameterTypes[zz];
      params[zz] = new IParameter() {
        @Override
        public boolean isClassDataType() {
          return type.getPrimitive() == PrimitiveDataType.CLASS;
        }

        @Override
        public DataType getDataType() {
          return type;
        }
      };
    }
    methods.add(new IMethodElement() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public IParameter[] getParameters() {
        return params;
      }

      @Override
      public DataType getReturnType() {
        return returnType;
      }
    });
  }

  public void addProperty(String name, DataType type) {
    properties.put(name.toLowerCase(Locale.ROOT), type);
  }

  /**
   * The type of the property of that name, whatever its case; null where the class has none.
   */
  public DataType getPropertyType(String name) {
    return properties.get(name.toLowerCase(Locale.ROOT));
  }

  @Override
  public String getTypeName() {
    return typeName;
  }

  @Override
  public String getParentTypeName() {
    return parentTypeName;
  }

  @Override
  public Iterable<String> getInterfaces() {
    return interfaces;
  }

  @Override
  public Collection<? extends IMethodElement> getMethods() {
    return methods;
  }
}
