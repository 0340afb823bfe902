/*
 * Record pairing a stored trail and its id with counts of matching trips along or against its
 * direction, plus a ref value with accessors.
 */
package com.intel.aware.source.location.algo;

import java.util.Locale;

public class TrailDescriptor {
  public long id;
  public int cnt_along;
  public int cnt_reverse;
  public Trail trail;
  private long ref;

  public long getRef() {
    return ref;
  }

  public void setRef(long ref) {
    this.ref = ref;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "[ID=%d,ALONG=%d,REVERSE=%d,POINTS=%d]", id, cnt_along,
        cnt_reverse, trail.size());
  }
}
