/*
 * Replaces the management server's plug-in API: the answer to an operation the plug-in does not offer; unchecked.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends RuntimeException {
	public PluginUnsupportedOperationException() {
	}

	public PluginUnsupportedOperationException(String message) {
		super(message);
	}
}
