/*
 * Collects management-controller details for a node over SSH and reports them as a NodeSysInfo to
 * the caller. start() launches the SSH query with the node's BMC credentials and this handler as
 * callback. handleEvent() receives the resulting IbmIMMSysInfo once, fills the firmware type and,
 * for IMM2, a console URL, then delivers the record.
 */
package calrevik;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

public class IbmIMMGetNodeSysInfoBhHandler extends IbmIMMHandleBase {

	protected NodeSysInfo nodeSysInfo;
	protected GetNodeSysInfoBhPhase phase;
	byte setSelector = 0;
	int urlByteIndex = 0;
	byte[] urlByte = null;
	int urlLength = 0;

	public IbmIMMGetNodeSysInfoBhHandler(final NodeCommEventHandler nceh, final CalreVikImpl node){
		super(nceh, node);
	}

	@Override
	public int start() {
		nodeSysInfo = new NodeSysInfo();
		phase = GetNodeSysInfoBhPhase.GET_IMM_VERSION;
		GenericSSHCommand immSSHCommand = new GenericSSHCommand();
		immSSHCommand.getIMMSysInfo(node.bmcAddress, node.bmcUser, node.bmcPassword, this, node);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		// Any error is reported as (null, null), so the caller gets neither data nor the
		// exception.
		if (e != null) {
			externalEventHandler.handleEvent(null, null);
			return 0;
		}
		try {

			if (phase == GetNodeSysInfoBhPhase.GET_IMM_VERSION) {
				IbmIMMSysInfo info = (IbmIMMSysInfo) result;
				nodeSysInfo.mngFirmwareType = info.immVersion;
				if (nodeSysInfo.mngFirmwareType != null && info.immVersion.equalsIgnoreCase("IMM2")) {
					if (info.httpsEnabled)
						nodeSysInfo.mngConsoleURL = "https://";
					else
						nodeSysInfo.mngConsoleURL = "http://";
					nodeSysInfo.mngConsoleURL += node.bmcAddress + ":" + info.consolePort;
				}
			}
			// Sent for every successful reply; without IMM2 only mngFirmwareType (possibly null)
			// is filled.
			externalEventHandler.handleEvent(nodeSysInfo, null);

			return 0;
		} catch (Exception ee) {
			PluginLogger.error("Get node system info failed with exception: " + ee.getMessage());
			externalEventHandler.handleEvent(null, ee);
			return 0;
		}
	}
}
