/*
 * Replaces the management server's plug-in API: probing whether a node answers at its address.
 */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface NodeDetect {
	void nodeDetect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
