/*
 * Squared distance thresholds, compared with squared coordinate differences, for clustering and
 * for dropping short trails.
 */
package com.intel.aware.source.location;

public final class Constants {
  // Angle about 60meters
  public static final double POI_EPS_P2 = Math.pow(0.0006, 2);
  // Angle about 1KM
  public static final double TRAIL_IGNORE_THRES_P2 = Math.pow(0.01, 2);

  private Constants() {
  }
}
