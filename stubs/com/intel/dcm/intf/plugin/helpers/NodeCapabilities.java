/*
 * Replaces the management server's plug-in API: a set of capabilities.
 */
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

public class NodeCapabilities {
	private Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

	public void addCapability(NodeCapabilityType type) {
		capabilities.add(type);
	}

	public void addCapabilities(NodeCapabilities other) {
		capabilities.addAll(other.capabilities);
	}

	public void removeCapability(NodeCapabilityType type) {
		capabilities.remove(type);
	}

	public boolean isCapabilitySupported(NodeCapabilityType type) {
		return capabilities.contains(type);
	}
}
