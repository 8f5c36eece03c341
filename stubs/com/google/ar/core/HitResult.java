// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session).
package com.google.ar.core;

public class HitResult {
  private final Pose pose;
  private final float distance;
  private final Trackable trackable;

  HitResult(Pose pose, float distance, Trackable trackable) {
    this.pose = pose;
    this.distance = distance;
    this.trackable = trackable;
  }

  public Trackable getTrackable() {
    return trackable;
  }

  public float getDistance() {
    return distance;
  }

  public Pose getHitPose() {
    return pose;
  }

  public Anchor createAnchor() {
    return new Anchor(pose);
  }
}
