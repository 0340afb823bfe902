/*
 * Stand-in of the context service's historical store, for running the app here; not part of the
 * app. It keeps every data set in memory for the life of the stand-in and answers the JSON queries
 * the app's tables send: dataSet, where {field: {"=", "<", ">=": value}}, sort {field: asc|desc}
 * (stable), limit {count} and latestOf {itemIdentifiers: ["value_id"]}.
 */
package standin;

import android.os.Parcel;

import com.intel.context.service.CFException;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.IHistoricalBinder;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoricalStandIn extends IHistoricalBinder.Stub {
	private final Map<String, List<Item>> mDataSets = new HashMap<String, List<Item>>();

	@Override
	public synchronized String createDataStore(DataStoreTuple tuple, CFExceptionContainer error) {
		// The tuple's type is read as the service reads it, from its parcel.
		Parcel p = Parcel.obtain();
		tuple.writeToParcel(p, 0);
		p.setDataPosition(0);
		String name = "dataset:" + p.readString();
		p.recycle();
		if (!mDataSets.containsKey(name)) {
			mDataSets.put(name, new ArrayList<Item>());
		}
		error.setE(null);
		return name;
	}

	@Override
	public synchronized boolean storeData(String dataSet, Item item, CFExceptionContainer error) {
		List<Item> items = mDataSets.get(dataSet);
		if (items == null) {
			error.setE(fail("Unknown data set " + dataSet));
			return false;
		}
		items.add(item);
		error.setE(null);
		return true;
	}

	@Override
	public synchronized ItemList getStoredData(String query, CFExceptionContainer error) {
		try {
			JSONObject q = new JSONObject(query);
			List<Item> items = mDataSets.get(q.optString("dataSet"));
			if (items == null) {
				error.setE(fail("Unknown data set " + q.optString("dataSet")));
				return null;
			}
			List<Item> result = new ArrayList<Item>();
			JSONObject where = q.optJSONObject("where");
			for (Item item : items) {
				if (where == null || matches(item, where)) {
					result.add(item);
				}
			}
			JSONObject latestOf = q.optJSONObject("latestOf");
			if (latestOf != null) {
				result = latestOf(result, latestOf.getJSONArray("itemIdentifiers"));
			}
			JSONObject sort = q.optJSONObject("sort");
			if (sort != null && sort.length() > 0) {
				final String field = sort.keys().next();
				final int sign = "desc".equals(sort.getString(field)) ? -1 : 1;
				final Map<Item, Object> keyOf = new HashMap<Item, Object>();
				for (Item item : result) {
					keyOf.put(item, field(item, field));
				}
				Collections.sort(result, (a, b) -> sign * compare(keyOf.get(a), keyOf.get(b)));
			}
			JSONObject limit = q.optJSONObject("limit");
			if (limit != null && result.size() > limit.getInt("count")) {
				result = result.subList(0, limit.getInt("count"));
			}
			error.setE(null);
			return new ItemList(result);
		} catch (JSONException e) {
			error.setE(fail("Invalid query: " + e.getMessage()));
			return null;
		}
	}

	/** Keeps, for each value of the identifiers, only the item stored last. */
	private static List<Item> latestOf(List<Item> items, JSONArray identifiers) throws JSONException {
		Map<String, Item> last = new LinkedHashMap<String, Item>();
		for (Item item : items) {
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < identifiers.length(); ++i) {
				// "value_id" names the field value.id
				key.append(field(item, identifiers.getString(i).replaceFirst("^value_", "value."))).append('|');
			}
			last.remove(key.toString());
			last.put(key.toString(), item);
		}
		return new ArrayList<Item>(last.values());
	}

	private static boolean matches(Item item, JSONObject where) throws JSONException {
		Iterator<String> fields = where.keys();
		while (fields.hasNext()) {
			String field = fields.next();
			Object value = field(item, field);
			JSONObject conditions = where.getJSONObject(field);
			Iterator<String> ops = conditions.keys();
			while (ops.hasNext()) {
				String op = ops.next();
				if (value == null) {
					return false;
				}
				int c = compare(value, conditions.get(op));
				boolean holds = "=".equals(op) ? c == 0 : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0 : false;
				if (!holds) {
					return false;
				}
			}
		}
		return true;
	}

	/** createdTime.gmtTime, or value.NAME read from the item's JSON value; null when absent. */
	private static Object field(Item item, String field) throws JSONException {
		if ("createdTime.gmtTime".equals(field)) {
			return item.createdTime == null ? null : (Object) item.createdTime.gmtTime;
		}
		if (field.startsWith("value.") && item.value != null) {
			return new JSONObject(item.value).opt(field.substring("value.".length()));
		}
		return null;
	}

	/** Numbers by value, anything else by its text; null comes first. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		return a.toString().compareTo(b.toString());
	}

	static CFException fail(String message) {
		return new CFException(message, CFException.Source.CFERROR_SRC_SERVICE,
				CFException.ErrorCode.CFERROR_INVALID_PARAM);
	}
}
