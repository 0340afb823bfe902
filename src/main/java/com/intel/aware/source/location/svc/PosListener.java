/*
 * Gets a single location fix for a callback. enable first accepts a recent, accurate enough
 * last-known fix. Otherwise it listens to the network and GPS providers on the given looper and
 * arms a 45-second wake-up alarm as a timeout. The session ends on the first fix that meets the
 * accuracy thresholds, on the sixth inaccurate GPS fix, or on the timeout; in each case the most
 * accurate fix seen so far goes to the callback and disable runs. A non-null mSender marks a
 * session with listeners and an alarm, and enable does nothing while one exists.
 */
package com.intel.aware.source.location.svc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class PosListener implements LocationListener {
    private static final String TAG = "PosListener";
    /**
     * The same action names the receiver filter and the alarm intent, which ties the timeout alarm
     * to mReceiver.
     */
    private static final String INTENT_ACTION = PosListener.class.getName() + ".scheduler";

    private final LocationManager mLM;
    private final AlarmManager mAM;
    /**
     * Held weakly, so a result is dropped if the callback has already been collected.
     */
    private final WeakReference<IDataCallback> mCallback;
    private final Context mCtx;
    private final Handler mHandler;

    /**
     * Fix with the smallest accuracy radius in the current session, cleared by resetState.
     */
    private volatile Location mBestPos;
    /**
     * Set by disable so fixes that arrive after a result are ignored.
     */
    private volatile boolean mHasFinished;

    /**
     * Counts GPS fixes of 30 m or more in the current session.
     */
    private volatile int mGpsCount;
    private PendingIntent mSender;

    public PosListener(Context ctx, Looper looper, IDataCallback cb) {
        this.mCtx = ctx;
        this.mLM = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.mAM = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Location callbacks and the timeout runnable both run on this looper, so they do not
        // overlap.
        this.mHandler = new Handler(looper);
        this.mCallback = new WeakReference<IDataCallback>(cb);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Accuracy is a radius in meters and smaller is better. The fix reported is mBestPos,
        // which may be an earlier fix than the current one.
        if (!mHasFinished) {
            if (mBestPos == null) {
                mBestPos = location;
            }
            if (location.getAccuracy() < mBestPos.getAccuracy()) {
                mBestPos = location;
            }

            // Only accept 'gps' and 'network' provider
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                if (location.getAccuracy() < 30) {
                    reportResult(mBestPos);
                } else {
                    // The post-increment compares the old count, so counts 0 to 4 pass, and the
                    // sixth GPS fix of 30 m or more sees 5 and reports.
                    if (mGpsCount++ == 5) {
                        reportResult(mBestPos);
                    }
                }
            } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                // A network fix under 60 m ends the session, even if a GPS fix is still arriving.
                if (location.getAccuracy() < 60) {
                    reportResult(mBestPos);
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG, "Provider " + provider + " disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * ignoreTime is the largest age in seconds a last-known fix may have to be accepted without
     * listening.
     */
    public synchronized void enable(int ignoreTime) {
        if (mSender == null) {
            // State is reset before the last-known check because reportResult calls disable, which
            // sets mHasFinished.
            resetState();

            if (checkLastKnownLocation(ignoreTime)) {
                // still have valid location w.r.t. ignoreTime
                return;
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION);
            mCtx.registerReceiver(mReceiver, intentFilter);

            Intent intent = new Intent(INTENT_ACTION);
            mSender = PendingIntent.getBroadcast(mCtx, 0, intent, 0);

            Calendar calendar = Calendar.getInstance();
            // Timeout 45 seconds from now.
            calendar.add(Calendar.SECOND, 45);

            // timeout alarm, wakes up the device
            mAM.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mSender);

            boolean isValid = false;
            if (this.mLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, this.mHandler.getLooper());
                isValid = true;
            }

            if (this.mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, this.mHandler.getLooper());
                isValid = true;
            }

            // With neither provider enabled, the session ends without calling the callback.
            if (!isValid) {
                // No provider enabled, stop listening
                disable();
            }
        }
    }

    /**
     * Can run more than once in a session. Only the call that finds mSender set cancels the alarm
     * and unregisters the receiver; later calls only remove updates and set the flag.
     */
    public synchronized void disable() {
        mLM.removeUpdates(this);

        if (mSender != null) {
            mAM.cancel(mSender);
            mSender = null;
            this.mCtx.unregisterReceiver(this.mReceiver);
        }

        this.mHasFinished = true;
    }

    /**
     * A GPS fix counts if it is newer than the threshold and under 30 m. A fresh network fix
     * replaces it only if more accurate, and without a GPS candidate it must be under 60 m.
     * Example with ignoreTime 300: GPS 20 m two minutes old and network 15 m one minute old gives
     * network; network 80 m alone gives nothing.
     */
    private boolean checkLastKnownLocation(int ignoreTime) {
        Location bestLoc = null;
        Calendar timeThres = Calendar.getInstance();
        timeThres.add(Calendar.SECOND, -ignoreTime);

        Location locGps = this.mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (locGps != null && locGps.getTime() > timeThres.getTimeInMillis() && locGps.getAccuracy() < 30) {
            bestLoc = locGps;
        }

        Location locNet = this.mLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (locNet != null && locNet.getTime() > timeThres.getTimeInMillis()) {
            if (bestLoc != null) {
                if (locNet.getAccuracy() < bestLoc.getAccuracy()) {
                    bestLoc = locNet;
                }
            } else if (locNet.getAccuracy() < 60) {
                bestLoc = locNet;
            }
        }

        if (bestLoc != null) {
            reportResult(bestLoc);
            return true;
        }

        return false;
    }

    private void reportResult(Location loc) {
        // The callback runs before disable, so it can call enable again only after this session
        // has finished cleaning up.
        IDataCallback cb = mCallback.get();
        if (cb != null) {
            cb.onNewLocation(loc);
        }

        disable();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posting moves the timeout onto the listener looper, in the same order as the
            // location callbacks.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On timeout the best fix is reported even if it missed the thresholds.
                    // Without any fix, the session ends and no callback is made.
                    if (mBestPos != null) {
                        reportResult(mBestPos);
                    } else {
                        disable();
                    }
                }
            });
        }
    };

    private void resetState() {
        this.mBestPos = null;
        this.mGpsCount = 0;
        this.mHasFinished = false;
    }
}
