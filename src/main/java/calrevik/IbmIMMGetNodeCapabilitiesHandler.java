/*
 * Builds a node's capability set through a chain of asynchronous calls driven by phase. start adds
 * the fixed power capabilities and sensor-based ones, then asks IPMI for its capabilities. Each
 * handleEvent callback records what the last reply proved and issues the next query: IPMI
 * capabilities, instant power, IMM power capping, an optional power-mode set, then IMM system
 * health. Only IPMI-capability errors, communication errors in the power step and unexpected
 * exceptions end the chain with a failure; other errors just skip that capability. The filled
 * nodeCaps is reported as the result at the end.
 */
package calrevik;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.immlib.ImmCommandExecutor;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class IbmIMMGetNodeCapabilitiesHandler extends IbmIMMHandleBase {
	/**
	 * Capabilities gathered so far; passed in by the caller and returned as the final result.
	 */
	NodeCapabilities nodeCaps;
	GetCapabilitiesPhase phase;
	ImmCommandExecutor immCommandExecutor;

	/**
	 * Handle node capabilities discover operation
	 * @param nceh the callback to receive asynchronous results
	 * @param node the plugin node object that this handler called from.
	 * @param nodeCaps the capabilities object to fill in.
	 * @pre: node is initialized and ready to connect. nceh is available.
	 */
	public IbmIMMGetNodeCapabilitiesHandler(NodeCommEventHandler nceh, CalreVikImpl node, NodeCapabilities nodeCaps) {
		super(nceh, node);
		this.nodeCaps = nodeCaps;
		this.immCommandExecutor = node.immCommandExecutor;
	}

	/** @see IbmIMMHandleBase#start() 
	 * */
	@Override
	public int start() {
		nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
		nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
		nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
		
		try {
			// Any exception while loading the sensor configuration or probing monitors skips the
			// remaining sensor-based capabilities here, but discovery continues.
			SensorConfig [] configList = node.ipmi.getSensorConfigList("com.intel.dcm.plugin.calreVik", node.getModel(), node.ipmi.getManufacturerId(), node.ipmi.getProductId());
			if (node.ipmi.isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList)) {
				nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);
			}
			if (node.ipmi.initTempHealthMonitor()) {
				this.nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
			}
			if (node.ipmi.initFanFailureMonitor()) {
				this.nodeCaps.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);
			}
			
			if (node.ipmi.initComponentHealthMonitor(node.getModel())) {
				this.nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
			}
		} catch (Exception e) {
			// error occured when get sensor_config file info, so ignore sensor capability.
			PluginLogger.trace("Detect sensor failed with exception: " + e.getMessage());
		}
		phase = GetCapabilitiesPhase.GetIpmiCaps;
		node.ipmi.getNodeCapabilities(this);
		return 0;
	}

	/** @see IbmIMMHandleBase#handleEvent(java.lang.Object, java.lang.Throwable) 
	 * */
	@Override
	public int handleEvent(Object result, Throwable e) {
		try {
			switch (phase) {
			case GetIpmiCaps:
			{
				if (e != null) {
					PluginLogger.error("[" + node.bmcAddress + "], get IPMI capabilities exception: " + e.toString());
					externalEventHandler.handleEvent(null, e);
					return 0;
				}
				phase = GetCapabilitiesPhase.GetPower;
				// Airflow and outlet thermal are kept only if the IPMI capability reply lists
				// them.
				if (((NodeCapabilities)result).isCapabilitySupported(NodeCapabilityType.OUTLET_THERMAL)) {
					nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
				}
				if (((NodeCapabilities)result).isCapabilitySupported(NodeCapabilityType.AIRFLOW)) {
					nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
				}
				node.ipmi.getMeasurement(NodeCapabilityType.INSTANT_POWER, this);
			}
			return 0;
			case GetPower:
			{
				// A failed power read only omits INSTANT_POWER; just communication errors abort
				// discovery.
				if (e == null) {
					nodeCaps.addCapability(NodeCapabilityType.INSTANT_POWER);
				} else if (e instanceof PluginCommunicationException) {
					PluginLogger.error("[" + node.bmcAddress + "], get IPMI power capability exception: " + e.toString());
					externalEventHandler.handleEvent(null, e);
					return 0;					
				}
				if (node.ipmi.isSensorExisting(NodeCapabilityType.THERMAL)) {
					nodeCaps.addCapability(NodeCapabilityType.THERMAL);
				}
				// The node's own capability set is updated first. Only after that are
				// CPU-utilisation and disk-IO capabilities removed from nodeCaps and in-band ones
				// added.
				node.nodeCaps.addCapabilities(nodeCaps);
				nodeCaps.removeCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
				nodeCaps.removeCapability(NodeCapabilityType.MONITORING_NODE_DISK_IO);
				// In-band capabilities are added only when the address, user, password and OS type
				// are all non-empty.
				if(node.inbandAddress.length() > 0 && node.inbandUser.length() > 0 && node.inbandPassword.length() > 0 && node.inbandOsType.length() > 0) { 
					nodeCaps.addCapabilities(node.inbandCommand.getNodeCapabilities());
				}
				phase = GetCapabilitiesPhase.GetImmPowerCap;
				immCommandExecutor.getPowerCapabilities(this);
			}
			return 0;
			case GetImmPowerCap:
			{
				if (e == null) {
					try {
						IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
						rspMsg.verifySuccessfulCompletion();			
						byte[] data = rspMsg.getAddData();
						// Only a four-byte reply leads to the power-mode step, and it enables
						// CONTROL_POWER_LIMIT when bit 0x02 of its fourth byte is set. Any other
						// length goes straight to the health query.
						if (data.length == 4) {
							if ((data[3] & 0x02) == 0x02) {
								nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
							}
							phase = GetCapabilitiesPhase.SetImmPowerMode;
							immCommandExecutor.setPowerCapMode(this);
							return 0;
						} else {
							phase = GetCapabilitiesPhase.GetHealth;
							immCommandExecutor.getSystemHealth(this);
						}
					} catch (PluginOperationFailedException e1) {
						PluginLogger.warn("process IBM IMM connect command failed with " + e1.getMessage());
						phase = GetCapabilitiesPhase.GetHealth;
						immCommandExecutor.getSystemHealth(this);
					}					
				} else {
					// ignore error if this command is not supported.
					phase = GetCapabilitiesPhase.GetHealth;
					immCommandExecutor.getSystemHealth(this);
				}
			}
			return 0;
			case SetImmPowerMode:
			{
				// The power-mode reply and any error are ignored; discovery always moves on to the
				// health query.
				phase = GetCapabilitiesPhase.GetHealth;
				immCommandExecutor.getSystemHealth(this);
			}
			return 0;
			case GetHealth:
			{
				// ignore error if do not support health monitor.
                if (e == null) {
                	try {
    					IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
    					rspMsg.verifySuccessfulCompletion();			
    					byte[] data = rspMsg.getAddData();
						// More than one data byte in a successful health reply adds
						// MONITORING_HEALTH_CAPABILITY, which start may already have added.
						if (data.length > 1) {
							nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
						}
                	} catch (PluginOperationFailedException ex) {
                		PluginLogger.warn("Get IBM IMM health command failed with " + ex.getMessage());
                    }
                }
                externalEventHandler.handleEvent(nodeCaps, null);
            	return 0;
			}
			default:
	            externalEventHandler.handleEvent(nodeCaps, null);
		        return 0;
			}				
		} catch (Exception ee) {
			// Any unexpected exception in a phase, including a reply of the wrong type, ends
			// discovery with a null result and this error.
			PluginLogger.error("[" + node.bmcAddress + "], get IPMI capabilities exception: " + ee.toString());
			externalEventHandler.handleEvent(null, ee);
            return 0;          
		}
	}
}
