/*
 * Replaces the management server's plug-in API: the keys of the context the server hands to a new node.
 */
package com.intel.dcm.intf.plugin;

public enum PluginContextKey {
	DEVICE_MODEL,
	PRECONFIGURED_CONNECTOR,
}
