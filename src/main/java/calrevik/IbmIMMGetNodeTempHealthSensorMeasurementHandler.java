/*
 * Requests a temperature-health sensor measurement from the node's IPMI layer and relays the reply
 * to the caller, logging every error with the BMC address and turning an empty reply into an
 * operation failure.
 */
package calrevik;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

public class IbmIMMGetNodeTempHealthSensorMeasurementHandler extends IbmIMMHandleBase {
	 public IbmIMMGetNodeTempHealthSensorMeasurementHandler(final NodeCommEventHandler nceh, final CalreVikImpl node){
		  super(nceh,node);
	 }

	@Override
	public int start(){
		 node.ipmi.getMeasurement(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, this);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		// Unlike a plain pass-through, every error is logged and forwarded unchanged, including
		// operation failures.
		if (e != null) {
			PluginLogger.error("Exception in Temp Health Sensor Measurement: " + node.bmcAddress + ", exception: " + e.toString());
			externalEventHandler.handleEvent(null, e);
			return 0;
		}
		// A null result without an error is reported as invalid data rather than as empty success.
		if (result == null)
			externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid response data"));
		else
			externalEventHandler.handleEvent(result, null);

		return 0;
	}
}
