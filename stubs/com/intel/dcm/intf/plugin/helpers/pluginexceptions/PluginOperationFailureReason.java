/*
 * Replaces the management server's plug-in API: why an operation failed, where the plug-in says.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public enum PluginOperationFailureReason {
	WRONG_PRECONFIG_CONNECTOR,
}
