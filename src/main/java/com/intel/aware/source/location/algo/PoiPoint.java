/*
 * A location point extended with a stored id, a frequency and an isDupl flag, which SmartTrailAlgo
 * sets once the POI has been matched during a day.
 */
package com.intel.aware.source.location.algo;

import java.util.Locale;

public class PoiPoint extends Point{
  public long id;
  public int freq;
  public boolean isDupl;

  public PoiPoint(Point point, long id) {
    super(point.x, point.y, point.timestamp);
    this.id = id;
  }

  public PoiPoint(double x, double y, long timestamp, long id, int freq) {
    super(x, y, timestamp);
    this.id = id;
    this.freq = freq;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "[%d %s %d]", id, super.toString(), freq);
  }
}
