// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session).
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
  final Pose pose;
  private final boolean tracking;
  private final float aspect;

  Camera(Pose pose, boolean tracking, float aspect) {
    this.pose = pose;
    this.tracking = tracking;
    this.aspect = aspect;
  }

  public TrackingState getTrackingState() {
    return tracking ? TrackingState.TRACKING : TrackingState.PAUSED;
  }

  public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
    Matrix.perspectiveM(dest, offset, 60, aspect, near, far);
  }

  /** The camera looks down -z from its position. */
  public void getViewMatrix(float[] dest, int offset) {
    Matrix.setIdentityM(dest, offset);
    Matrix.translateM(dest, offset, -pose.tx(), -pose.ty(), -pose.tz());
  }
}
