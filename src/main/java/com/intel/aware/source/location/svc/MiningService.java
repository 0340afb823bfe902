/*
 * Runs one mining pass for each intent ProcessingTrigger sends, using the scheduled alarm time
 * carried in the intent extra. IntentService handles the intents one at a time on its worker
 * thread. onCreate registers the disconnect monitor, creates a partial wake lock and builds the
 * AlgoPool. onHandleIntent sets up the position database helper on first use, holds the wake lock
 * while AlgoPool.processing runs, and logs how long it took. onDestroy closes the pool and the
 * database helper and releases a wake lock that is still held.
 */
package com.intel.aware.source.location.svc;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.intel.aware.source.location.algo.AlgoInterface;
import com.intel.aware.source.location.algo.AlgoPool;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.utils.Utils;

import java.util.Calendar;

public class MiningService extends IntentService {
    private static final String TAG = "MiningService";

    private AlgoInterface mAlgo;

    private BroadcastReceiver mCACDeadReceiver;
    /**
     * Partial wake lock that keeps the CPU running during processing with the screen off. It is
     * acquired for each intent and released in the finally block.
     */
    private PowerManager.WakeLock mWL;

    /**
     * Assigned only after init succeeds, so a failed init is tried again on the next intent.
     */
    private PosDataOpenHelper mDbHelper;

    public MiningService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerCACDeadMonitor();

        this.mWL = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        this.mAlgo = new AlgoPool(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        unregisterCACDeadMonitor();

        if (this.mAlgo != null) {
            this.mAlgo.close();
        }

        if (this.mDbHelper != null) {
            this.mDbHelper.exit();
        }

        if (this.mWL != null && this.mWL.isHeld()) {
            this.mWL.release();
        }

        super.onDestroy();
    }

    @Override
    @SuppressLint("Wakelock")
    protected void onHandleIntent(Intent intent) {
        // Wake locks count references by default, so the isHeld check keeps a single hold that one
        // release undoes.
        if (this.mWL != null && !this.mWL.isHeld()) {
            this.mWL.acquire();
        }

        try {
            if (this.mDbHelper == null) {
                PosDataOpenHelper dbhelper = PosDataOpenHelper.getInstance(getApplicationContext());
                if (!dbhelper.init()) {
                    Log.e(TAG, "Failed to init dbhelper");
                    // Returning inside the try still runs the finally block, so the wake lock is
                    // released.
                    return;
                } else {
                    this.mDbHelper = dbhelper;
                }
            }

            // -1 is the default for a missing extra. ProcessingTrigger also forwards -1 when its
            // own alarm intent lacks the extra.
            long schedTime = intent.getLongExtra(ProcessingTrigger.EXTRA_ALARM_TIME, -1);
            if (schedTime == -1) {
                Log.e(TAG, "Invalid alarm time");
                return;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(schedTime);
            Log.v(TAG, "Scheduled time reached " + Utils.genTimeString(cal));

            // Times only the processing call, not the database setup.
            long startTime = Calendar.getInstance().getTimeInMillis();
            this.mAlgo.processing(schedTime);
            long stopTime = Calendar.getInstance().getTimeInMillis();
            Log.v(TAG, "This processing costs " + (stopTime - startTime) + " ms");
        } finally {
            if (this.mWL != null && this.mWL.isHeld()) {
                this.mWL.release();
            }
        }
    }

    private void registerCACDeadMonitor() {
        // Registers once per service instance. A disconnect broadcast kills the process while
        // processing may be running.
        if (mCACDeadReceiver == null) {
            this.mCACDeadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.intel.context.service.SERVICE_DICONNECTED".equals(intent.getAction())) {
                        Log.d(TAG, "Force to cleanup!!");
                        Process.killProcess(Process.myPid());
                    }
                }
            };

            IntentFilter filter = new IntentFilter("com.intel.context.service.SERVICE_DICONNECTED");
            getApplicationContext().registerReceiver(mCACDeadReceiver, filter);
        }
    }

    private void unregisterCACDeadMonitor() {
        if (this.mCACDeadReceiver != null) {
            getApplicationContext().unregisterReceiver(this.mCACDeadReceiver);
            this.mCACDeadReceiver = null;
        }
    }
}
