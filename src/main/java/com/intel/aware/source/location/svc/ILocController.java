package com.intel.aware.source.location.svc;

public interface ILocController {
	/**
	 * Update the source's running configurations
	 * @param cfg The new config
	 * @return Whether set the new config successfully
	 */
	boolean updateConfig(ConfigOptions cfg);
	
	/**
	 * Exit the source
	 */
	void exit();
}
