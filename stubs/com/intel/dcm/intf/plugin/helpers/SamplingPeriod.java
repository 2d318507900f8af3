/*
 * Replaces the management server's plug-in API: a range of sampling periods, in seconds.
 */
package com.intel.dcm.intf.plugin.helpers;

public class SamplingPeriod {
	public int minVal;
	public int maxVal;
}
