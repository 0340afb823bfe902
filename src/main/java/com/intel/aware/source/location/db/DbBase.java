/*
 * Wraps one data store of the Historical interface. The constructor keeps the store's type,
 * options and schema. init() asks the service to create the store and keeps the dataset name it
 * returns. Subclasses then read and write through getHistorical() and getDataset(). init() must
 * succeed before any query, because getDataset() is null until then.
 */
package com.intel.aware.source.location.db;

import com.intel.context.service.CFException;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.Historical;

public class DbBase {

	private final Historical mHistorical;
	private final String mType;
	private final String mOptions;
	private final String mSchema;
	/**
	 * Null until init() runs, and stays null if creating the store failed.
	 */
	private String mDataset; 
	
	/**
	 * Constructs a DbBase object.
	 * 
	 */
	protected DbBase(Historical historical, String type, String options, String schema) {
		
		mHistorical = historical;
		mType = type;
		mOptions = options;
		mSchema = schema;
	}
	
	/**
	 * Creates the table if necessary.
	 * 
	 */
	protected boolean init() {
		
		mDataset = createTable();
		
		return mDataset != null;
	}
	
	/**
	 * Returns the historical interface instance.
	 * 
	 */
	final protected Historical getHistorical() {
		
		return mHistorical;
	}
	
	/**
	 * Returns the dataset name.
	 * 
	 */
	final protected String getDataset() {
		
		return mDataset;
	}
	
	/**
	 * Creates the table if necessary (internal use).
	 * 
	 */
	protected String createTable() {
		
		String tableName = null;

		DataStoreTuple tuple = new DataStoreTuple();
		tuple.setType(mType);
		tuple.setOptions(mOptions);
		tuple.setValueSchema(mSchema);

		try {
			
			tableName = getHistorical().createDataStore(tuple);
			
		} catch (CFException e) {

			e.printStackTrace();
		}
		
		return tableName;
	}
}
