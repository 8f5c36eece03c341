// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session).
package com.google.ar.core;

public class Pose {
  private final float x;
  private final float y;
  private final float z;

  private Pose(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public static Pose makeTranslation(float x, float y, float z) {
    return new Pose(x, y, z);
  }

  public float tx() {
    return x;
  }

  public float ty() {
    return y;
  }

  public float tz() {
    return z;
  }
}
