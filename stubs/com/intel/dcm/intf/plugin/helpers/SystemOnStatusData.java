/*
 * Replaces the management server's plug-in API: whether a node's system power is on.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum SystemOnStatusData {
	ON,
	OFF,
}
