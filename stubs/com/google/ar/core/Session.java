// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session).
package com.google.ar.core;

import android.content.Context;

public class Session {
  /** What the camera sees, set by whoever holds the device: where the camera is, whether it tracks. */
  public static volatile Pose cameraPose = Pose.makeTranslation(0, 0, 0);
  public static volatile boolean tracking = true;
  /** The point under the screen centre, or null for none; on a plane, else a depth point. */
  public static volatile Pose centre;
  public static volatile boolean centreOnPlane = true;

  private volatile boolean resumed;
  private int width;
  private int height;

  public Session(Context context) {
    if (!ArCoreApk.installed(context)) throw new IllegalStateException("The AR services are not installed.");
  }

  public boolean isDepthModeSupported(Config.DepthMode mode) {
    return true;
  }

  public void configure(Config config) {}

  public void resume() {
    resumed = true;
  }

  public void pause() {
    resumed = false;
  }

  public void close() {
    resumed = false;
  }

  public void setCameraTextureName(int texture) {}

  public void setDisplayGeometry(int rotation, int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** A frame of what the camera sees now; its timestamp is 0 while the session is paused. */
  public Frame update() {
    return new Frame(resumed ? System.nanoTime() : 0, width, height);
  }
}
