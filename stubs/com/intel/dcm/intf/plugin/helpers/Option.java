/*
 * Replaces the management server's plug-in API: one option of a property of the schema.
 */
package com.intel.dcm.intf.plugin.helpers;

public class Option {
	private OptionType type;
	private String value;

	public Option(OptionType type, String value) {
		this.type = type;
		this.value = value;
	}
}
