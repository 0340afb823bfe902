/*
 * Forwards each processing and close call, in insertion order, to a fixed list of algorithms that
 * holds only a SmartTrailAlgo built from the given context.
 */
package com.intel.aware.source.location.algo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AlgoPool implements AlgoInterface {
  private final List<AlgoInterface> mAlgos = new ArrayList<>();

  public AlgoPool(Context ctx) {
    mAlgos.add(new SmartTrailAlgo(ctx));
  }

  @Override
  public void processing(long timestamp) {
    for (AlgoInterface algo : mAlgos) {
      algo.processing(timestamp);
    }
  }

  @Override
  public void close() {
    for (AlgoInterface algo : mAlgos) {
      algo.close();
    }
  }
}
