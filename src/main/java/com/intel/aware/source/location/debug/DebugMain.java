/*
 * Debug screen with four buttons, each starting one background thread: inject raw points, or
 * export raw points, POIs or trails to CSV files. A click disables all buttons until the task
 * reports onFinished. The activity implements IProgress. Tasks call it from their own threads, so
 * each callback posts its UI work through runOnUiThread.
 */
package com.intel.aware.source.location.debug;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.intel.aware.source.location.R;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;

public class DebugMain extends Activity implements IProgress {

    private Button mInjectButton;
    private Button mExportRawButton;
    private Button mExportPoiButton;
    private Button mExportTrailButton;
    private Accessor mAccessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        mInjectButton = findViewById(R.id.button1);
        // If the layout lacks any of the four buttons, the activity finishes early.
        // changeButtonState dereferences all four, so it must only run once every lookup has
        // succeeded.
        if (mInjectButton == null) {
            finish();
            return;
        }
        mInjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons are disabled before the thread starts, so a second click cannot launch
                // overlapping tasks; onFinished re-enables them.
                changeButtonState(false);
                new TaskInjectData(DebugMain.this).start();
            }
        });
        
        mExportRawButton = findViewById(R.id.button2);
        if (mExportRawButton == null) {
            finish();
            return;
        }
        mExportRawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonState(false);
                new TaskExportRawData(DebugMain.this).start();
            }
        });
        
        mExportPoiButton = findViewById(R.id.button3);
        if (mExportPoiButton == null) {
            finish();
            return;
        }
        mExportPoiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonState(false);
                new TaskExportPoi(DebugMain.this).start();
            }
        });
        
        mExportTrailButton = findViewById(R.id.button4);
        if (mExportTrailButton == null) {
            finish();
            return;
        }
        mExportTrailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonState(false);
                new TaskExportTrail(DebugMain.this).start();
            }
        });
        
        changeButtonState(true);
        
        try {
            mAccessor = new Accessor(getApplicationContext());
        } catch (CFException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Killing the process on stop also ends any task thread still running. A task cut short
        // this way never reaches onFinished.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onProgress(final String msg) {
        // Progress text is shown in the window title.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(msg);
            }
        });
    }

    @Override
    public void onFinished(final String msg) {
        // Runs after the task's final message and restores the buttons on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(msg);
                changeButtonState(true);
            }
        });
    }

    @Override
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DebugMain.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public Context getAppCtx() {
        return getApplicationContext();
    }
    
    /**
     * Called with false when a task starts and with true when it finishes.
     */
    private void changeButtonState(boolean state) {
        mInjectButton.setEnabled(state);
        mExportRawButton.setEnabled(state);
        mExportPoiButton.setEnabled(state);
        mExportTrailButton.setEnabled(state);
    }
}
