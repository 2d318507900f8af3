/*
 * Replaces the management server's plug-in API: the reading above which the named sensor counts as unhealthy.
 */
package com.intel.dcm.intf.plugin.helpers;

public class UnhealthySensorThresholdData {
	public String sensorName;
	public double threshold;
}
