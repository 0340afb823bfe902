package com.intel.aware.source.location.svc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The set of config related options for Location Source
 */
public final class ConfigOptions {

	/**
	 * Parse the input configuration items to a ConfigOptions
	 * @param jsonStr The input config string, json style
	 * @return The parsed ConfigOptions
	 * @throws JSONException If the string is malformed or a field is out of range
	 */
	public static ConfigOptions parseOpt(String jsonStr) throws JSONException {
		ConfigOptions ret = new ConfigOptions();
		JSONObject jroot = new JSONObject(jsonStr);

		if (jroot.has("mode")) {
			int mode = jroot.getInt("mode");
			if (mode < 0 || mode > 1) {
				throw new JSONException("Invalid mode field range");
			} else {
				ret.mMode = mode;
			}
		}
		
		if (jroot.has("interval")) {
			int interval = jroot.getInt("interval");
			// Interval is in seconds and must be 60 to 3600 inclusive; mode must be 0 or 1. Fields
			// that are absent keep their defaults of mode 0 and 900 s.
			if (interval < 60 || interval > 3600) {
				throw new JSONException("Invalid interval field range");
			} else {
				ret.mInterval = interval;
			}
		}
		return ret;
	}

	/**
	 * Get the retrieve mode
	 * @return 0 for low power (default), 
	 * 1 for auto interval adjusting mode
	 */
	public int getMode() {
		return mMode;
	}
	
	/**
	 * Get the updating interval
	 * Note: in auto interval adjusting mode, this value represent the max interval
	 * @return The updating interval, in seconds. Default to be 900s
	 */
	public int getInterval() {
		return mInterval;
	}
	
	/**
	 * Raises the given config in place to at least the options level of this config
	 */
	public void updateCfg(ConfigOptions cfg) {
		if (cfg.mInterval > mInterval) {
			cfg.mInterval = mInterval;
		}
				
		if (cfg.mMode < mMode) {
			cfg.mMode = mMode;
		}
	}

	/**
	 * Returns a new instance with the most loose options values
	 */
	public static ConfigOptions getLooseInstance() {
		ConfigOptions cfg = new ConfigOptions();
		cfg.mInterval = 3600;
		cfg.mMode = 0;
		return cfg;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ConfigOptions) {
			ConfigOptions cfg = (ConfigOptions) o;
			result = (mInterval == cfg.mInterval)
					&& (mMode == cfg.mMode);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Derived from toString so that equal mode and interval give equal hashes, matching
		// equals.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Mode:").append(mMode).append("|");
		sb.append("Interval:").append(mInterval).append("]");
		return sb.toString();
	}
	
	private ConfigOptions() {}
	
	private int mMode = 0;
	private int mInterval = 900;
}
