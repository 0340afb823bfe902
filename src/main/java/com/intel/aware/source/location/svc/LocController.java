/*
 * Runs the location source. init opens the position database and starts a LocFetcher, whose fixes
 * come back through onNewLocation and go into the raw location table. In mode 1, init also starts
 * an ActivityTrigger that shortens the fetch interval while the device moves. updateConfig starts
 * or stops the trigger when the mode changes and pushes the new interval. mCfgLock serializes
 * init, exit and updateConfig and guards mLastCfg.
 */
package com.intel.aware.source.location.svc;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_RawLocation;

import java.util.concurrent.locks.ReentrantLock;

public class LocController implements IDataCallback, ILocController {
	
	public LocController(Context ctx) {
		mCtx = ctx;
		mLocFetcher = new LocFetcher(ctx);
		mTrigger = new ActivityTrigger(ctx, false) {
			@Override
			public void trigger(int speedLevel) {
				// Activity level 70 gives a 50 second interval, level 5 gives 150 seconds, and
				// level 0 returns to the configured interval.
				if (speedLevel > 50) {
					mLocFetcher.updateInterval(50);
				} else if (speedLevel > 3) {
					mLocFetcher.updateInterval(150);
				} else {
					// tryLock keeps the trigger from waiting while init, exit or updateConfig
					// holds the lock on another thread; in that case it falls back to 900 seconds.
					if (mCfgLock.tryLock()) {
						try {
							mLocFetcher.updateInterval(mLastCfg.getInterval());
						} finally {
							mCfgLock.unlock();
						}
					} else {
						mLocFetcher.updateInterval(900);
					}
				}
				
			}
		};
	}

	public boolean init(ConfigOptions cfg) {
		mCfgLock.lock();
		try {
			PosDataOpenHelper dbhelper = PosDataOpenHelper
					.getInstance(mCtx);

			if (!dbhelper.init()) {
				Log.e(TAG, "Failed to open DB");
				// exit tears down whatever was started. mTrigger.exit with no subscription only
				// returns false.
				exit();
				return false;
			} else {
				mDbHelper = dbhelper;
			}

			mLocFetcher.init(cfg.getInterval());
			mLocFetcher.registerCallback(this);

			if (cfg.getMode() == 1) {
				if (!mTrigger.init()) {
					exit();
					return false;
				}
			}
			// Recorded only after every step succeeds, so updateConfig compares against the last
			// config that took effect.
			mLastCfg = cfg;
		} finally {
			mCfgLock.unlock();
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.ILocController#exit()
	 */
	@Override
	public void exit() {
		mCfgLock.lock();
		try {
			mTrigger.exit();
			mLocFetcher.unregisterCallback(this);
			mLocFetcher.exit();
			if (mDbHelper != null) {
				mDbHelper.exit();
				mDbHelper = null;
			}
		} finally {
			mCfgLock.unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.ILocController#updateConfig(com.intel.aware.source.location.svc.ConfigOptions)
	 */
	@Override
	public boolean updateConfig(ConfigOptions cfg) {
		mCfgLock.lock();
		try {
			Log.v(TAG, "Updating config from " + mLastCfg.toString() + " to " + cfg.toString());
			if (cfg.getMode() != mLastCfg.getMode()) {
				if (cfg.getMode() == 0) {
					mTrigger.exit();
					mLocFetcher.updateInterval(cfg.getInterval());
				} else {
					// On failure mLastCfg keeps the old mode, so the next call asking for mode 1
					// tries the trigger again.
					if (!mTrigger.init()) {
						return false;
					}
					mLocFetcher.updateInterval(cfg.getInterval());
				}
			} else {
				if (cfg.getInterval() != mLastCfg.getInterval()) {
					mLocFetcher.updateInterval(cfg.getInterval());
				}
			}
			
			mLastCfg = cfg;
		} finally {
			mCfgLock.unlock();
		}
		return true;
	}
	
	@Override
	public void onNewLocation(Location location) {
		if (!insertNewLocData(location)) {
			Log.e(TAG, "Failed to record new location data");
		}
	}
	
	private boolean insertNewLocData(Location location) {
		Table_RawLocation table = (Table_RawLocation) mDbHelper.getTable(Table_RawLocation.class);
		return table.insert(location);
	}

	private PosDataOpenHelper mDbHelper;
	private final Context mCtx;
	private final ILocFetcher mLocFetcher;
	private final ActivityTrigger mTrigger;
	private ConfigOptions mLastCfg;
	private final ReentrantLock mCfgLock = new ReentrantLock();
	private final static String TAG = "LocController";
}
