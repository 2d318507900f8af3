/*
 * Replaces the management server's plug-in API: the operating systems an in-band session knows.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum InbandOSType {
	UNKNOW("Unknown"),
	WINDOWS("Windows"),
	LINUX("Linux"),
	XEN("Xen"),
	ESX("ESX");

	private String value;

	InbandOSType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
