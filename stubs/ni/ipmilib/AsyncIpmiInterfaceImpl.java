/*
 * Replaces the IPMI library (ni.ipmilib). Its work is not written yet: every call answers
 * PluginUnsupportedOperationException.
 */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.List;

public class AsyncIpmiInterfaceImpl implements AsyncIpmiInterface {
	public void init(String address, String port) throws PluginInitializationException {
	}

	public void setTimeout(int seconds) {
	}

	public void setAuthenticationParams(String address, String user, String password, String key, boolean lanPlus) {
	}

	public void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite, boolean lanPlus) {
	}

	public void connect(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void disconnect(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void testIpmiPingReachable(InetAddress address, NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public byte[] getFirmwareVersion() {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public int getManufacturerId() {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public int getProductId() {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public void getMacAddress(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getSystemGuid(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getDeviceModel(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getProductSerialNumber(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getFruProductAssetTag(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getSDRData(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getNodeCapabilities(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public SensorConfig[] getSensorConfigList(String pluginId, String model, int manufacturerId, int productId) throws Exception {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public boolean isSensorExisting(NodeCapabilityType type) {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configList) {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public boolean initTempHealthMonitor() {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public boolean initFanFailureMonitor() {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public boolean initComponentHealthMonitor(String model) {
		throw new PluginUnsupportedOperationException("IPMI is not written yet");
	}

	public void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds) {
	}

	public void setNodePowerOnOffStatus(SystemOnStatusData status, boolean isGraceful, NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void executeNodePowerControl(PowerControlOption option, NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void sendRawRequest(int netFn, int cmd, byte[] data, NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	private void unsupported(NodeCommEventHandler nceh) {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("IPMI is not written yet"));
	}
}
