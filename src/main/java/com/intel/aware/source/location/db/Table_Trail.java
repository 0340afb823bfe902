/*
 * Saves trails as groups of point items tagged with a shared ref number, and loads a trail back by
 * that ref. insert() takes the next ref after the largest stored one and writes one item per
 * point, each carrying longitude, latitude and ref. loadWithId() selects all items with that ref,
 * sorted by created time ascending, and rebuilds a Trail from their positions. The store is
 * created with max_age 32.
 */
package com.intel.aware.source.location.db;

import android.util.Log;

import com.intel.aware.source.location.algo.Point;
import com.intel.aware.source.location.algo.Trail;
import com.intel.context.service.CFException;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Table_Trail extends DbBase {

	private static final String[] COLUMNS = {
		"ref",
		"longitude",
	    "latitude"
	};
	
	private static final String[] COLUMN_TYPES = {
	
		"number",
		"number",
		"number"
	};
	
	private static String OPTIONS;
	private static String SCHEMA;
	
	static {
		
		JSONObject jroot = new JSONObject();
		
		try {
			
			jroot.put("max_age", 32);
			
			OPTIONS = jroot.toString();
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		JSONObject schemaRoot = new JSONObject();
		
		try {
			
			schemaRoot.put("type", "object");
			
			JSONObject jproperties = new JSONObject();
			
			for (int i = 0; i < COLUMNS.length; ++i) {
				
				JSONObject jobj = new JSONObject();
			
				jobj.put("description", COLUMNS[i]);
				jobj.put("type", COLUMN_TYPES[i]);
				jobj.put("required", true);
			
				jproperties.put(COLUMNS[i], jobj);
			}
			
			schemaRoot.put("properties", jproperties);
			
			SCHEMA = schemaRoot.toString();
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructs a Table_Trail object.
	 * 
	 */
	 protected Table_Trail(Historical his) {
		
		super(his, "Historical.location.trail", OPTIONS, SCHEMA);
	}
	 
	/**
	 * Insert a new trail.
	 * 
	 * @param trail
	 * 		A valid trail instance. 
	 * @return If >= 0 the trail ID; otherwise negative error code.
	 */
	public long insert(Trail trail) {
		
		// The ref also serves as the trail id returned to the caller; a negative value from
		// getNextTrailId() skips the insert entirely.
		long result = getNextTrailId();

		if (result >= 0) {

			try {
				
				/* insert */
				boolean insertOk = true;

				// On the first failed write the loop stops and -1 is returned; items already
				// written are not removed.
				for (final Point p: trail.getPointsList()) {

					JSONObject jroot = new JSONObject();
					jroot.put("longitude", p.x);
					jroot.put("latitude", p.y);
					jroot.put("ref", result);

					Item item = new Item();
					item.value = jroot.toString();

					insertOk = getHistorical().storeData(getDataset(), item);
					if (!insertOk)
						break;
				}

				// With an empty point list insertOk stays true, so the new ref is returned
				// although nothing was stored, and the next insert receives the same ref.
				if (!insertOk)
					result = -1;
				
			} catch (CFException e) {

				e.printStackTrace();
				result = -1;
				
			} catch (JSONException e) {

				e.printStackTrace();
				result = -1;
			}
		}

		return result;
	}
	
	/**
	 * Get next trail ID.
	 * 
	 * @return If >= 0 the next trail ID; otherwise -1 on error.
	 */
	private long getNextTrailId() {
		
		long nextTrailId = -1L;
	
		try {
			
			JSONObject jobj = new JSONObject();
			jobj.put("dataSet", getDataset());
			
			JSONObject jsort = new JSONObject();
			// Sorting by ref descending with a limit of one finds the highest ref: a top ref of 4
			// gives 5, and an empty store gives 1.
			jsort.put("value.ref", "desc");
			jobj.put("sort", jsort);
			
			JSONObject jlimit = new JSONObject();
			jlimit.put("count", 1);
			jobj.put("limit", jlimit);

			ItemList results = getHistorical().getStoredData(jobj.toString());
			
			// A result count above one leaves -1, which makes insert() return -1.
			if (results.count() > 1) {
				
				Log.e("Table_Trail", "Invalid item counts in Table_Trail" );
				
			} else if (results.count() < 1) {
				
				nextTrailId = 1;
				
			} else {
					
				Item item = results.at(0);
				
				JSONObject jval = new JSONObject(item.value);
				nextTrailId = jval.getLong("ref") + 1;
			 }
		
		} catch (CFException e) {

			e.printStackTrace();
		
		} catch (JSONException e) {

			e.printStackTrace();
		}	
		
		return nextTrailId;
	}
	
	/**
	 * Get the trail instance by id.
	 * 
	 * @param id
	 * 		The id of trail.
	 * @return The trail instance; otherwise null.
	 */
	public Trail loadWithId(long id) {

		Trail trail = null;

		try {

			JSONObject jobj = new JSONObject();
			jobj.put("dataSet", getDataset());
			
			JSONObject jsort = new JSONObject();
			jsort.put("createdTime.gmtTime", "asc");
			jobj.put("sort", jsort);

			JSONObject jwhere = new JSONObject();
			
			JSONObject jtrailid = new JSONObject();
			jtrailid.put("=", id);
			jwhere.put("value.ref", jtrailid);
			
			jobj.put("where", jwhere);
			
			ItemList results = getHistorical().getStoredData(jobj.toString());
			
			// No item with this ref leaves trail null; errors in the query or in parsing also
			// return null.
			if (results.count() == 0) {

				Log.e("Table_Trail", "Trail with id " + id + " not found!");
				
			} else {
				
				ArrayList<Point> points = new ArrayList<Point>();
				
				points.ensureCapacity(results.count());
				for (int i = 0; i < results.count(); ++i) {
					
					Item item = results.at(i);
					
					JSONObject jval = new JSONObject(item.value);
					// Points are rebuilt from position only, in ascending created-time order; the
					// ref is not read back.
					Point p = new Point(jval.getDouble("longitude"), 
					                    jval.getDouble("latitude"));
					
					points.add(p);
				}
				
				trail = new Trail(points);
			}

		} catch (CFException e) {

			e.printStackTrace();
		
		} catch (JSONException e) {

			e.printStackTrace();
		}		

		return trail;
	}
}
