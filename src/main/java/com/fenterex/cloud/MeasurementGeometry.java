/*
 * Turns six tapped 3D points, read as three start/end pairs in meters, into three edge lengths in
 * centimeters, and throws on input that is malformed, out of range or not box-shaped.
 */
package com.fenterex.cloud;

public final class MeasurementGeometry {
  private MeasurementGeometry() {}

  public static double[] dimensionsCm(float[][] points) {
    if (points == null || points.length != 6) throw new IllegalArgumentException("Marca los seis extremos.");
    double[][] vectors = new double[3][3];
    double[] lengths = new double[3];
    // Pairs (0,1), (2,3) and (4,5) give the three edges, and each edge must be 0.02 to 3 m long.
    for (int axis = 0; axis < 3; axis += 1) {
      for (int index = 0; index < 3; index += 1) {
        float[] start = points[axis * 2];
        float[] end = points[axis * 2 + 1];
        if (start == null || end == null || start.length != 3 || end.length != 3) {
          throw new IllegalArgumentException("Puntos incompletos.");
        }
        double vector = (double) end[index] - start[index];
        if (Double.isNaN(vector) || Double.isInfinite(vector)) throw new IllegalArgumentException("Puntos inválidos.");
        vectors[axis][index] = vector;
        lengths[axis] += vector * vector;
      }
      double meters = Math.sqrt(lengths[axis]);
      lengths[axis] = meters;
      if (meters < 0.02 || meters > 3) {
        throw new IllegalArgumentException("Cada dimensión debe estar entre 2 y 300 cm.");
      }
    }
    // Edges must be roughly perpendicular to each other (|cos| <= 0.25).
    for (int first = 0; first < 3; first += 1) {
      for (int second = first + 1; second < 3; second += 1) {
        double dot = 0;
        for (int index = 0; index < 3; index += 1) dot += vectors[first][index] * vectors[second][index];
        // Each length is at least 0.02 here, so the cosine never divides by zero.
        double cosine = dot / (lengths[first] * lengths[second]);
        if (Math.abs(cosine) > 0.25) {
          throw new IllegalArgumentException(
              "Los bordes no forman un recipiente rectangular. Repite los puntos de ancho, largo y alto; evita diagonales."
          );
        }
      }
    }
    // Meters to centimeters, rounded to one decimal.
    for (int axis = 0; axis < 3; axis += 1) lengths[axis] = Math.round(lengths[axis] * 1000) / 10d;
    return lengths;
  }
}
