/*
 * Background thread that exports raw location points, from the oldest stored timestamp up to now,
 * into raw.csv in external storage. It opens PosDataOpenHelper, asks Table_RawLocation for that
 * time range, writes the CSV, and closes the helper in a finally block. onFinished always reports
 * the count, which is 0 on any failure.
 */
package com.intel.aware.source.location.debug;

import android.os.Environment;
import android.util.Log;

import com.intel.aware.source.location.algo.Point;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_RawLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.List;

public class TaskExportRawData extends Thread {

    private final IProgress mCB;

    public TaskExportRawData(IProgress cb) {
        mCB = cb;
    }

    @Override
    public void run() {
        super.run();
        
        int count = 0;
        try {
            count = do_export();
        } finally {
            mCB.onFinished(count + " points exported to /sdcard/raw.csv");
        }
    }
    
    private int do_export() {
        int count = 0;
        
        PosDataOpenHelper dbhelper = PosDataOpenHelper.getInstance(mCB.getAppCtx());
        if (!dbhelper.init()) {
            mCB.showToast("Failed to connnect CAC database");
            return count;
        }
        
        try {
            Table_RawLocation tblRawLoc = (Table_RawLocation)dbhelper.getTable(Table_RawLocation.class);
            Calendar from = Calendar.getInstance();
            // Stored timestamps are multiplied by 1000 because Calendar takes milliseconds; an
            // oldest timestamp of 1000 becomes 1,000,000 ms.
            from.setTimeInMillis(tblRawLoc.getOldestTimestamp() * 1000L);
            // A fresh Calendar holds the current time, so the range ends at the moment this line
            // runs.
            Calendar to = Calendar.getInstance();
            List<Point> points = tblRawLoc.getPoints(from , to);
            // null signals a query error. An empty list still produces a file holding only the
            // header.
            if (points == null) {
                mCB.showToast("Error happened during querying raw data");
                return count;
            }
            Log.i("TaskExportRawData", "Fetched " + points.size() + " points");
            
            count = do_write(points);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mCB.showToast("Failed to write /sdcard/raw.csv");
        } finally {
            dbhelper.exit();
        }
        
        return count;
    }
    
    /**
     * Row order is timestamp, then y as latitude and x as longitude, matching the header.
     */
    private int do_write(List<Point> points) throws FileNotFoundException {
        int count = 0;
        
        File csv = new File(Environment.getExternalStorageDirectory(), "raw.csv");
        PrintWriter printWriter = new PrintWriter(csv);
        printWriter.println("timestamp,latitude,longitude");
        
        for (Point p : points) {
            printWriter.println(p.timestamp + "," + p.y + "," + p.x);
            ++count;
        }
        printWriter.close();
        
        return count;
    }
}
