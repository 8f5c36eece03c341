// Stand-in for the plugin bridge (com.getcapacitor), written from this app's plugins: the name
// that the web layer calls a plugin by, and its permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();

  Permission[] permissions() default {};
}
