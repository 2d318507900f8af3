/*
 * Replaces the management server's plug-in API: a node's system information.
 */
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
	public String nodeDesc;
	public String deviceModel;
	public String deviceType;
	public String nodeFirmwareVer;
	public String nodeMacAddress;
	public String userDefinedTag;
	public String systemGuid;
	public String nodePlatformId;
	public String assetTag;
	public String mngFirmwareType;
	public String mngConsoleURL;
}
