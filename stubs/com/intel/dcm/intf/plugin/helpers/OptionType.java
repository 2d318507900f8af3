/*
 * Replaces the management server's plug-in API: the kinds of option a property of the schema carries.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum OptionType {
	MANDATORY,
	HIDDEN,
	ACCESS_MODE,
	DEFAULT,
	SELECTION,
	UNIQUE,
}
