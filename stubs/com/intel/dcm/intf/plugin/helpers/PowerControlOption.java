/*
 * Replaces the management server's plug-in API: a power control action on a running node.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum PowerControlOption {
	POWER_CYCLE,
	HARD_RESET,
}
