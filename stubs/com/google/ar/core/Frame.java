// Stand-in for the AR services (com.google.ar.core), a device service that is not served: a camera
// that tracks what a caller puts before it (see Session).
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.List;

public class Frame {
  private final long timestamp;
  private final int width;
  private final int height;
  private final Pose centre = Session.centre;
  private final boolean centreOnPlane = Session.centreOnPlane;
  private final Camera camera;

  Frame(long timestamp, int width, int height) {
    this.timestamp = timestamp;
    this.width = width;
    this.height = height;
    camera = new Camera(Session.cameraPose, Session.tracking, width / (float) height);
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Camera getCamera() {
    return camera;
  }

  /** Maps the screen's device coordinates (x, y from -1 to 1) to the camera image's (0 to 1, y down). */
  public void transformCoordinates2d(Coordinates2d from, FloatBuffer input, Coordinates2d to, FloatBuffer output) {
    for (int index = 0; input.hasRemaining(); index += 1) {
      float value = input.get();
      output.put(index % 2 == 0 ? (value + 1) / 2 : (1 - value) / 2);
    }
  }

  /** The camera knows only the point under the screen centre. */
  public List<HitResult> hitTest(float x, float y) {
    if (centre == null || x != width / 2f || y != height / 2f) return List.of();
    Pose eye = camera.pose;
    float dx = centre.tx() - eye.tx();
    float dy = centre.ty() - eye.ty();
    float dz = centre.tz() - eye.tz();
    float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    return List.of(new HitResult(centre, distance, centreOnPlane ? new Plane() : new DepthPoint()));
  }
}
