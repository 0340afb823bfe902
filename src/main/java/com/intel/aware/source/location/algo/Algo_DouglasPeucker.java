/*
 * Simplifies a polyline with the Douglas–Peucker method. The point farthest from the chord between
 * the first and last points is kept, and both halves are simplified recursively; if no point is
 * that far, only the two endpoints remain. The input list is read through sublist views and never
 * modified, and each call builds its result in a new list.
 */
package com.intel.aware.source.location.algo;

import java.util.ArrayList;
import java.util.List;

/*------------------------------------------------------------------------------------------
  This function reduces the total number of points in a polyline while retaining a similar shape
--------------------------------------------------------------------------------------------*/
public class Algo_DouglasPeucker {

  private final List<Point> mPoints;
  private final double epsilon; //Distance accuracy

  public Algo_DouglasPeucker(List<Point> data, double eps) {
    mPoints = data;
    epsilon = eps;
  }

  public List<Point> Simplify() {
    return DouglasPeucker(mPoints);
  }

  private List<Point> DouglasPeucker(List<Point> data) {
    //Find the point with the maximum DISTANCE
    double dmax = 0;
    int index = 0;
    for (int i = 1; i < data.size() - 1; i++) {
      double d = PerpendicularDistance(data.get(i), data.get(0), data.get(data.size() - 1));
      if (d > dmax) {
        index = i;
        dmax = d;
      }
    }
    //If max DISTANCE is greater than epsilon, recursively simplify
    List<Point> list;
    // Splitting at index puts the farthest point in both halves, so it is removed from the left
    // result to appear once; a distance exactly equal to epsilon still splits.
    if (dmax >= epsilon) {
      //Recursive call
      List<Point> recResults1 = DouglasPeucker(data.subList(0, index + 1));
      List<Point> recResults2 = DouglasPeucker(data.subList(index, data.size()));

      //Build the result list
      list = recResults1;
      list.remove(list.size() - 1);
      list.addAll(recResults2);
    } else {
      //Build the result list
      list = new ArrayList<>(2);
      list.add(data.get(0));
      list.add(data.get(data.size() - 1));
    }
    return list;
  }

  /**
   * Distance of p from the infinite line through a and b, from the cross product divided by the
   * length of ab; e.g. p=(1,1), a=(0,0), b=(2,0) gives |1*0 - 1*2| / 2 = 1.
   */
  private double PerpendicularDistance(Point p, Point a, Point b) {
    double normalLength = Math.hypot(a.x - b.x, a.y - b.y);
    if (normalLength < 1e-10) { // two points are too close to each other, don't compute distance
      // in this case, just return the distance between point and end point of a.
      return Math.hypot(a.x - p.x, a.y - p.y);
    }
    return Math.abs((p.x - a.x) * (b.y - a.y) - (p.y - a.y) * (b.x - a.x)) / normalLength;
  }
}
