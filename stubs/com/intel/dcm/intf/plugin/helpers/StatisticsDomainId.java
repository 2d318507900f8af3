/*
 * Replaces the management server's plug-in API: the domain a power reading or policy applies to.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum StatisticsDomainId {
	ENTIRE_PLATFORM,
	INBAND,
}
