/*
 * Arms a daily wake-up alarm at local midnight. When the alarm fires, it starts MiningService with
 * the scheduled time and arms the alarm for the next midnight. The object registers itself as the
 * receiver for its own action in init and unregisters in exit. mTime is the time of the armed
 * alarm and mSender its pending intent, and both change only under the object lock.
 */
package com.intel.aware.source.location.svc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.intel.aware.source.location.utils.Utils;

import java.util.Calendar;

public class ProcessingTrigger extends BroadcastReceiver {
    private static final String TAG = "ProcessingTrigger";
    /**
     * Private action built from the class name, used for both the receiver filter and the alarm
     * intent.
     */
    private static final String INTENT_ACTION = ProcessingTrigger.class.getName() + ".ProcessingTrigger";

    public static final String EXTRA_ALARM_TIME = "extra_time";

    private final Context mAppCtx;
    private final AlarmManager mAM;

    /**
     * Moves forward one day each time an alarm is armed.
     */
    private Calendar mTime;
    private PendingIntent mSender;

    public ProcessingTrigger(Context ctx) {
        this.mAppCtx = ctx;
        this.mAM = (AlarmManager) this.mAppCtx.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized boolean init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION);
        this.mAppCtx.registerReceiver(this, intentFilter);

        // start from midnight of the previous day
        this.mTime = Calendar.getInstance();
        // Backs up to yesterday because registerNextAlarmLocked adds a day before arming. Called
        // at 15:00, this arms today's 00:00, which is already past, so AlarmManager fires it at
        // once; the next alarm is tomorrow's 00:00.
        this.mTime.add(Calendar.DAY_OF_MONTH, -1);
        this.mTime.set(Calendar.HOUR_OF_DAY, 0);
        this.mTime.set(Calendar.MINUTE, 0);
        this.mTime.set(Calendar.SECOND, 0);
        this.mTime.set(Calendar.MILLISECOND, 0);

        registerNextAlarmLocked();

        return true;
    }

    public synchronized void exit() {
        // The alarm is cancelled before the receiver is unregistered.
        unregisterAlarmLocked();
        this.mAppCtx.unregisterReceiver(this);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        final Intent miningIntent = new Intent(context, MiningService.class);
        // Forwards the scheduled time from the alarm, or -1 if absent, which MiningService
        // rejects.
        miningIntent.putExtra(EXTRA_ALARM_TIME, intent.getLongExtra(EXTRA_ALARM_TIME, -1));

        this.mAppCtx.startService(miningIntent);

        // registerNextAlarmLocked returns the same mTime object, so this assignment changes
        // nothing.
        this.mTime = registerNextAlarmLocked();
    }

    private Calendar registerNextAlarmLocked() {
        // Cancels any armed alarm so only one remains pending.
        unregisterAlarmLocked();

        this.mTime.add(Calendar.DAY_OF_MONTH, 1); // +1 day later

        Intent alarmIntent = new Intent(INTENT_ACTION);
        alarmIntent.putExtra(EXTRA_ALARM_TIME, this.mTime.getTimeInMillis());
        // Request code 0 and FLAG_ONE_SHOT: each pending intent delivers once, and a new one is
        // built for every day.
        this.mSender = PendingIntent.getBroadcast(this.mAppCtx, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

        // wakes up the device
        this.mAM.set(AlarmManager.RTC_WAKEUP, this.mTime.getTimeInMillis(), this.mSender);

        Log.v(TAG, "REGISTER Alarm @ " + Utils.genTimeString(mTime));

        return this.mTime;
    }

    private void unregisterAlarmLocked() {
        if (this.mSender != null) {
            this.mAM.cancel(this.mSender);
            Log.v(TAG, "UNREGISTER Alarm @ " + Utils.genTimeString(mTime));
            this.mSender = null;
        }
    }
}
