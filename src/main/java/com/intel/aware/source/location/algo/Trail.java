/*
 * Ordered polyline of points that is compared with other trails through Algo_FrechetDecision at a
 * fixed tolerance of 0.007, in the same or reversed direction. The constructors and setPoints copy
 * the given points into the internal list, while getPointsList exposes that list itself.
 */
package com.intel.aware.source.location.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Trail {
  private final List<Point> mPoints = new ArrayList<>();

  public Trail() {
  }

  public Trail(List<Point> points) {
    if (points == null) {
      throw new IllegalArgumentException();
    }
    mPoints.addAll(points);
  }

  public Trail(Point[] points) {
    if (points == null) {
      throw new IllegalArgumentException();
    }
    Collections.addAll(mPoints, points); // copy array elements into the list
  }

  /**
   * Both trails need at least two points for the Frechet test.
   */
  public boolean isDuplicateAlong(Trail trail) {
    if (trail == null) {
      throw new IllegalArgumentException();
    }
    return new Algo_FrechetDecision(this.getPointsArray(), trail.getPointsArray(), 0.007)
        .isWithinFrechetEps();
  }

  public boolean isDuplicateReverse(Trail trail) {
    if (trail == null) {
      throw new IllegalArgumentException();
    }
    // Reverses a copy, so the argument trail keeps its order.
    List<Point> pp = new ArrayList<>(trail.getPointsList());
    Collections.reverse(pp);
    return new Algo_FrechetDecision(this.getPointsArray(), pp.toArray(new Point[0]), 0.007)
        .isWithinFrechetEps();
  }

  /**
   * Returns the live internal list, so changes made through it alter this trail.
   */
  public List<Point> getPointsList() {
    return mPoints;
  }

  public Point[] getPointsArray() {
    return mPoints.toArray(new Point[0]);
  }

  public int size() {
    return mPoints.size();
  }

  public void setPoints(Point[] points) {
    if (points == null) {
      throw new IllegalArgumentException();
    }
    mPoints.clear();
    Collections.addAll(mPoints, points);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (Point p : mPoints) {
      sb.append(p + ",");
    }
    sb.append("]");
    return sb.toString();
  }
}
