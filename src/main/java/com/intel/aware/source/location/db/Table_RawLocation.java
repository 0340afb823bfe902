/*
 * Records raw location fixes as items holding longitude, latitude, altitude, accuracy and a
 * numeric provider code, with the fix time as created time. Rows come in either from ContentValues
 * or from an Android Location. getPoints() reads back the fixes in a time window, oldest first,
 * keeping only those with accuracy below 100. getOldestTimestamp() reports the earliest created
 * time. The store is created with the max_age option set to 7.
 */
package com.intel.aware.source.location.db;

import android.content.ContentValues;
import android.location.Location;
import android.util.Log;

import com.intel.aware.source.location.algo.Point;
import com.intel.context.service.CFException;
import com.intel.context.service.DateTime;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Table_RawLocation extends DbBase {

	private static final String[] COLUMNS = {
		"longitude",
		"latitude",
		"altitude",
		"accuracy",
		"provider"
	};
	
	/**
	 * Every column is declared a number, including provider, which insert(Location) encodes as an
	 * integer.
	 */
	private static final String[] COLUMN_TYPES = {
	
		"number",
		"number",
		"number",
		"number",
		"number"
	};
	
	private static String OPTIONS;
	private static String SCHEMA;
	
	static {
		
		JSONObject jroot = new JSONObject();
		
		try {
			
			jroot.put("max_age", 7);
			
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
	 * Constructs a Table_RawLocation object.
	 * 
	 */
    protected Table_RawLocation(Historical his) {
		
		super(his, "Historical.location.raw", OPTIONS, SCHEMA);
	}

    /**
	 * Inserts a new record.
	 * 
     * @param cv
     * 		New column values to insert.
     * @return true If inserted successfully; otherwise false.
     */
    public boolean insert(ContentValues cv) {
    
    	boolean success = false;

    	try {
    		
    		JSONObject jroot = new JSONObject();
    		jroot.put("longitude", cv.getAsDouble("longitude"));
    		jroot.put("latitude", cv.getAsDouble("latitude"));
    		jroot.put("altitude", cv.getAsDouble("altitude"));
    		jroot.put("accuracy", cv.getAsFloat("accuracy"));
    		jroot.put("provider", cv.getAsInteger("provider"));
    		
    		Item item = new Item();
            // The "timestamp" value is used exactly as given, with no unit conversion, unlike
            // insert(Location).
            item.createdTime = new DateTime(false, cv.getAsLong("timestamp"), 0);
            item.value = jroot.toString();

        	success = getHistorical().storeData(getDataset(), item);
			
    	} catch (CFException e) {
        	
    		e.printStackTrace();
			
        } catch (JSONException e) {
        	
        	e.printStackTrace();
		}

		return success;
    }
	
    /**
	 * Inserts a new record.
	 * 
     * @param loc
     * 		New location to insert.
     * @return true If inserted successfully; otherwise false.
     */
    public boolean insert(Location loc) {
    	
    	boolean success = false;

    	try {
    		
    		JSONObject jroot = new JSONObject();
    		jroot.put("longitude", loc.getLongitude());
    		jroot.put("latitude", loc.getLatitude());
    		jroot.put("altitude", loc.getAltitude());
    		jroot.put("accuracy", loc.getAccuracy());
    		
    		int provider = 0;
    		// Only a provider named exactly "network" maps to 1; any other provider name, such as
    		// "gps", maps to 0.
    		if (loc.getProvider().equals("network"))
    			provider = 1;
    		jroot.put("provider", provider);
    		
    		Item item = new Item();
            // Location time is in milliseconds; integer division by 1000 gives whole seconds, so
            // 1500 ms becomes 1.
            item.createdTime = new DateTime(false, loc.getTime()/1000, 0);
            item.value = jroot.toString();

        	success = getHistorical().storeData(getDataset(), item);
			
    	} catch (CFException e) {
        	
    		e.printStackTrace();
			
        } catch (JSONException e) {
        	
        	e.printStackTrace();
		}

		return success;
    }
    
    /**
	 * Returns a the points list of the recorded path.
	 * 
     * @return A valid point list; otherwise null.
     */
    public List<Point> getPoints(Calendar start, Calendar stop) {
    
    	ArrayList<Point> points = null;
    	
    	try {
			
	    	JSONObject jobj = new JSONObject();
			jobj.put("dataSet", getDataset());	
			
			JSONObject jsort = new JSONObject();
			jsort.put("createdTime.gmtTime", "asc");
			jobj.put("sort", jsort);
			
			JSONObject jwhere = new JSONObject();
			
			JSONObject jstartstop = new JSONObject();
			// Bounds go in as whole seconds, with start inclusive and stop exclusive. Back-to-back
			// windows such as 0 to 3600 and 3600 to 7200 therefore never return the same fix.
			jstartstop.put(">=", start.getTimeInMillis()/1000);
			jstartstop.put("<", stop.getTimeInMillis()/1000);
			
			jwhere.put("createdTime.gmtTime", jstartstop);
			
			JSONObject jaccuracy = new JSONObject();
			// Fixes whose accuracy is 100 or more are left out of the result.
			jaccuracy.put("<", 100.0);
			jwhere.put("value.accuracy", jaccuracy);
			
			jobj.put("where", jwhere);
		
			ItemList results = getHistorical().getStoredData(jobj.toString());
			
			// An empty result gives an empty list, not null; null is returned only when the query
			// or JSON parsing throws.
			points = new ArrayList<Point>();
			
			points.ensureCapacity(results.count());
			for (int i = 0; i < results.count(); ++i) {
				
				Item item = results.at(i);
				
				JSONObject jval = new JSONObject(item.value);
				
				// Only position and created time are read back; altitude, accuracy and provider
				// stay in the store.
				Point p = new Point(
						jval.getDouble("longitude"), 
		                 jval.getDouble("latitude"),
		                 item.getCreatedTime().gmtTime);
				
				points.add(p);
			}
			
    	} catch (CFException e) {
        	
    		e.printStackTrace();
    		points = null;
			
        } catch (JSONException e) {
        	
        	e.printStackTrace();
        	points = null;
		}
		
		return points;
    }	
    
	/**
	 * Returns the oldest GMT time;
	 * 
     * @return The timestamp; -1 on error.
     */
    public long getOldestTimestamp() {
    	
    	long timestamp = -1L;
	
		try {
			
			JSONObject jobj = new JSONObject();
			jobj.put("dataSet", getDataset());	
			
			JSONObject jsort = new JSONObject();
			// An ascending sort with a limit of one returns the earliest item.
			jsort.put("createdTime.gmtTime", "asc");
			jobj.put("sort", jsort);
			
			JSONObject jlimit = new JSONObject();
			jlimit.put("count", 1);
			jobj.put("limit", jlimit);
			
			ItemList results = getHistorical().getStoredData(jobj.toString());
			
			if (results.count() > 1) {
				
				Log.e("Table_RawLocation", "Invalid item counts" );
				
			} else if (results.count() < 1) {
				
				// An empty store yields 0; a result count above one logs and leaves -1.
				timestamp = 0;
				
			} else {
					
				Item item = results.at(0);
				// Reads the item's created time rather than a value field, so it reflects whatever
				// time insert() set.
				timestamp = item.getCreatedTime().gmtTime;
			 }
		
		} catch (CFException e) {

			e.printStackTrace();
		
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		return timestamp;
    }
}
