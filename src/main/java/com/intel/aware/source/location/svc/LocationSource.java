/*
 * Serves location context to subscribers of a context service by forwarding passive location fixes
 * to every active dataset. The first successful activateContext creates the controller with that
 * subscriber's options, starts a passive location listener on a background HandlerThread and
 * starts the daily ProcessingTrigger. Each added or removed dataset causes the options of all
 * remaining subscribers to be recombined, and the result goes to the controller only when it
 * differs from the config in force. Each fix becomes a JSON Item sent through every registered
 * publisher. Removing the last dataset stops the trigger, then the listener thread, then the
 * controller.
 */
package com.intel.aware.source.location.svc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.intel.aware.source.location.utils.Utils;
import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.DateTime;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSource extends SourceAccessService implements LocationListener {
    private static final String TAG = "LocationSource";

    private BroadcastReceiver mCACDeadReceiver;
    /**
     * Keyed by Utils.dataSet2string, so activating the same dataset twice replaces its publisher.
     * Guarded by its own lock because publish runs on the listener thread while activate and
     * deactivate hold this.
     */
    private final Map<String, MyPublisher> mDataSets = new HashMap<String, LocationSource.MyPublisher>();

    /**
     * Created on the first successful activation and cleared when the last dataset goes away. The
     * passive listener and the processing trigger are started and stopped together with it.
     */
    private ILocController mController;
    private ProcessingTrigger mProcessingTrigger;

    /**
     * Last config the controller accepted, so updateConfig is only called when the recombined
     * options change.
     */
    private ConfigOptions mCurrentCfg;
    private HandlerThread mHandlerThread;

    @Override
    public boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dataSet, SourcePublisher publisher) throws CFException {
        // Returns false if the options do not parse, if controller init fails, or if the
        // controller rejects the recombined config.
        boolean result = false;
        Log.v(TAG, "activateContext - " + Utils.dataSet2string(dataSet) + " - " + tuplet.options);

        ConfigOptions cfg = null;

        try {
            cfg = ConfigOptions.parseOpt(tuplet.options);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid option string: " + tuplet.options);
            // A parse failure returns before any lock is taken or any state changes.
            return result;
        }

        synchronized (this) {
            if (mController == null) {
                LocController controller = new LocController(getApplicationContext());
                // The first subscriber's own options initialise the controller. On failure nothing
                // is registered and no listener or trigger starts.
                if (controller.init(cfg)) {
                    this.mController = controller;
                    this.mCurrentCfg = cfg;

                    startPassiveLocListener();

                    mProcessingTrigger = new ProcessingTrigger(getApplicationContext());
                    mProcessingTrigger.init();
                } else {
                    return result;
                }
            }

            synchronized (this.mDataSets) {
                // The new subscriber is added before recombining, so its options take part in
                // newCfg.
                mDataSets.put(Utils.dataSet2string(dataSet), new MyPublisher(dataSet, publisher, cfg));
            }

            ConfigOptions newCfg = updateConfigs();

            if (!newCfg.equals(mCurrentCfg)) {
                if (mController.updateConfig(newCfg)) {
                    this.mCurrentCfg = newCfg;
                } else {
                    // Removes the dataset just added so the map never keeps a subscriber whose
                    // options were rejected. If it was the only one, this also tears everything
                    // down. The lock on this is reentrant, so the nested call does not block.
                    deactivateContext(dataSet);
                    return result;
                }
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean deactivateContext(DataSetIdent dataSet) throws CFException {
        Log.v(TAG, "deactivateContext - " + Utils.dataSet2string(dataSet));

        // Returns false for an unknown dataset or when the controller rejects the recombined
        // config.
        boolean ret = true;
        synchronized (this) {
            synchronized (mDataSets) {
                if (mDataSets.remove(Utils.dataSet2string(dataSet)) == null) {
                    Log.e(TAG, "Invalid dataset to remove: " + Utils.dataSet2string(dataSet));
                    ret = false;
                }
            }

            // Teardown runs whenever the map is empty, even if the remove found nothing. The
            // listener is stopped before the controller exits.
            if (mDataSets.size() == 0 && mController != null) {
                mProcessingTrigger.exit();
                stopPassiveLocListener();

                mController.exit();
                mController = null;
            } else if (ret) {
                ConfigOptions newCfg = updateConfigs();
                if (!newCfg.equals(mCurrentCfg)) {
                    if (mController.updateConfig(newCfg)) {
                        mCurrentCfg = newCfg;
                    } else {
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public void init(SourceEngineAccess engineAccess) {
        // Registers the receiver only once. A disconnect broadcast kills the whole process instead
        // of deactivating datasets.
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

    @Override
    public void updateContext() {
    }

    @Override
    public void onDestroy() {
        if (mCACDeadReceiver != null) {
            getApplicationContext().unregisterReceiver(mCACDeadReceiver);
            mCACDeadReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Called on the HandlerThread from onLocationChanged. It holds the map lock while each
     * publisher delivers, so activate and deactivate wait until delivery ends.
     */
    private void publish(Item item) {
        synchronized (this.mDataSets) {
            for (MyPublisher p : this.mDataSets.values()) {
                p.publish(item);
            }
        }
    }

    private void startPassiveLocListener() {
        // Background-priority thread whose looper receives the passive updates, so the callbacks
        // and publish run off the main thread.
        this.mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        this.mHandlerThread.start();

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With the passive provider, minTime 0 and minDistance 0, this gets every fix that other
        // requesters cause, without causing a fix itself.
        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0.0f, this, this.mHandlerThread.getLooper());
    }

    private void stopPassiveLocListener() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates are removed first so no callback arrives on a looper that is quitting. The join
        // waits for the thread to end, and an interrupt is only logged.
        lm.removeUpdates(this);

        if (this.mHandlerThread != null) {
            this.mHandlerThread.quit();
            try {
                this.mHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.mHandlerThread = null;
        }
    }

    private ConfigOptions updateConfigs() {
        // Starts from ConfigOptions.getLooseInstance and passes it to each subscriber's
        // ConfigOptions.updateCfg. With no subscribers the returned instance is left as created.
        ConfigOptions cfg = ConfigOptions.getLooseInstance();

        synchronized (mDataSets) {
            for (MyPublisher c : this.mDataSets.values()) {
                c.updateCfg(cfg);
            }
        }

        return cfg;
    }

    @Override
    public void onLocationChanged(Location loc) {
        try {
            JSONObject jroot = new JSONObject();
            jroot.put("longitude", loc.getLongitude());
            jroot.put("latitude", loc.getLatitude());
            jroot.put("altitude", loc.getAltitude());
            jroot.put("accuracy", loc.getAccuracy());

            // 0 for gps and other providers, 1 for network
            jroot.put("provider", 0);
            if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                jroot.put("provider", 1);
            }

            Item item = new Item();
            // Location.getTime is in milliseconds and the division keeps whole seconds, for
            // example 12345 ms becomes 12.
            item.createdTime = new DateTime(false, loc.getTime() / 1000, 0);
            item.value = jroot.toString();

            publish(item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Holds one active dataset with its publisher and the options it subscribed with.
     * updateConfigs reads those options.
     */
    static class MyPublisher {
        private final SourcePublisher mPublisher;
        private final DataSetIdent mDataSet;
        private final ConfigOptions mCfg;

        public MyPublisher(DataSetIdent dataset, SourcePublisher publisher, ConfigOptions config) {
            this.mPublisher = publisher;
            this.mDataSet = dataset;
            this.mCfg = config;
        }

        public void publish(Item item) {
            this.mPublisher.publishContextUpdate(mDataSet, item);
        }

        public void updateCfg(ConfigOptions cfg) {
            // Gives the shared aggregate config to this subscriber's ConfigOptions.updateCfg.
            this.mCfg.updateCfg(cfg);
        }
    }

}
