/*
 * Replaces the management server's plug-in API: one property of the node property schema, with its options.
 */
package com.intel.dcm.intf.plugin.helpers;

public class PropertyEx {
	private String name;
	private Option[] options;

	public PropertyEx(String name) {
		this.name = name;
	}

	public PropertyEx(String name, Option[] options) {
		this.name = name;
		this.options = options;
	}
}
