/*
 * A location point: x is the longitude, y the latitude, both in degrees, and timestamp the fix
 * time in seconds.
 */
package com.intel.aware.source.location.algo;

import com.intel.aware.source.location.Constants;

import java.util.Locale;

public class Point {
  public double x;
  public double y;
  public long timestamp;

  public Point() {
  }

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public Point(double x, double y, long timestamp) {
    this(x, y);
    this.timestamp = timestamp;
  }

  /**
   * True when the other point lies within the POI radius, the same squared distance DBSCAN uses.
   */
  public boolean isDuplicate(Point p) {
    return (x - p.x) * (x - p.x) + (y - p.y) * (y - p.y) < Constants.POI_EPS_P2;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "(%f,%f@%d)", x, y, timestamp);
  }
}
