/*
 * Background thread that loads position fixes from a file in external storage and inserts them
 * into the raw location table. PosData.txt is preferred; if it is missing or unreadable, the
 * location table in PosData.db is read through DBOpenHelper instead. All rows are parsed into
 * memory first, so a bad text line stops the task before anything is inserted. Rows are then
 * inserted one by one through PosDataOpenHelper, with a progress message every five successes, and
 * onFinished reports how many succeeded.
 */
package com.intel.aware.source.location.debug;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_RawLocation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaskInjectData extends Thread {

    private final IProgress mCB;

    public TaskInjectData(IProgress cb) {
        mCB = cb;
    }

    @Override
    public void run() {
        super.run();
        
        int count = 0;
        try {
            count = do_inject();
        } finally {
            mCB.onFinished(count + " points injected");
        }
    }
    
    private int do_inject() {
        int count = 0;
        File dataSrc = new File(Environment.getExternalStorageDirectory(), "PosData.txt");
        File dbOld = new File(Environment.getExternalStorageDirectory(), "PosData.db");
        
        List<ContentValues> values = new ArrayList<ContentValues>();
        // Parsing happens before the database connection opens, so a missing or malformed source
        // never touches the table.
        if (dataSrc.exists() && dataSrc.canRead()) {
            try {
                if (!prepareTxtData(values, dataSrc)) {
                    return count;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mCB.showToast("Invalid number: " + e.getMessage());
                // Any field that fails to parse as a number ends the whole injection with 0
                // points.
                return count;
            } catch (IOException e) {
                e.printStackTrace();
                mCB.showToast("Failed to read " + dataSrc);
                return count;
            }
        } else if (dbOld.exists() && dbOld.canRead()) {
            prepareDbData(values, dbOld);
        } else {
            mCB.showToast("Data file not found");
            return count;
        }
        
        PosDataOpenHelper dbhelper = PosDataOpenHelper.getInstance(mCB.getAppCtx());
        if (!dbhelper.init()) {
            mCB.showToast("Failed to connnect CAC database");
            return count;
        }
        
        try {
            Table_RawLocation tblRawLoc = (Table_RawLocation)dbhelper.getTable(Table_RawLocation.class);
            // A failed insert is logged and skipped, and the remaining rows are still tried, so
            // the final count can be lower than values.size().
            for (ContentValues val : values) {
                if (tblRawLoc.insert(val)) {
                    ++count;
                    // With 12 successful inserts, progress is reported at 5 and at 10.
                    if (count % 5 == 0) {
                        mCB.onProgress("Injected " + count + "...");
                    }
                } else {
                    Log.e("TaskInjectData", "Failed to insert " + val);
                }
            }
        } finally {
            dbhelper.exit();
        }
        
        return count;
    }
    
    /**
     * Each line needs at least four comma-separated fields: millisecond timestamp, longitude,
     * latitude and accuracy; any extra fields are ignored. Returns false on the first short line,
     * and do_inject then returns without inserting the rows already parsed.
     */
    private boolean prepareTxtData(List<ContentValues> values, File src) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(src)));
        try {
            String line;
            while ((line = input.readLine()) != null) {
                String[] args = line.split(",");
                if (args.length < 4) {
                    mCB.showToast("Invalid format: " + line);
                    return false;
                }
                
                ContentValues val = new ContentValues();
                // Integer division by 1000 drops the sub-second part, so "5999" becomes 5.
                val.put("timestamp", Long.valueOf(args[0].trim()) / 1000L);
                val.put("longitude", Double.valueOf(args[1].trim()));
                val.put("latitude", Double.valueOf(args[2].trim()));
                // The text format carries no altitude or provider, so both are stored as 0.
                val.put("altitude", 0);
                val.put("accuracy", Float.valueOf(args[3].trim()));
                val.put("provider", 0);
                values.add(val);
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
        
        return true;
    }
    
    /**
     * Reads every row of the location table in the DBOpenHelper database and maps it to the same
     * keys as the text path, keeping altitude and provider from the row.
     */
    private boolean prepareDbData(List<ContentValues> values, File src) {
        DBOpenHelper helper = DBOpenHelper.getInstance(mCB.getAppCtx());
        SQLiteDatabase db = helper.getReadableDatabase();
        
        Cursor c = db.query("location", null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues val = new ContentValues();
                // The stored timestamp is divided by 1000 exactly as in the text path, so 5999
                // becomes 5.
                val.put("timestamp", c.getLong(c.getColumnIndex("timestamp")) / 1000L);
                val.put("longitude", c.getDouble(c.getColumnIndex("longitude")));
                val.put("latitude", c.getDouble(c.getColumnIndex("latitude")));
                val.put("altitude", c.getDouble(c.getColumnIndex("altitude")));
                val.put("accuracy", c.getFloat(c.getColumnIndex("accuracy")));
                val.put("provider", c.getInt(c.getColumnIndex("provider")));
                values.add(val);
            }
        } finally {
            c.close();
        }
        
        return true;
    }
}
