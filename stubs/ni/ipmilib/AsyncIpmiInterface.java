/*
 * Replaces the IPMI library's interface (ni.ipmilib): the IPMI calls the plug-in makes on a BMC.
 * Every call that takes a handler answers through it, later and from another thread.
 */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.net.InetAddress;
import java.util.List;

public interface AsyncIpmiInterface {
	void init(String address, String port) throws PluginInitializationException;

	void setTimeout(int seconds);

	void setAuthenticationParams(String address, String user, String password, String key, boolean lanPlus);

	void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite, boolean lanPlus);

	void connect(NodeCommEventHandler nceh);

	void disconnect(NodeCommEventHandler nceh);

	void testIpmiPingReachable(InetAddress address, NodeCommEventHandler nceh);

	byte[] getFirmwareVersion();

	int getManufacturerId();

	int getProductId();

	void getMacAddress(NodeCommEventHandler nceh);

	void getSystemGuid(NodeCommEventHandler nceh);

	void getDeviceModel(NodeCommEventHandler nceh);

	void getProductSerialNumber(NodeCommEventHandler nceh);

	void getFruProductAssetTag(NodeCommEventHandler nceh);

	void getMeasurement(NodeCapabilityType type, NodeCommEventHandler nceh);

	void getSDRData(NodeCommEventHandler nceh);

	void getNodeCapabilities(NodeCommEventHandler nceh);

	SensorConfig[] getSensorConfigList(String pluginId, String model, int manufacturerId, int productId) throws Exception;

	boolean isSensorExisting(NodeCapabilityType type);

	boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configList);

	boolean initTempHealthMonitor();

	boolean initFanFailureMonitor();

	boolean initComponentHealthMonitor(String model);

	void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds);

	void setNodePowerOnOffStatus(SystemOnStatusData status, boolean isGraceful, NodeCommEventHandler nceh);

	void executeNodePowerControl(PowerControlOption option, NodeCommEventHandler nceh);

	/**
	 * Sends one request and answers its IpmiPayloadResponse, whatever its completion code.
	 */
	void sendRawRequest(int netFn, int cmd, byte[] data, NodeCommEventHandler nceh);
}
