/*
 * Keeps a single timestamp marking when the last batch of points of interest was detected, in a
 * store whose options ask for max_item_count 1. The static block builds the options and a JSON
 * object schema with one required number property. put() writes a new item whose created time
 * comes from that timestamp. get() reads back the newest item by created time.
 */
package com.intel.aware.source.location.db;

import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.DateTime;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

import org.json.JSONException;
import org.json.JSONObject;

public class Table_LastProcessed extends DbBase {
	
	private static final String[] COLUMNS = {
		"timestamp"
	};
	
	private static final String[] COLUMN_TYPES = {
		"number"
	};
	
	/**
	 * Set once by the static block; left null if building the JSON throws.
	 */
	private static String OPTIONS;
	private static String SCHEMA;
	
	static {
		
		JSONObject jroot = new JSONObject();
		
		try {
			
			jroot.put("max_item_count", 1);
			
			OPTIONS = jroot.toString();
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		JSONObject schemaRoot = new JSONObject();
		
		try {
			
			schemaRoot.put("type", "object");
			
			JSONObject jproperties = new JSONObject();
			
			// COLUMNS and COLUMN_TYPES are read in parallel by index, so they must keep the same
			// length and order.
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
	 * Constructs a Table_LastProcessed object.
	 * 
	 */
	 protected Table_LastProcessed(Historical his) {
		
		super(his, "Historical.location.timestamp", OPTIONS, SCHEMA);
	}
	 
	/**
	 * Store the time when the last batch of poi points is detected.
	 * 
	 * @param timestamp
	 * 		The timestamp. 
	 * @return true If stored successfully; otherwise false.
	 */
	public boolean put(long timestamp) {
		
		boolean success = false;

		try {
			
			JSONObject jroot = new JSONObject();
			jroot.put("timestamp", timestamp);
			
			Item item = new Item();
			item.value = jroot.toString();
			// get() sorts on the created time, so it is set from the same timestamp that goes into
			// the value.
			item.createdTime = new DateTime(false, timestamp, 0);

			success = getHistorical().storeData(getDataset(), item);
			
		} catch (CFException e) {

			e.printStackTrace();
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return success;
	} 

	/**
	 * Get the time when the last batch of poi points is detected.
	 * 
	 * @return The timestamp; -1 on error.
	 */
	public long get() {
		
		long timestamp = -1L;
	
		try {
			
			JSONObject jobj = new JSONObject();
			jobj.put("dataSet", getDataset());	
			
			JSONObject jsort = new JSONObject();
			jsort.put("createdTime.gmtTime", "desc");
			jobj.put("sort", jsort);
			
			JSONObject jlimit = new JSONObject();
			jlimit.put("count", 1);
			jobj.put("limit", jlimit);
			
			// The query asks for at most one item, the newest by created time.
			ItemList results = getHistorical().getStoredData(jobj.toString());
			
			if (results.count() > 1) {
				
				Log.e("Table_LastProcessed", "Invalid item counts" );
				
			} else if (results.count() < 1) {
				
				// An empty store yields 0, which callers can tell apart from -1 on error; a result
				// count above one logs and leaves -1.
				timestamp = 0;
				
			} else {
					
				Item item = results.at(0);
				
				JSONObject jval = new JSONObject(item.value);
				timestamp = jval.getLong("timestamp");
			 }
		
		} catch (CFException e) {

			e.printStackTrace();
		
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return timestamp;
	}
}
