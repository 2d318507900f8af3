/*
 * Replaces the management server's plug-in API: an operation the node did not carry out, with its reason where one is given.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
	public PluginOperationFailureReason reason;

	public PluginOperationFailedException(String message) {
		super(message);
	}

	public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
		super(message);
		this.reason = reason;
	}
}
