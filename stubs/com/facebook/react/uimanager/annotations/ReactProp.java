// Stand-in for React Native's @ReactProp: a view manager setter JS props are applied through.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
  String name();

  String customType() default "__default_type__";

  boolean defaultBoolean() default false;

  int defaultInt() default 0;

  long defaultLong() default 0L;

  float defaultFloat() default 0.0f;

  double defaultDouble() default 0.0;
}
