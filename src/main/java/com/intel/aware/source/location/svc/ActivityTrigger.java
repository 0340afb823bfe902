/*
 * Turns activity updates from the context service into speed levels for a subclass's trigger
 * method. init can hold a partial wake lock, then opens an Accessor and subscribes a CacWrapper to
 * the activity source; exit undoes these steps. One ReentrantLock covers setup, teardown and each
 * delivered item, and mIsWorking decides whether an item reaches trigger.
 */
package com.intel.aware.source.location.svc;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Item;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ActivityTrigger {
	public abstract void trigger(int speedLevel);
	
	public ActivityTrigger(Context ctx, boolean needWake) {
		mCtx = ctx;
		mNeedWakelock = needWake;
	}

	public boolean init() {
		boolean result = true;
		Log.v(TAG, "Turning on Activity Trigger...");

		mLock.lock();
		try {
			if (mNeedWakelock) {
				PowerManager pm = (PowerManager) mCtx.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mWakeLock.acquire();
			}
			mAccessor = new Accessor(mCtx.getApplicationContext());
			CacWrapper wrap = new CacWrapper(mAccessor,"com.intel.aware.activityfacade", TAG) {
				@Override
				public void itemReceived(Item item) {
					// tryLock drops an item that arrives while another thread holds the lock in
					// init or exit, so the delivery thread never blocks.
					if (mLock.tryLock()) {
						try {
							if (mIsWorking) {
								// A value containing incar gives 70, one with biking, running or
								// walking gives 5, and anything else gives 0. incar is tested
								// first, so a value containing both incar and walking yields 70.
								if (item.value.contains("incar")) {
									trigger(70);
								} else if (item.value.contains("biking") 
										|| item.value.contains("running") 
										|| item.value.contains("walking")) {
									trigger(5);
								} else {
									trigger(0);
								}
							}
						} finally {
							mLock.unlock();
						}
					}
					
				}
			};
			
			result = wrap.subscribe("{\"mode\":2,\"onchange\":1}");
			mIsWorking = result;
			if (result) {
				mCacWrapper = wrap;
			}
			
		} catch (CFException e) {
			e.printStackTrace();
			result = false;
		} finally {
			mLock.unlock();
		}
		return result;
	}
	
	public boolean exit() {
		boolean result = true;
		Log.v(TAG, "Turning off Activity Trigger ...");

		mLock.lock();
		try {
			// Cleared first, so an item that takes the lock after exit calls trigger nothing.
			mIsWorking = false;
			
			if (mCacWrapper != null) {
				result = mCacWrapper.unsubscribe();
				mCacWrapper = null;
			} else {
				result = false;
			}

			if (mAccessor != null) {
				mAccessor.disconnect();
				mAccessor = null;
			}
		} catch (CFException e) {
			e.printStackTrace();
			result = false;
		} finally {
			// This runs in finally, so the wake lock is released even when unsubscribe throws.
			if (mNeedWakelock && mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			mLock.unlock();
		}
		return result;
	}

	//----------------------------------------------------------------------------------------------------------------
	private final static String TAG = "ActivityTrigger";
	private final Context mCtx;
	private final ReentrantLock mLock = new ReentrantLock();
	private Accessor mAccessor;
	private PowerManager.WakeLock mWakeLock;
	private boolean mIsWorking;
	private final boolean mNeedWakelock;
	private CacWrapper mCacWrapper;
}
