// Stand-in for the plugin bridge (com.getcapacitor), written from this app's plugins: an alias
// for the Android permissions that a plugin asks for together.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias();

  String[] strings();
}
