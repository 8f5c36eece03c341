// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session). An anchor keeps its pose and
// tracks until it is detached.
package com.google.ar.core;

public class Anchor {
  private final Pose pose;
  private volatile boolean detached;

  Anchor(Pose pose) {
    this.pose = pose;
  }

  public Pose getPose() {
    return pose;
  }

  public TrackingState getTrackingState() {
    return detached ? TrackingState.STOPPED : TrackingState.TRACKING;
  }

  public void detach() {
    detached = true;
  }
}
