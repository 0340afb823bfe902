/*
 * Contract for a location algorithm that is run for a timestamp and later closed.
 */
package com.intel.aware.source.location.algo;

public interface AlgoInterface {
  void processing(long timestamp);

  void close();
}
