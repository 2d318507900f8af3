/*
 * Replaces the management server's plug-in API: the parts of a node that health data speaks of.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum Component {
	SYSTEM,
	PROCESSOR,
	MEMORY,
	POWER_SUPPLY,
}
