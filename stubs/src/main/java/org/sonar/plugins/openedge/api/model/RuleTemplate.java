// Stand-in for the OpenEdge plug-in's rule model annotation of the same name.
package org.sonar.plugins.openedge.api.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RuleTemplate {
}
