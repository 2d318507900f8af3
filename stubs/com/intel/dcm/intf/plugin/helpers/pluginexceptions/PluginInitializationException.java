/*
 * Replaces the management server's plug-in API: an error the plug-in reports to the server.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginInitializationException extends Exception {
	public PluginInitializationException(String message) {
		super(message);
	}
}
