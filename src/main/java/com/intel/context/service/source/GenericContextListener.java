package com.intel.context.service.source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that starts RegisterContextSource - an IntentService class -
 * passing it the package name of the application.
 * The essential API calls are taken to the thread associated with the intent service.
 */

public abstract class GenericContextListener extends BroadcastReceiver
{
    private Context m_context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is kept rather than the receiver's context, which is only valid
        // for the duration of onReceive; the service is started from it.
        m_context = context.getApplicationContext();
        // The extra carries this application's own package name, whatever action or data the
        // received broadcast had.
        String packageName = m_context.getPackageName();

        Intent startServiceIntent = new Intent(m_context, RegisterContextSource.class);
        startServiceIntent.putExtra("packageName", packageName);
        m_context.startService(startServiceIntent);
    }
}
