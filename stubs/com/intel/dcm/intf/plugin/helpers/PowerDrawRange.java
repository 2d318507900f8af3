/*
 * Replaces the management server's plug-in API: the range of power a node may be capped to, in watts.
 */
package com.intel.dcm.intf.plugin.helpers;

public class PowerDrawRange {
	public int minPowerDraw;
	public int maxPowerDraw;
}
