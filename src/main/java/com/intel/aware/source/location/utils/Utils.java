/*
 * Formatting helpers for logs and for keying data sets.
 */
package com.intel.aware.source.location.utils;

import com.intel.context.service.DataSetIdent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class Utils {

  private Utils() {
  }

  /**
   * Local time of the calendar as yyyy-MM-dd HH:mm:ss.
   */
  public static String genTimeString(Calendar cal) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    return df.format(cal.getTime());
  }

  /**
   * A key that is unique to one data set.
   */
  public static String dataSet2string(DataSetIdent dataSet) {
    return dataSet.id;
  }
}
