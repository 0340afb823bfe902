/*
 * Stores points of interest, each with an id, a position and a hit frequency; each hit stores a
 * new item. update() gives a point without an id the next id after the largest stored one.
 * __update() then looks up the highest stored frequency for that id and stores a fresh item with
 * that count plus one, using the point's timestamp as created time. getPOIs() reads items newest
 * first, with a latestOf clause on value_id, and turns each into a PoiPoint.
 */
package com.intel.aware.source.location.db;

import android.util.Log;

import com.intel.aware.source.location.algo.PoiPoint;
import com.intel.context.service.CFException;
import com.intel.context.service.DateTime;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Table_Poi extends DbBase {

	/**
	 * Parallel to COLUMN_TYPES; the static block pairs them by index to build the schema.
	 */
	private static final String[] COLUMNS = {
	
		"id",
		"longitude",
		"latitude",
		"freq"
	};
	
	private static final String[] COLUMN_TYPES = {
	
		"number",	// id
		"number",	// longitude
		"number",	// latitude
		"number"        // freq
	};
	
	private static String OPTIONS;
	private static String SCHEMA;
	
	static {
		
		JSONObject jroot = new JSONObject();
		
		try {
			
			// Options string passed to createDataStore; left null if building the JSON fails.
			jroot.put("max_age", 31);
			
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
	 * Constructs a Table_Poi object.
	 * 
	 */
	 protected Table_Poi(Historical his) {
		
		super(his, "Historical.location.poi", OPTIONS, SCHEMA);
	}
	 
	/**
	 * Update the hit-count of the point.
	 * 
	 * @param poi
	 * 		The POI to update frequency. 
	 * @return If >= 0 the POI ID; otherwise a negative error code.
	 */
	public long update(PoiPoint poi) {
		
		long result = -1L;

		// A negative id marks a point not yet stored. This changes the caller's object, so the
		// assigned id stays on it even if the store then fails.
		if (poi.id < 0)
			poi.id = getNextId();
		// getNextId() returns -1 on error, which skips the store and keeps result at -1.
		if (poi.id >= 0 && __update(poi))
			result = poi.id;

		return result;
	} 

	/**
	 * Update the hit-count of the point.
	 * 
	 * @param poi
	 * 		The POI to update frequency. 
	 * @return true If updated successfully; otherwise false.
	 */
	private boolean __update(PoiPoint poi) {
		
		boolean success = false;

		try {
			
			// Example: if the stored items for id 3 have freq 1 and 2, getFreq returns 2 and the
			// new item gets freq 3. For a fresh id it returns 0 and the item gets freq 1. A
			// negative return means the lookup failed, and nothing is stored.
			int freq = getFreq(poi.id);
			if (freq >= 0) {
				
				JSONObject jroot = new JSONObject();
				jroot.put("id", poi.id);
				jroot.put("longitude", poi.x);
				jroot.put("latitude", poi.y);
				jroot.put("freq", freq+1);

				Item item = new Item();
				item.createdTime = new DateTime(false, poi.timestamp, 0);
				item.value = jroot.toString();
				
				success = getHistorical().storeData(getDataset(), item);
			}
			
		} catch (CFException e) {

			e.printStackTrace();
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return success;
	} 

	/**
	 * Get top points of interest.
	 * 
	 * @param count
	 * 		Top count to take; 0 means all.
	 * @return A valid poi list instance; otherwise null.
	 */
	public List<PoiPoint> getPOIs(int count) {
		
		ArrayList<PoiPoint> listOfPOIs = null;
		
		try {
			
			JSONObject jroot = new JSONObject();
			jroot.put("dataSet", getDataset());
			
			JSONObject jsort = new JSONObject();
			jsort.put("createdTime.gmtTime", "desc");
			jroot.put("sort", jsort);
			
			// A count of 0 or less omits the limit, so every matching item is returned.
			if (count > 0) {
				
				JSONObject jlimit = new JSONObject();
				jlimit.put("count", count);
				
				jroot.put("limit", jlimit);
			}
			
			JSONArray jlatestof = new JSONArray();
			jlatestof.put("value_id");
			
			JSONObject jtt = new JSONObject();
			jtt.put("itemIdentifiers", jlatestof);
			
			jroot.put("latestOf", jtt);
			
			ItemList results = getHistorical().getStoredData(jroot.toString());
		
			listOfPOIs = new ArrayList<PoiPoint>();
			
			// Any item whose value lacks one of the fields read below throws JSONException, and
			// the whole result becomes null rather than a partial list.
			listOfPOIs.ensureCapacity(results.count());
			for (int i = 0; i < results.count(); ++i) {
				
				Item item = results.at(i);
				
				JSONObject jval = new JSONObject(item.value);
				
				PoiPoint p = new PoiPoint(
						jval.getDouble("longitude"), 
		                jval.getDouble("latitude"),
		                item.getCreatedTime().gmtTime,
		                jval.getLong("id"),
		                jval.getInt("freq"));
				
				listOfPOIs.add(p);
			}
			
		} catch (CFException e) {
			
			e.printStackTrace();
			listOfPOIs = null;
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			listOfPOIs = null;
		}
		
		return listOfPOIs;
	}	

	/**
	 * Get the freq of point.
	 * 
	 * @param id
	 * 		The ID of point. 
	 * @return If >= 0 the freq; otherwise -1 on error.
	 */
	private int getFreq(long id) {
		
		int freq = -1;
		
		try {
			
			JSONObject jroot = new JSONObject();
			jroot.put("dataSet", getDataset());
			
			JSONObject jsort = new JSONObject();
			// Sorting by freq descending with a limit of one picks the item carrying the highest
			// count for this id.
			jsort.put("value.freq", "desc");
			jroot.put("sort", jsort);
			
			JSONObject jlimit = new JSONObject();
			jlimit.put("count", 1);
			jroot.put("limit", jlimit);

			JSONObject jwhere = new JSONObject();
			
			JSONObject jpoiid = new JSONObject();
			jpoiid.put("=", id);
			jwhere.put("value.id", jpoiid);
			
			jroot.put("where", jwhere);
			
			Log.d("Table_Poi", jroot.toString());
			
			ItemList results = getHistorical().getStoredData(jroot.toString());
			
			if (results.count() > 1) {
				
				Log.e("Table_Poi", "Invalid result count" );
				
			} else if (results.count() < 1) {
				
				// No item for the id means the point was never stored, so its frequency starts at
				// 0.
				freq = 0;
				
			} else {
				
				Item item = results.at(0);
				
				JSONObject jval = new JSONObject(item.value);
				freq = jval.getInt("freq");
			}
			
		} catch (CFException e) {
			
			e.printStackTrace();
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return freq;
	}
	
	/**
	 * Get next ID of the point.
	 * 
	 * @return If >= 0 the next ID; otherwise -1 on error.
	 */
	private long getNextId() {
		
		long nextId = -1L;
	
		try {
			
			JSONObject jobj = new JSONObject();
			jobj.put("dataSet", getDataset());	
			
			JSONObject jsort = new JSONObject();
			// Next id is the largest stored id plus one: a top id of 7 yields 8, an empty store
			// yields 1, and a result count above one leaves -1.
			jsort.put("value.id", "desc");
			jobj.put("sort", jsort);
			
			JSONObject jlimit = new JSONObject();
			jlimit.put("count", 1);
			jobj.put("limit", jlimit);
			
			ItemList results = getHistorical().getStoredData(jobj.toString());
			
			if (results.count() > 1) {
				
				Log.e("Table_Poi", "Invalid item counts" );
				
			} else if (results.count() < 1) {
				
				nextId = 1;
				
			} else {
					
				Item item = results.at(0);
				
				JSONObject jval = new JSONObject(item.value);
				nextId = jval.getLong("id") + 1;
			 }
		
		} catch (CFException e) {

			e.printStackTrace();
		
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return nextId;
	}
}
