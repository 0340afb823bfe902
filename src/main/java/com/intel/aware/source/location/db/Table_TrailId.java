/*
 * Stores trail descriptors as JSON items in a Historical dataset and reads them back. Each
 * descriptor holds an id, along and reverse counts, and a ref to the stored trail points. A static
 * block builds the dataset options and a JSON schema once per class load, and the constructor
 * passes both, with the dataset name, to DbBase. insert serialises one descriptor row.
 * getTrailDescriptors builds a JSON query, newest first, and turns each returned item into a
 * TrailDescriptor without its points, which TrailHelper attaches afterwards.
 */
package com.intel.aware.source.location.db;

import com.intel.aware.source.location.algo.TrailDescriptor;
import com.intel.context.service.CFException;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Table_TrailId extends DbBase {
    /**
     * COLUMNS and COLUMN_TYPES are parallel arrays read by index, so they must keep the same
     * length and order. The JSON keys used in insert and getTrailDescriptors are these same four
     * names.
     */
    private static final String[] COLUMNS = {"id", "along", "reverse", "ref"};
    private static final String[] COLUMN_TYPES = {"number", "number", "number", "number"};
    private static String OPTIONS;
    private static String SCHEMA;
    
    static {
        JSONObject jroot = new JSONObject();
        try {
            jroot.put("max_age", 31);
            OPTIONS = jroot.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jroot = new JSONObject();
        try {
            jroot.put("type", "object");
            JSONObject jproperties = new JSONObject();
            // Each column becomes a required property; for example, "along" maps to
            // {"description":"along","type":"number","required":true}.
            for (int i = 0; i < COLUMNS.length; ++i) {
                JSONObject jobj = new JSONObject();
                jobj.put("description", COLUMNS[i]);
                jobj.put("type", COLUMN_TYPES[i]);
                jobj.put("required", true);
                jproperties.put(COLUMNS[i], jobj);
            }
            jroot.put("properties", jproperties);
            SCHEMA = jroot.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    protected Table_TrailId(Historical his) {
        super(his, "Historical.location.trailid", OPTIONS, SCHEMA);
    }
    
    /**
     * Returns the store's own result, or false when building the JSON or storeData throws. The
     * item's value is only the JSON string.
     */
    public boolean insert(long id, int along, int reverse, long ref) {
        boolean result =false;
        
        try {
            JSONObject jroot = new JSONObject();
            jroot.put("id", id);
            jroot.put("along", along);
            jroot.put("reverse", reverse);
            jroot.put("ref", ref);
            Item item = new Item();
            item.value = jroot.toString();
            result = this.getHistorical().storeData(this.getDataset(), item);            
        } catch (CFException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * A count of zero or less adds no limit clause, so every matching item comes back. The query
     * also carries a latestOf clause keyed on value_id. Returns null on a store or parse error and
     * an empty list when nothing matches.
     */
    public List<TrailDescriptor> getTrailDescriptors(int count) {
        ArrayList<TrailDescriptor> list = null;
        
        try {
            JSONObject jroot = new JSONObject();
            jroot.put("dataSet", this.getDataset());
            JSONObject jsort = new JSONObject();
            jsort.put("createdTime.gmtTime", "desc");
            jroot.put("sort", jsort);
            if (count > 0) {
                JSONObject jlimit = new JSONObject();
                jlimit.put("count", count);
                jroot.put("limit", jlimit);
            }
            JSONArray jlatestof = new JSONArray();
            jlatestof.put("value_id");
            JSONObject jtt = new JSONObject();
            jtt.put("itemIdentifiers", jlatestof);
            jroot.put("latestOf", jtt);
            ItemList results = this.getHistorical().getStoredData(jroot.toString());
            list = new ArrayList<TrailDescriptor>();
            list.ensureCapacity(results.count());
            for (int i = 0; i < results.count(); ++i) {
                Item item = results.at(i);
                JSONObject jval = new JSONObject(item.value);
                TrailDescriptor t = new TrailDescriptor();
                t.id = jval.getLong("id");
                t.cnt_along = jval.getInt("along");
                t.cnt_reverse = jval.getInt("reverse");
                // ref is set through setRef while the other fields are assigned directly. trail
                // stays unset here.
                t.setRef(jval.getLong("ref"));
                list.add(t);
            }
        } catch (CFException e) {
            e.printStackTrace();
            // A failure part-way through discards any descriptors parsed so far, so callers get
            // null rather than a partial list.
            list = null;
        } catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }
        
        return list;
    }
}
