/*
 * Background thread that reads every POI through PosDataOpenHelper and writes them to poi.csv in
 * external storage. run always reports the exported count through onFinished, even after an error
 * or exception, because that call sits in a finally block. The helper is opened with init() and
 * closed with exit() around the query and the write.
 */
package com.intel.aware.source.location.debug;

import android.os.Environment;
import android.util.Log;

import com.intel.aware.source.location.algo.PoiPoint;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_Poi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

public class TaskExportPoi extends Thread {

    private final IProgress mCB;

    public TaskExportPoi(IProgress cb) {
        mCB = cb;
    }

    @Override
    public void run() {
        super.run();
        
        int count = 0;
        try {
            count = do_export();
        } finally {
            mCB.onFinished(count + " pois exported to /sdcard/poi.csv");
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
            Table_Poi tblPoi = (Table_Poi)dbhelper.getTable(Table_Poi.class);
            List<PoiPoint> pois = tblPoi.getPOIs(0);
            // null means the query failed. An empty list still writes a file holding only the
            // header and reports 0.
            if (pois == null) {
                mCB.showToast("Error happened during querying POI");
                return count;
            }
            Log.i("TaskExportPoi", "Fetched " + pois.size() + " POIs");
            
            count = do_writePoi(pois);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mCB.showToast("Failed to write /sdcard/poi.csv");
        } finally {
            // Once init() has succeeded, exit() always runs, including on the early return for a
            // null result.
            dbhelper.exit();
        }
        
        return count;
    }
    
    /**
     * Writes a header, then one row per POI, with latitude taken from y and longitude from x. If
     * the file cannot be opened, FileNotFoundException goes up to do_export and the count stays 0.
     */
    private int do_writePoi(List<PoiPoint> pois) throws FileNotFoundException {
        int count = 0;
        
        File csv = new File(Environment.getExternalStorageDirectory(), "poi.csv");
        PrintWriter printWriter = new PrintWriter(csv);
        printWriter.println("id,latitude,longitude,freq");
        
        for (PoiPoint p : pois) {
            printWriter.println(p.id + "," + p.y + "," + p.x + "," + p.freq);
            ++count;
        }
        printWriter.close();
        
        return count;
    }
}
