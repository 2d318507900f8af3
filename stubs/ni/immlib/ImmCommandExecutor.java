/*
 * Replaces the IMM library (ni.immlib): the IMM's OEM IPMI commands (netFn 3Ah), sent as raw
 * requests on the node's IPMI session. Each answers the IpmiPayloadResponse through the handler.
 */
package ni.immlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import ni.ipmilib.AsyncIpmiInterface;

public class ImmCommandExecutor {
	private static final int NETFN_IMM = 0x3A;

	private AsyncIpmiInterface ipmi;
	/**
	 * "IMM1" or "IMM2", as the connect handler found it.
	 */
	private String systemType;

	public ImmCommandExecutor(AsyncIpmiInterface ipmi) {
		this.ipmi = ipmi;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public void getBmcCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		send(nceh, 0x01);
	}

	public void getSystemHealth(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		send(nceh, 0x02);
	}

	public void getPowerCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		send(nceh, 0x03);
	}

	public void setPowerCapMode(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		send(nceh, 0x04, 0x01);
	}

	public void getPowerCapMax(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		send(nceh, 0x05, 0x00);
	}

	public void getPowerCapSoftMin(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		send(nceh, 0x05, 0x01);
	}

	public void getPowerCapMin(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		send(nceh, 0x05, 0x02);
	}

	/**
	 * The cap goes out in tenths of a watt, big-endian.
	 */
	public void setPowerCap(NodeCommEventHandler nceh, int watts) throws PluginIllegalArgumentException {
		int tenths = watts * 10;
		send(nceh, 0x06, (tenths >> 8) & 0xFF, tenths & 0xFF);
	}

	public void enablePowerCap(NodeCommEventHandler nceh, boolean enable) throws PluginIllegalArgumentException {
		send(nceh, 0x07, enable ? 0x01 : 0x00);
	}

	private void send(NodeCommEventHandler nceh, int cmd, int... request) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		byte[] data = new byte[request.length];
		for (int i = 0; i < request.length; i++) {
			data[i] = (byte) request[i];
		}
		ipmi.sendRawRequest(NETFN_IMM, cmd, data, nceh);
	}
}
