/*
 * Replaces the management server's plug-in API: one sensor of a plug-in's sensor configuration.
 */
package com.intel.dcm.intf.plugin.helpers;

public class SensorConfig {
	public String sensorName;
}
