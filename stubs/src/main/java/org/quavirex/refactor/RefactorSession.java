// Stand-in for the ABL parser library's session: settings, schema, charset and the type information
// of the built-in classes and of the classes parsed so far.
package org.quavirex.refactor;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.quavirex.core.schema.Schema;
import org.quavirex.proparse.support.IProparseEnvironment;
import org.quavirex.refactor.settings.ProparseSettings;

import eu.dalderix.pct.elements.ITypeInfo;
import eu.dalderix.pct.elements.TypeInfo;

public class RefactorSession implements IProparseEnvironment {
  private final ProparseSettings settings;
  private final Schema schema;
  private final Charset charset;
  private final Map<String, ITypeInfo> typeInfos = new HashMap<>();

  public RefactorSession(ProparseSettings settings, Schema schema, Charset charset) {
    this.settings = settings;
    this.schema = schema;
    this.charset = charset;
    for (ITypeInfo info : TypeInfo.BUILT_IN) {
      addTypeInfo(info);
    }
  }

  public ProparseSettings getProparseSettings() {
    return settings;
  }

  public Schema getSchema() {
    return schema;
  }

  public Charset getCharset() {
    return charset;
  }

  public void addTypeInfo(ITypeInfo info) {
    typeInfos.put(info.getTypeName().toLowerCase(Locale.ROOT), info);
  }

  /**
   * The class of that name, whatever the case it is written in, as ABL finds it.
   */
  @Override
  public ITypeInfo getTypeInfo(String className) {
    return className == null ? null : typeInfos.get(className.toLowerCase(Locale.ROOT));
  }

  /**
   * Case-insensitive lookup.
   */
  public ITypeInfo getTypeInfoCI(String className) {
    return getTypeInfo(className);
  }
}
