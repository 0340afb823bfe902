/*
 * Turns each completed day of raw location fixes into points of interest and recurring trails.
 * processing walks day by day from the last processed day up to yesterday. For each day,
 * preparePoints loads the fixes into mPoints and DBSCAN labels clusters. sumaryClusters averages
 * the clusters into centroids, which updatePoiDB merges into the POI table. computeSmartTrail then
 * links successive clusters into trails, which are simplified and merged by updateTrailDB. mPoints
 * is scratch state rebuilt for each day, mPois caches stored POIs per day, and mTrails caches
 * stored trails for the object's lifetime.
 */
package com.intel.aware.source.location.algo;

import android.content.Context;
import android.util.Log;

import com.intel.aware.source.location.Constants;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_LastProcessed;
import com.intel.aware.source.location.db.Table_Poi;
import com.intel.aware.source.location.db.Table_RawLocation;
import com.intel.aware.source.location.db.TrailHelper;
import com.intel.aware.source.location.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmartTrailAlgo implements AlgoInterface {
  /**
   * Squared radius for DBSCAN neighbourhoods; distanceP2 is also squared, so no square root is
   * taken.
   */
  private static final double eps = Constants.POI_EPS_P2;
  private static final double IGNORE_THRES_P2 = Constants.TRAIL_IGNORE_THRES_P2;
  /**
   * Points of the day being processed; DBSCAN and computeSmartTrail mutate their group and visited
   * fields, so the list is rebuilt from the database for each day.
   */
  private final ArrayList<AlgoPoint> mPoints = new ArrayList<>();

  private final PosDataOpenHelper mDbHelper;
  private List<PoiPoint> mPois;
  private List<TrailDescriptor> mTrails;

  public SmartTrailAlgo(Context ctx) {
    mDbHelper = PosDataOpenHelper.getInstance(ctx);
  }

  /**
   * A point with fewer than six neighbours becomes noise (-1); the count includes the point
   * itself, since its distance to itself is 0. Otherwise the point seeds cluster C, and
   * expandCluster claims the points reachable from it. Returns the number of clusters, whose ids
   * run from 1 to C. Because every query scans all points, the whole pass is O(n²).
   */
  private int DBSCAN() {
    int C = 0;
    for (AlgoPoint P : mPoints) {
      if (P.visited) {
        continue;
      }
      P.visited = true;
      List<AlgoPoint> NeighborPts = regionQuery(P);
      if (NeighborPts.size() < 6) {
        P.group = -1;
        // Noise
      } else {
        C++;
        expandCluster(P, NeighborPts, C);
      }
    }
    return C;
  }

  private double distanceP2(AlgoPoint p1, AlgoPoint p2) {
    return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
  }

  /**
   * Linear scan over all points; the query point itself is always included.
   */
  private List<AlgoPoint> regionQuery(AlgoPoint pt) {
    List<AlgoPoint> NeighborPts = new ArrayList<>();
    for (AlgoPoint p : mPoints) {
      if (distanceP2(pt, p) < eps) {
        NeighborPts.add(p);
      }
    }
    return NeighborPts;
  }

  /**
   * The loop bound is re-read on every iteration, so neighbours appended below are visited as
   * well. An index loop is used because appending during a for-each would throw
   * ConcurrentModificationException. A neighbour's own neighbourhood is merged only when it has
   * at least six points, the same core rule as in DBSCAN. Points that already carry a label,
   * including noise (-1), keep it.
   */
  private void expandCluster(AlgoPoint P, List<AlgoPoint> NeighborPts, int C) {
    P.group = C;
    for (int i = 0; i != NeighborPts.size(); i++) {
      AlgoPoint PP = NeighborPts.get(i);
      if (!PP.visited) {
        PP.visited = true;
        List<AlgoPoint> NeighborPtsP = regionQuery(PP);
        if (NeighborPtsP.size() >= 6) {
          for (AlgoPoint p : NeighborPtsP) {
            // contains is a linear search; it keeps the list free of duplicates at O(n) per check.
            if (!NeighborPts.contains(p)) {
              NeighborPts.add(p);
            }
          }
        }
      }
      if (PP.group == 0) {
        PP.group = C;
      }
    }
  }

  /**
   * Builds one Cluster per id, at index id-1, and averages its members' coordinates into a
   * centroid. Every cluster holds at least its core point, so count is never zero. Example:
   * members (1,2) and (3,4) give the centroid (2,3) with count 2.
   */
  private List<AlgoPoint> sumaryClusters(int c) {
    List<AlgoPoint> clusters = new ArrayList<>(c);
    for (int i = 0; i < c; i++) {
      clusters.add(new Cluster());
    }

    for (AlgoPoint pt : mPoints) {
      if (pt.group <= 0) {continue;}
      int idx = pt.group - 1;
      clusters.get(idx).x += pt.x;
      clusters.get(idx).y += pt.y;
      ((Cluster) clusters.get(idx)).count++;
    }

    for (int i = 0; i < clusters.size(); i++) {
      clusters.get(i).x /= ((Cluster) clusters.get(i)).count;
      clusters.get(i).y /= ((Cluster) clusters.get(i)).count;
      clusters.get(i).group = i + 1;
    }
    return clusters;
  }

  /**
   * Scans the day's points in list order. A trail starts at one cluster centroid, collects the
   * unclustered points passed on the way, and ends at the centroid of the next different cluster.
   * Points inside the starting cluster add nothing, and unclustered points seen before any cluster
   * are dropped. A trail is emitted only if its two centroids are farther apart than
   * IGNORE_THRES_P2 (squared). Either way, the new cluster starts the next trail.
   */
  private List<Trail> computeSmartTrail(List<AlgoPoint> clusters) {
    List<Trail> trails = new ArrayList<>();
    List<AlgoPoint> trail = new ArrayList<>();

    long lastTimeStamp = 0;
    for (AlgoPoint p : mPoints) {
      // Noise (-1) is folded into 0, so the checks below treat noise and unlabelled points alike.
      if (p.group < 0) {
        p.group = 0;
      }
      // reset trail if time gap larger than 20 minutes
      if (p.timestamp - lastTimeStamp > 20 * 60) {
        trail.clear();
      }
      lastTimeStamp = p.timestamp;

      if (trail.size() == 0) {
        if (p.group > 0) {
          trail.add(clusters.get(p.group - 1));
        }
        continue;
      }

      int group = trail.get(0).group;
      if (p.group != group) {
        if (p.group == 0) {
          trail.add(p);
        } else {
          if (distanceP2(trail.get(0), clusters.get(p.group - 1)) > IGNORE_THRES_P2) {
            trail.add(clusters.get(p.group - 1));
            // toArray copies the points, so later replacing or clearing trail does not affect the
            // emitted Trail.
            trails.add(new Trail(trail.toArray(new AlgoPoint[0])));
          }
          trail = new ArrayList<>();
          trail.add(clusters.get(p.group - 1));
        }
      }
    }
    return trails;
  }

  @Override
  public void processing(long timestamp) {
    // Works out the first unprocessed day, then processes whole days one at a time until today's
    // midnight.
    Log.d("SmartTrailAlgo", "Time " + timestamp);

    // get from last processed timestamp
    Calendar startTime = Calendar.getInstance();
    Calendar endTime;
    Table_LastProcessed tLastProcessed = (Table_LastProcessed) mDbHelper.getTable(
        Table_LastProcessed.class);
    if (null == tLastProcessed) {
      Log.e("SmartTrailAlgo", "Failed to getTable Table_LastProcessed");
      return;
    }
    // Stored values are seconds. A positive value is the midnight of the last finished day, so
    // adding one day gives the next midnight. 0 means nothing has been processed yet, and a
    // negative value means the read failed.
    long lastProcessedTimestamp = tLastProcessed.get();
    if (lastProcessedTimestamp > 0) {
      startTime.setTimeInMillis(lastProcessedTimestamp * 1000);
      startTime.add(Calendar.DATE, 1);// the next day
    } else if (lastProcessedTimestamp == 0) {
      Table_RawLocation tRawLocation = (Table_RawLocation) mDbHelper.getTable(Table_RawLocation.class);
      if (null == tRawLocation) {
        Log.e("SmartTrailAlgo", "Failed to getTable Table_RawLocation");
        return;
      }
      long oldestTimestamp = tRawLocation.getOldestTimestamp();
      // Without history, processing starts at local midnight of the day holding the oldest raw
      // record.
      if (oldestTimestamp > 0) {
        startTime.setTimeInMillis(oldestTimestamp * 1000);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
      } else if (oldestTimestamp == 0) {
        Log.d("SmartTrailAlgo", "No any record");
        return;
      } else {
        Log.d("SmartTrailAlgo", "Failed to getOldestTimestamp");
        return;
      }
    } else {
      Log.e("SmartTrailAlgo", "Failed to get last processed timestamp");
      return;
    }
    // The end bound is today's local midnight, so today, which is still in progress, is never
    // processed.
    endTime = Calendar.getInstance();
    endTime.set(Calendar.HOUR_OF_DAY, 0);
    endTime.set(Calendar.MINUTE, 0);
    endTime.set(Calendar.SECOND, 0);
    endTime.set(Calendar.MILLISECOND, 0);
    Log.d("SmartTrailAlgo", "current time is " + Utils.genTimeString(endTime));
    startTime.add(Calendar.DATE, -1); // to offset the add in following section

    while (true) {
      // Clearing makes updatePoiDB reload from the table, so each day starts from the stored POIs
      // rather than the previous day's cached objects and flags.
      mPois = null; // reset poi read buffer
      startTime.add(Calendar.DATE, 1); //one day each loop till catch up
      if (startTime.compareTo(endTime) >= 0) {
        break;
      }
      // Adding by DATE keeps local midnight across daylight-saving changes, which adding a fixed
      // 86400 s would not.
      Calendar _endTime = Calendar.getInstance();
      _endTime.setTimeInMillis(startTime.getTimeInMillis());
      _endTime.add(Calendar.DATE, 1);

      int loadedCnt = preparePoints(startTime, _endTime);
      Log.d("SmartTrailAlgo", "Loaded " + loadedCnt + " points");
      // An empty day is still marked processed so that later runs do not revisit it.
      if (loadedCnt == 0) {
        tLastProcessed.put(startTime.getTimeInMillis() / 1000);
        continue;
      }
      int clusterCnt = DBSCAN();
      Log.i("SmartTrailAlgo", "Cluster Count " + clusterCnt);

      List<AlgoPoint> clusters = sumaryClusters(clusterCnt);

      /* point list - clusters, then extract smart trails*/

      // Add summary points to POI table;
      for (AlgoPoint cluster : clusters) {
        // Every POI touched today is stamped with the start of the day, in seconds.
        cluster.timestamp = startTime.getTimeInMillis() / 1000;
        updatePoiDB(cluster);
      }

      // A trail needs two distinct clusters, so days with fewer skip trail extraction but are
      // still marked done.
      if (clusters.size() < 2) {
        tLastProcessed.put(startTime.getTimeInMillis() / 1000);
        continue;
      }

      List<Trail> trails = computeSmartTrail(clusters);
      Log.i("SmartTrailAlgo", trails.size() + " smart trail(s) computed");

      // process trail, simplify and update trail table
      for (Trail trail : trails) {
        if (trail.size() < 2) {
          Log.d("SmartTrailAlgo", "Not enough data for trail ");
          continue;
        }

        ArrayList<Point> pointList = new ArrayList<>();
        pointList.ensureCapacity(trail.size());
        for (Point p : trail.getPointsList()) {
          pointList.add(p);
        }
        // 0.0008 is the simplification distance tolerance, in the same coordinate units as the
        // points.
        Algo_DouglasPeucker algoDouglasPeucker = new Algo_DouglasPeucker(pointList, 0.0008);
        List<Point> simplifiedTrail = algoDouglasPeucker.Simplify();
        if (simplifiedTrail.size() < 2) {
          Log.e("SmartTrailAlgo", "Error: simplified trail result < 2 points");
          continue;
        }

        // The simplified points replace the trail's own, so updateTrailDB compares and stores the
        // reduced shape.
        trail.setPoints(simplifiedTrail.toArray(new Point[0]));
        updateTrailDB(trail);
      }
      // mark this day as processed
      tLastProcessed.put(startTime.getTimeInMillis() / 1000);
    }
    // Releases the last day's points once every day is done; the early returns above leave mPoints
    // untouched.
    mPoints.clear();
  }

  @Override
  public void close() {
    mPoints.clear();
  }

  /**
   * Replaces mPoints with fresh AlgoPoints for the given range, so every point has group 0 and
   * visited false before DBSCAN runs; a null result counts as zero points.
   */
  private int preparePoints(Calendar startTime, Calendar endTime) {
    Log.d("SmartTrailAlgo", "Prepare Points: " + Utils.genTimeString(startTime) + " -> " + Utils.genTimeString(endTime));

    mPoints.clear();

    Table_RawLocation tRawLocation = (Table_RawLocation) mDbHelper.getTable(Table_RawLocation.class);
    List<Point> points = tRawLocation.getPoints(startTime, endTime);
    if (points == null) {
      return 0;
    }
    mPoints.ensureCapacity(points.size());
    for (Point p : points) {
      AlgoPoint pp = new AlgoPoint(p.x, p.y);
      pp.timestamp = p.timestamp;
      mPoints.add(pp);
    }
    return mPoints.size();
  }

  private List<PoiPoint> loadExistingPois() {
    Table_Poi tPoi = (Table_Poi) mDbHelper.getTable(Table_Poi.class);
    // A null result becomes an empty list, so every cluster of the day is then stored as a new
    // POI.
    List<PoiPoint> pois = tPoi.getPOIs(0);
    if (pois == null) {
      Log.e("SmartTrailAlgo", "Failed to get existing pois");
      pois = new ArrayList<>();
    }
    return pois;
  }

  /**
   * Each cached POI that isDuplicate matches takes the cluster's timestamp, at most once per day
   * because of isDupl. If none matches, a new POI is written and cached so that later clusters the
   * same day match it instead of adding another.
   */
  private void updatePoiDB(Point cluster) {
    // Add summary points to POI table;
    if (mPois == null) {
      mPois = loadExistingPois();
    }

    Table_Poi tPoi = (Table_Poi) mDbHelper.getTable(Table_Poi.class);
    boolean createNewPoiEntry = true;
    for (PoiPoint p : mPois) {
      if (p.isDuplicate(cluster)) {
        createNewPoiEntry = false;
        if (p.isDupl)
          continue; // avoid to update the same POI twice, if the distance of some points is about 2*eps

        p.isDupl = true;
        long oldTime = p.timestamp;
        p.timestamp = cluster.timestamp;
        if (tPoi.update(p) >= 0) {
          Log.d("SmartTrailAlgo", "POI " + p.id + " is updated");
        } else {
          // Restoring the old timestamp keeps the cache in step with the table when the write
          // fails.
          p.timestamp = oldTime;
          Log.e("SmartTrailAlgo", "POI " + p.id + " failed to update");
        }
      }
    }
    if (createNewPoiEntry) {
      // The new entry carries id -1 and is written through the same update call; a negative return
      // signals failure.
      PoiPoint newP = new PoiPoint(cluster, -1);
      if (tPoi.update(newP) < 0) {
        Log.e("SmartTrailAlgo", "Failed to insert new POI " + cluster);
      } else {
        // Marked as already matched, so another cluster matching it today does not rewrite it.
        newP.isDupl = true;
        mPois.add(newP);
        Log.d("SmartTrailAlgo", "New POI " + newP + " is added successfully");
      }
    }
  }

  /**
   * Stored trails are loaded once and kept for the object's lifetime; if loading fails, nothing is
   * recorded and the load is retried on the next call.
   */
  private void updateTrailDB(Trail trail) {
    if (mTrails == null) {
      mTrails = TrailHelper.getTrails(0);
      if (mTrails == null) {
        Log.e("SmartTrailAlgo", "Failed to load existing trails");
        return;
      } else {
        Log.d("SmartTrailAlgo", "Loaded " + mTrails.size() + " existing trails");
      }
    }

    /* find existing matched trail */
    boolean createNewTrailEntry = true;
    // All stored trails are checked, so one new trail can raise the counters of several stored
    // trails; a trail that matches in both directions counts only as along.
    for (TrailDescriptor t : mTrails) {
      if (t.trail.isDuplicateAlong(trail)) {
        createNewTrailEntry = false;
        t.cnt_along++;
        if (TrailHelper.update(t) < 0) {
          Log.e("SmartTrailAlgo", "Failed to update trail along " + t);
        } else {
          Log.d("SmartTrailAlgo", "Updated trail along " + t);
        }
      } else if (t.trail.isDuplicateReverse(trail)) {
        createNewTrailEntry = false;
        t.cnt_reverse++;
        if (TrailHelper.update(t) < 0) {
          Log.e("SmartTrailAlgo", "Failed to update trail reverse " + t);
        } else {
          Log.d("SmartTrailAlgo", "Updated trail reverse " + t);
        }
      }
    }

    /* create new entry if not found */
    if (createNewTrailEntry) {
      TrailDescriptor des = new TrailDescriptor();
      des.id = -1;
      des.cnt_along = 1;
      des.cnt_reverse = 0;
      des.trail = new Trail(trail.getPointsList()); // copy of the point list

      if (TrailHelper.update(des) < 0) {
        Log.e("SmartTrailAlgo", "Failed to add new trail " + des);
      } else {
        // Cached so that later trails in this run can match it.
        mTrails.add(des);
        Log.d("SmartTrailAlgo", "New Trail added " + des);
        Log.d("SmartTrailAlgo", "" + des.trail);
      }
    }
  }

  /**
   * Point with DBSCAN state: group 0 means unlabelled, -1 noise and a positive value a cluster id;
   * visited marks points already queried.
   */
  static class AlgoPoint extends Point {
    public int group;
    public boolean visited;

    /**
     * Used by Cluster, whose fields start at zero.
     */
    public AlgoPoint() {
    }

    public AlgoPoint(double x, double y) {
      super(x, y);
      group = 0;
      visited = false;
    }
  }

  /**
   * Centroid of one cluster; count holds its number of members while they are averaged.
   */
  static class Cluster extends AlgoPoint {
    public int count;
  }
}
