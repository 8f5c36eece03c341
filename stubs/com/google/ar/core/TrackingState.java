// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session).
package com.google.ar.core;

public enum TrackingState {
  TRACKING,
  PAUSED,
  STOPPED
}
