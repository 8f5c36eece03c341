// Stand-in for the plugin bridge (com.getcapacitor), written from this app's plugins: only methods
// with it can be called from the web layer.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
