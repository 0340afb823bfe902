/*
 * Schedules periodic location fetches with AlarmManager and reports fixes to one registered
 * callback. Each alarm broadcast is handled on a background HandlerThread, where the receiver
 * enables the PosListener and books the next alarm one interval later. Each fix is forwarded, its
 * time is saved in shared preferences, and the alarm is moved to one interval past now. Interval
 * changes are posted as messages to the same thread, so mInterval is written only there. init must
 * run before updateInterval, because init creates mHandler.
 */
package com.intel.aware.source.location.svc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LocFetcher implements IDataCallback, ILocFetcher {

	public LocFetcher(Context ctx) {
		mCtx = ctx;
		mAlarm = new Alarm(ctx);
	}

	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.ILocFetcher#init(int)
	 */
	@Override
	public synchronized void init(int interval) {
		
		// A background-priority thread whose looper runs the handler and the broadcast receiver
		// and is also given to the listener.
		mHandlerThread = new HandlerThread("LocFetcher", Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		Looper lp = mHandlerThread.getLooper();
		if (lp == null) {
			throw new RuntimeException();
		}

		mHandler = new MyHandler(this, lp);
		mLocListener = new PosListener(mCtx, lp, this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_ACTION);
		// Passing mHandler makes onReceive run on the handler thread rather than the main thread.
		mCtx.registerReceiver(mReceiver, intentFilter, null, mHandler);
		updateInterval(interval);
	}

	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.ILocFetcher#exit()
	 */
	@Override
	public synchronized void exit() {
		// The alarm is cancelled again at the end because work still running on the handler
		// thread, such as an interval change, can book an alarm after this first cancel; join
		// waits for that work to finish.
		mAlarm.cancel();

		// The receiver reads mLocListener under its own lock on the handler thread.
		synchronized (mReceiver) {
			if (mLocListener != null) {
				mCtx.unregisterReceiver(mReceiver);
				mLocListener.disable();
				mLocListener = null;
			}
		}

		if (mHandlerThread != null) {
			// quit drops queued messages, so an interval change that is still pending when exit
			// runs is never applied.
			mHandlerThread.quit();
			try {
				mHandlerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mHandlerThread = null;
		}
		mAlarm.cancel();
	}
	
	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.IDataCallback#onNewLocation(android.location.Location)
	 */
	@Override
	public void onNewLocation(Location location) {
		Log.v(TAG, "[" + location.getLongitude() + "|" + location.getLatitude() + "|"
				+ location.getAccuracy() + "|" + location.getProvider() + "]");
		// The Alarm object doubles as the monitor for mCallback, so unregisterCallback waits for
		// any delivery in progress to finish.
		synchronized (mAlarm) {
			if (mCallback != null) {
				mCallback.onNewLocation(location);
			}
		}
		
		setLastTimestamp(location.getTime());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, mInterval);
		mAlarm.scheduleNext(c.getTimeInMillis());
	}
	
	
	static class MyHandler extends Handler {
		public MyHandler(LocFetcher svc, Looper lp) {
			super(lp);
			mFetcher = new WeakReference<LocFetcher>(svc);
		}

		@Override
		public void handleMessage(Message msg) {
			LocFetcher svc = mFetcher.get();
			// The fetcher is held weakly; once it has been collected, queued messages are ignored.
			if (svc == null) {
				return;
			}

			switch (msg.what) {
			case MSG_UPDATE_INTERVAL: {
				svc.handleUpdateInterval(msg.arg1);
			}
				break;
			}
		}

		private final WeakReference<LocFetcher> mFetcher;
	}


	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Locks on the receiver itself, as exit() does around clearing mLocListener; the fetcher's
			// lock would deadlock with exit() joining this thread.
			synchronized (this) {
				if (mLocListener == null) {
					return;
				}
				// The listener gets half the interval by a right shift: an interval of 900 gives
				// 450.
				mLocListener.enable(mInterval >> 1);
			}
			
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, mInterval);
			mAlarm.scheduleNext(c.getTimeInMillis());
		}
	};
	
	static class Alarm {
		public Alarm(Context ctx) {
			mAM = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(INTENT_ACTION);
			mSender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		}
		
		public void scheduleNext(long time) {
			// Requests within 1.5 seconds of the last booked time are skipped. If the receiver
			// books now plus 900 seconds and a fix arrives one second later asking for now plus
			// 901, the first alarm stays.
			if (Math.abs(time - mLastTimestamp) >= 1500) {
				mAM.cancel(mSender);
				mAM.set(AlarmManager.RTC_WAKEUP, time, mSender);
				mLastTimestamp = time;
				Log.v(TAG, "schedule next @ " + dumpTime(time));
			}
		}
		
		public void cancel() {
			mAM.cancel(mSender);
		}

		private String dumpTime(long time) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			return df.format(c.getTime());
		}
		
		private final AlarmManager mAM;
		private final PendingIntent mSender;
		private long mLastTimestamp;
	}
	

	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.ILocFetcher#updateInterval(int)
	 */
	@Override
	public void updateInterval(int interval) {
		Log.v(TAG, "update interval " + interval);
		mHandler.obtainMessage(MSG_UPDATE_INTERVAL, interval, 0).sendToTarget();
	}

	private void handleUpdateInterval(int interval) {
		// An unchanged interval does nothing, so repeated trigger levels do not move the alarm.
		if (mInterval != interval) {
			mInterval = interval;
			Calendar current = Calendar.getInstance();
			long diff = Math.abs(current.getTimeInMillis() - getLastTimestamp()) / 1000;
			// if the last fix is recent enough, schedule relative to it; otherwise fetch now
			if (diff < 3600 && diff < interval) {
				current.add(Calendar.SECOND, (int) (interval - diff));
			}
			mAlarm.scheduleNext(current.getTimeInMillis());
		}
	}
	
	private long getLastTimestamp() {
		return mCtx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
				.getLong(DEF_LABEL, 0);
	}
	
	private void setLastTimestamp(long timestamp) {
		SharedPreferences settings = mCtx.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(DEF_LABEL, timestamp);
		editor.commit();
	}
	
	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.ILocFetcher#registerCallback(com.intel.aware.source.location.svc.IDataCallback)
	 */
	@Override
	public void registerCallback(IDataCallback cb) {
		synchronized (mAlarm) {
			mCallback = cb;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.intel.aware.source.location.svc.ILocFetcher#unregisterCallback(com.intel.aware.source.location.svc.IDataCallback)
	 */
	@Override
	public void unregisterCallback(IDataCallback cb) {
		synchronized (mAlarm) {
			mCallback = null;
		}
	}
	
	private static final String INTENT_ACTION = LocFetcher.class.getName() + ".scheduler";
	private static final int MSG_UPDATE_INTERVAL = 1;
	private final static String TAG = "LocFetcher";
	private final static String DEF_LABEL = "last_timestamp";
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	private PosListener mLocListener;
	private int mInterval;
	private final Context mCtx;
	private final Alarm mAlarm;
	private IDataCallback mCallback;
}
