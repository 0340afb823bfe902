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

    private Button mBT1;
    private Button mBT2;
    private Button mBT3;
    private Button mBT4;
    private Accessor mAccessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        mBT1 =  (Button)findViewById(R.id.button1);
        if (mBT1 == null) {
            finish();
            return;
        }
        mBT1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonState(false);
                new TaskInjectData(DebugMain.this).start();
            }
        });
        
        mBT2 =  (Button)findViewById(R.id.button2);
        if (mBT2 == null) {
            finish();
            return;
        }
        mBT2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonState(false);
                new TaskExportRawData(DebugMain.this).start();
            }
        });
        
        mBT3 =  (Button)findViewById(R.id.button3);
        if (mBT3 == null) {
            finish();
            return;
        }
        mBT3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeButtonState(false);
                new TaskExportPoi(DebugMain.this).start();
            }
        });
        
        mBT4 =  (Button)findViewById(R.id.button4);
        if (mBT4 == null) {
            finish();
            return;
        }
        mBT4.setOnClickListener(new View.OnClickListener() {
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
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onProgress(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(msg);
            }
        });
    }

    @Override
    public void onFinished(final String msg) {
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
    
    private void changeButtonState(boolean state) {
        mBT1.setEnabled(state);
        mBT2.setEnabled(state);
        mBT3.setEnabled(state);
        mBT4.setEnabled(state);
    }
}
