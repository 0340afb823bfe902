/*
 * Background thread that exports all stored trails with their points to trail.csv in external
 * storage. It relies on TrailHelper, which reaches the tables through the PosDataOpenHelper
 * instance this task creates first. init() must therefore succeed before getTrails runs, and
 * exit() follows in a finally block. onFinished always reports how many trails were written.
 */
package com.intel.aware.source.location.debug;

import android.os.Environment;
import android.util.Log;

import com.intel.aware.source.location.algo.Point;
import com.intel.aware.source.location.algo.TrailDescriptor;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.TrailHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

public class TaskExportTrail extends Thread {

    private final IProgress mCB;

    public TaskExportTrail(IProgress cb) {
        mCB = cb;
    }

    @Override
    public void run() {
        super.run();
        
        int count = 0;
        try {
            count = do_export();
        } finally {
            mCB.onFinished(count + " trails exported to /sdcard/trail.csv");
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
            // A count of 0 means no limit, because Table_TrailId adds a limit only for a positive
            // count; the newest descriptors come first.
            List<TrailDescriptor> trails = TrailHelper.getTrails(0);
            if (trails == null) {
                mCB.showToast("Error happened during querying Trail");
                return count;
            }
            Log.i("TaskExportTrail", "Fetched " + trails.size() + " Trails");
            
            count = do_writeTrail(trails);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mCB.showToast("Failed to write /sdcard/trail.csv");
        } finally {
            dbhelper.exit();
        }
        
        return count;
    }
    
    /**
     * Each trail gets one row with its id and counts, then one row per point with the first three
     * fields empty. For example, a trail with id 7, along 3, reverse 1 and two points gives
     * "7,3,1" followed by two ",,,lat,lon" lines.
     */
    private int do_writeTrail(List<TrailDescriptor> trails) throws FileNotFoundException {
        int count = 0;
        
        File csv = new File(Environment.getExternalStorageDirectory(), "trail.csv");
        PrintWriter printWriter = new PrintWriter(csv);
        printWriter.println("id,along,reverse,latitude,longitude");
        
        for (TrailDescriptor t : trails) {
            printWriter.println(t.id + "," + t.cnt_along + "," + t.cnt_reverse);
            // Point rows are built up in a StringBuilder and written with print, since each
            // appended row already ends in a newline.
            StringBuilder sb = new StringBuilder();
            for (Point p : t.trail.getPointsList()) {
                sb.append(",,," + p.y + "," + p.x + "\n");
            }
            printWriter.print(sb.toString());
            ++count;
        }
        printWriter.close();
        
        return count;
    }
}
