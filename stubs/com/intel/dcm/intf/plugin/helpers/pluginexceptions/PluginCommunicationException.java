/*
 * Replaces the management server's plug-in API: an error the plug-in reports to the server.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {
	public PluginCommunicationException(String message) {
		super(message);
	}
}
