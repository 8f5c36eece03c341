// Stand-in for the plugin bridge (com.getcapacitor), written from this app's plugins: marks the
// method that Plugin calls back by name.
package com.getcapacitor.annotation;

public @interface ActivityCallback {}
