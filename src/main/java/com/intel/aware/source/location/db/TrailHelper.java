/*
 * Ties the two trail tables together: a descriptor's points live in Table_Trail, and its counts
 * plus a ref to those points live in Table_TrailId. update writes the points first, then a
 * descriptor row that points at them. getTrails reads descriptor rows and joins each one with its
 * points by ref. Both reach the tables through PosDataOpenHelper.getInstance(null); the debug
 * export task creates that helper with a context and calls init() before using them.
 */
package com.intel.aware.source.location.db;

import com.intel.aware.source.location.algo.Trail;
import com.intel.aware.source.location.algo.TrailDescriptor;

import java.util.ArrayList;
import java.util.List;

public final class TrailHelper {

    private TrailHelper() { }
    
    /**
     * Returns the descriptor id, or -1 if either insert fails. A descriptor with a negative id
     * takes the new ref as its id. For example, id -1 with points stored under ref 42 becomes id
     * 42, and a later update of id 42 whose points land at ref 57 writes row (42, along, reverse,
     * 57).
     */
    public static long update(TrailDescriptor traildesc) {
        long result = -1L;
        
        Table_Trail tblTrail = getTrailTable();
        long ref = tblTrail.insert(traildesc.trail);
        if (ref < 0L) {
            return result;
        }
        
        Table_TrailId tblTrailId = getTrailIdTable();
        long id = traildesc.id;
        if (id < 0L) {
            id = ref;
        }
        // If this insert fails, the points already stored above remain and traildesc is left
        // unchanged.
        if (!tblTrailId.insert(id, traildesc.cnt_along, traildesc.cnt_reverse, ref)) {
            return result;
        }
        
        traildesc.id = id;
        traildesc.setRef(ref);
        result = traildesc.id;
        
        return result;
    }
    
    public static List<TrailDescriptor> getTrails(int count) {
        List<TrailDescriptor> trails = null;
        
        Table_TrailId tblTrailId = getTrailIdTable();
        List<TrailDescriptor> ids = tblTrailId.getTrailDescriptors(count);
        if (ids == null) {
            return trails;
        }
        
        Table_Trail tblTrail = getTrailTable();
        trails = new ArrayList<TrailDescriptor>();
        // Descriptors whose points cannot be loaded are dropped, so the result can be shorter than
        // ids. null is returned only when the descriptor query itself fails.
        for (TrailDescriptor trail : ids) {
            Trail t = tblTrail.loadWithId(trail.getRef());
            if (t != null) {
                trail.trail = t;
                trails.add(trail);
            }
        }
        
        return trails;
    }

    private static Table_TrailId getTrailIdTable() {
        PosDataOpenHelper dbhelper = PosDataOpenHelper.getInstance(null);
        return (Table_TrailId)dbhelper.getTable(Table_TrailId.class);
    }

    private static Table_Trail getTrailTable() {
        PosDataOpenHelper dbhelper = PosDataOpenHelper.getInstance(null);
        return (Table_Trail)dbhelper.getTable(Table_Trail.class);
    }
}
