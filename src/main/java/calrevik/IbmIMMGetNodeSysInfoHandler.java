/*
 * Builds a NodeSysInfo by chaining IPMI queries, each started from the callback of the one before.
 * start() fills fixed description fields and the firmware version synchronously, then asks for the
 * MAC address. Each handleEvent() call is routed by the shared phase field: MAC, device model, FRU
 * product asset tag, system GUID and product serial follow in that order, and the filled record
 * goes to the caller after the last step. A failed MAC query is skipped; a failure at any later
 * step ends the chain with the error.
 */
package calrevik;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

public class IbmIMMGetNodeSysInfoHandler extends IbmIMMHandleBase {

	protected NodeSysInfo nodeSysInfo;
	protected GetNodeSysInfoPhase phase;
	int urlByteIndex = 0;
	byte[] urlByte = null;
	int urlLength = 0;

	public IbmIMMGetNodeSysInfoHandler(final NodeCommEventHandler nceh, final CalreVikImpl node) {
		super(nceh, node);
	}

	@Override
	public int start() {
		nodeSysInfo = new NodeSysInfo();

		nodeSysInfo.nodeDesc = "IBM IMM Server";

		nodeSysInfo.deviceModel = "IPMI";

		nodeSysInfo.deviceType = "Server";

		byte[] firmwareVersion = node.ipmi.getFirmwareVersion();

		// Minor values of 10 or more are printed as they are, smaller ones get a leading zero: {3,
		// 7} gives "3.07", {3, 12} gives "3.12". The array needs at least two bytes.
		if (firmwareVersion[1] >= 10)
			nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." + firmwareVersion[1];
		else
			nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + ".0" + firmwareVersion[1];

		phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
		node.ipmi.getMacAddress(this);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			// Only the MAC step may fail; the chain goes on to the device model with
			// nodeMacAddress left null, which later leaves nodePlatformId null too.
			if (phase == GetNodeSysInfoPhase.GET_MAC_ADDRESS) {
				phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
				node.ipmi.getDeviceModel(this);
			} else {
				PluginLogger.error(phase.toString() + " failed with exception: " + e.getMessage());
				externalEventHandler.handleEvent(null, e);
			}
			return 0;
		}
		try {
			// Each case stores its result, sets the next phase and only then starts the next
			// query, because the reply to that query is dispatched by phase.
			switch (phase) {
			case GET_MAC_ADDRESS:
				nodeSysInfo.nodeMacAddress = (String) result;
				phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
				node.ipmi.getDeviceModel(this);
				break;

			case GET_DEVICE_MODEL:
				String model = (String) result;
				if (model != null && model.length() > 0) {
					// The model is appended to the fixed "IPMI" prefix, so a model "ABC" gives
					// "IPMI ABC"; an empty or null model keeps "IPMI" and leaves the node's model
					// untouched.
					nodeSysInfo.deviceModel += " " + model;
					node.setModel(model);
				}
				phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
				node.ipmi.getFruProductAssetTag(this);
				break;

			case GET_USER_DEFINED_TAG:
				nodeSysInfo.userDefinedTag = (String) result;
				phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
				node.ipmi.getSystemGuid(this);
				break;

			case GET_SYSTEM_GUID:
				String systemGuid = (String) result;
				// A null or empty GUID leaves systemGuid at its default.
				if (systemGuid != null && systemGuid.length() > 0) {
					nodeSysInfo.systemGuid = systemGuid;
				}

				/* the platform id is always taken from the MAC address */
				nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress;

				phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
				node.ipmi.getProductSerialNumber(this);
				break;

			// Last step: the product serial is stored as assetTag and the record is delivered
			// once.
			case GET_PRODUCT_SERIAL:
				nodeSysInfo.assetTag = (String) result;
				externalEventHandler.handleEvent(nodeSysInfo, null);
				break;
			}
			return 0;
		} catch (Exception ee) {
			PluginLogger.error("Get node system info failed with exception: " + ee.getMessage());
			externalEventHandler.handleEvent(null, ee);
			return 0;
		}
	}
}
