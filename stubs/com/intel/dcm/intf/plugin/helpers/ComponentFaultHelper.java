/*
 * Replaces the management server's plug-in API: the health states of a component.
 */
package com.intel.dcm.intf.plugin.helpers;

public class ComponentFaultHelper {
	public enum HEALTHSTATUS {
		NORMAL,
		ERROR,
	}
}
