/*
 * Opens a SQLite file named PosData.db in the root of external storage as a process-wide
 * singleton. On first creation it adds a location table of timestamped position fixes.
 * TaskInjectData reads this table as a fallback data source. The schema version is 3 and onUpgrade
 * only logs, so an older existing file keeps its tables unchanged.
 */
package com.intel.aware.source.location.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

public final class DBOpenHelper extends SQLiteOpenHelper {
    
    private static final int VERSION = 3;
    
    /**
     * volatile lets the double-checked getInstance hand a fully constructed instance to any
     * thread.
     */
    private static volatile DBOpenHelper sInstance = null;

    private DBOpenHelper(Context context) {
        super(context, Environment.getExternalStorageDirectory() + "/PosData.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("PosDataOpenHelper", "onCreate");
        db.execSQL("create table location ("
                + "_ID integer primary key,"
                + "timestamp integer,"
                + "longitude real,"
                + "latitude real,"
                + "altitude real,"
                + "accuracy real,"
                + "trail_id integer,"
                + "provider integer);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("PosDataOpenHelper", "onUpgrade");
    }
    
    /**
     * Only the first call's context is used, and it must be non-null then. Later calls return the
     * same instance whatever they pass, including null.
     */
    public static DBOpenHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DBOpenHelper.class) {
                if (sInstance == null) {
                    sInstance = new DBOpenHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }
}
