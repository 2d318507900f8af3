/*
 * Replaces the management server's plug-in API: a power control policy: the power limit, in watts.
 */
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
	private int limit;

	public ControlPolicy(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}
}
