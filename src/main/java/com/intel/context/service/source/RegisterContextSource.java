package com.intel.context.service.source;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Publisher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RegisterContextSource extends IntentService
{
    private Context mContext;
    private Accessor myAccessor;
    private String mPackageName = "";
    private String mXmlContent = "";

    /**
     * A {@link RegisterContextSource} is an  {@link IntentService} subclass for handling
     * asynchronous task requests in a service on a separate handler thread. Hence the
     * super() call needs to get passed the name of this service.
     */
    public RegisterContextSource() {
        super("RegisterContextSource");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mContext = this.getApplicationContext();
        // Fails with an exception if the intent has no extras, so it must be started with the
        // "packageName" extra as the listener does.
        mPackageName = intent.getExtras().getString("packageName");

        // Must run before registration, since it fills mXmlContent, which is sent as the manifest;
        // if the asset is missing or unreadable, nothing is registered.
        if (getManifestContent().isEmpty()) {
            return;
        }

        // On failure myAccessor stays null and nothing is registered.
        connectToCAC();

        //If we locate a valid CAC
        if(null != myAccessor)
    {
        try
         {
            //Obtain the publisher
            Publisher myPublisher = myAccessor.getPublisherInterface();

            //If we could get a 'Publisher', determine if we can call the register ...
            if (null != myPublisher) {

                Log.d("RegisterContextSource", "Registering the new context source");

                String Notes = "";

                // Notes is always empty here.
                boolean bRegistered = myPublisher.RegisterNewContextSource(mPackageName, mXmlContent, Notes);
                if( true == bRegistered )
                    Log.d("RegisterContextSource", "The context source was registered successfully");
                else
                    Log.e("RegisterContextSource", "The context source could not be registered");
            }
            else {
                Log.e("RegisterContextSource", "The publisher interface could not be obtained");
            }
        } catch (CFException ex) {
            Log.e("RegisterContextSource",
                    "There was an exception trying to register the new context source. " + ex.getMessage());
        }
        //We acquired an Accessor instance, we need to free it (so we don't leak).
        myAccessor.disconnect();
        myAccessor = null;
    }
    }

    /**
     * Leaves myAccessor null when the Accessor constructor throws; the error is logged under the
     * package name as tag.
     */
    private void connectToCAC()
    {
        try
        {
            myAccessor = new Accessor(mContext);
        }
        catch (CFException e)
        {
            Log.e(mPackageName, "Unable to get the Accessor. " + e.getMessage());
        }
    }

    /**
     * Reads the asset into mXmlContent afresh; each line gains a trailing newline, e.g. two lines
     * "a" and "b" give "a\nb\n".
     */
    private String getManifestContent()
    {
        BufferedReader fileReader = null;
        String strLine = "";
        mXmlContent = "";

        try
        {
            final AssetManager assetManager = mContext.getAssets();

            if(assetManager != null) {
                InputStream fileIS = assetManager.open("ContextSourceManifest.xml");
                fileReader = new BufferedReader(new InputStreamReader(fileIS));

                {
                    while( (strLine = fileReader.readLine()) != null)
                    {
                        mXmlContent += strLine + "\n";
                    }
                }
                fileIS.close();
                Log.d(mPackageName,"ContextSourceManifest content: "+ mXmlContent);
            }

        } catch (IOException e)
        {
            Log.e(mPackageName,"There was an exception trying to read files from assets "+ e.toString());
            return "";
        }

        return mXmlContent;
    }
}
