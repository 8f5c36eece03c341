// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session). The stand-in camera has no
// settings to change.
package com.google.ar.core;

public class Config {
  public enum DepthMode {
    AUTOMATIC,
    DISABLED
  }

  public enum FocusMode {
    AUTO
  }

  public Config(Session session) {}

  public void setDepthMode(DepthMode mode) {}

  public void setFocusMode(FocusMode mode) {}
}
