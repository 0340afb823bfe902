/*
 * Holds one process-wide helper that connects to the context service and opens the five location
 * tables in a fixed order. init() creates each table only after the one before it succeeded, and
 * registers each under its class in mTables. On the first failure it calls exit(), which
 * disconnects and empties the map, so after a failed init getTable() throws for every class.
 * Callers get the helper with getInstance(), call init(), then fetch tables by class.
 */
package com.intel.aware.source.location.db;

import android.content.Context;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Historical;

import java.util.HashMap;
import java.util.Map;

public final class PosDataOpenHelper {

	/**
	 * volatile so that the double-checked lock in getInstance() publishes a fully built helper to
	 * other threads.
	 */
	private static volatile PosDataOpenHelper sInstance;
	
	private Accessor mAccessor;
	private Historical mHistorical;
	private final Context mCtx;
	/**
	 * Keyed by the concrete table class; filled only by init() and emptied by exit().
	 */
	private final Map<Class<?>,DbBase> mTables = new HashMap<Class<?>,DbBase>();
	
	/**
	 * Constructs a PosDataOpenHelper object.
	 * 
	 * @param ctx
	 * 		The valid Android application context.
	 */
	private PosDataOpenHelper(Context ctx) {
		
		mCtx = ctx;
	}

	/**
	 * Initialize the helper and all tables.
	 * 
	 * @return true If initialized successfully; otherwise false.
	 */
	public synchronized boolean init() {
		
		boolean success = false;

		try {
			
			mAccessor = new Accessor(mCtx.getApplicationContext());
			mHistorical = mAccessor.getHistoricalInterface();
			
			Table_RawLocation rawLocation = new Table_RawLocation(mHistorical);
			// Each nested step runs only if the one before it succeeded. For example, if
			// Table_Trail fails, the three tables already added are dropped again by exit().
			if (rawLocation.init()) {
				
				mTables.put(Table_RawLocation.class, rawLocation);
				Table_Poi poi = new Table_Poi(mHistorical);
				if (poi.init()) {
					
					mTables.put(Table_Poi.class, poi);
					Table_LastProcessed lastProcessed = new Table_LastProcessed(mHistorical);
					if (lastProcessed.init()) {
						
						mTables.put(Table_LastProcessed.class, lastProcessed);
						Table_Trail trail = new Table_Trail(mHistorical);
						if (trail.init()) {
							
							mTables.put(Table_Trail.class, trail);
							Table_TrailId trailId = new Table_TrailId(mHistorical);
							if (trailId.init()) {
								
								mTables.put(Table_TrailId.class, trailId);

								success = true;
							} else {
								Log.e("PosDataOpenHelper", "Failed to int Table_TrailId");
								exit();
							}	
						} else {
							Log.e("PosDataOpenHelper", "Failed to int Table_Trail");
							exit();
						}
					} else {
						Log.e("PosDataOpenHelper", "Failed to int Table_LastProcessed");
						exit();
					}	
				} else {
					Log.e("PosDataOpenHelper", "Failed to int Table_Poi");
					exit();
				}
			} else {
				Log.e("PosDataOpenHelper", "Failed to int Table_RawLocation");
				exit();
			}
			
		}  catch (CFException e) {
			
			e.printStackTrace();
			
			exit();
		}

		return success;
	}

	/**
	 * Exit the helper and all tables.
	 * 
	 */
	public synchronized void exit() {
		
		if (mAccessor != null) {
			
			mAccessor.disconnect();
			mAccessor = null;
		}
		
		mTables.clear();
	}

	/**
	 * Get the table by class name.
	 * 
	 */
	public synchronized DbBase getTable(final Class<?> cls) {
		
		DbBase tbl = mTables.get(cls);
		if (tbl == null) {
			
			// Reached for a class never registered, or when init() has not run or has failed.
			throw new IllegalArgumentException();
		}
		
		return tbl;
	}

	/**
	 * Returns an instance of PosDataOpenHelper.
	 * 
	 * @param context
	 * 		The valid Android application context.
	 */
    public static PosDataOpenHelper getInstance(Context context) {

        if (sInstance == null) {

            synchronized (PosDataOpenHelper.class) {
            	
            	// A null context on the first call leaves sInstance null and returns null; a later
            	// call with a context can still create it.
            	if (sInstance == null && context != null) {

                	sInstance = new PosDataOpenHelper(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }
}
