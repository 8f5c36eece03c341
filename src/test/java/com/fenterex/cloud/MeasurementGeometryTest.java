/*
 * Checks the edge-length calculation on six points taken as three pairs of ends, and the message
 * given for each way a set of points is refused.
 */
package com.fenterex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MeasurementGeometryTest {
  /**
   * A width edge of 0.43219 m, a depth edge of 0.3 m, and a height edge from the origin to the
   * given point.
   */
  private static float[][] box(float[] height) {
    return new float[][] {{0, 0, 0}, {.43219f, 0, 0}, {0, 0, 0}, {0, 0, .3f}, {0, 0, 0}, height};
  }

  @Test
  public void givesEdgeLengthsInCentimetres() {
    // 0.43219 m is 43.219 cm and comes back as 43.2, while 0.3 m gives 30.0 and 0.125 m gives
    // 12.5: lengths are rounded to one decimal.
    assertArrayEquals(new double[] {43.2, 30.0, 12.5}, MeasurementGeometry.dimensionsCm(box(new float[] {0, .125f, 0})), 1e-9);
  }

  @Test
  public void rejectsPointsThatMakeNoContainer() {
    assertRejected("Marca los seis extremos.", new float[5][3]);
    assertRejected("Puntos incompletos.", box(new float[] {0, .1f}));
    assertRejected("Puntos inválidos.", box(new float[] {0, Float.NaN, 0}));
    // 1 cm and 301 cm fall on either side of the 2 to 300 cm range.
    assertRejected("Cada dimensión debe estar entre 2 y 300 cm.", box(new float[] {0, .01f, 0}));
    assertRejected("Cada dimensión debe estar entre 2 y 300 cm.", box(new float[] {0, 3.01f, 0}));
    // 45 degrees off the width edge: no rectangular container.
    assertRejected("Los bordes no forman", box(new float[] {.2f, .2f, 0}));
  }

  private static void assertRejected(String message, float[][] points) {
    String actual = assertThrows(IllegalArgumentException.class, () -> MeasurementGeometry.dimensionsCm(points)).getMessage();
    // Only the start of the message is compared, so a longer message matches by its prefix; a
    // shorter one is compared whole and fails.
    assertEquals(message, actual.substring(0, Math.min(actual.length(), message.length())));
  }
}
