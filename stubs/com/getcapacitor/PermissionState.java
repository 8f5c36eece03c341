// Stand-in for the plugin bridge (com.getcapacitor), written from this app's plugins.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED
}
