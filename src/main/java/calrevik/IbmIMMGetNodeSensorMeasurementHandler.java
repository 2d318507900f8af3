/*
 * Requests a monitoring-sensor measurement from the node's IPMI layer and relays the asynchronous
 * reply to the caller's handler, turning an empty reply into an operation failure.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

public class IbmIMMGetNodeSensorMeasurementHandler extends IbmIMMHandleBase {

	public IbmIMMGetNodeSensorMeasurementHandler(final NodeCommEventHandler nceh, final CalreVikImpl node) {
		super(nceh, node);
	}

	@Override
	public int start() {
		node.ipmi.getMeasurement(NodeCapabilityType.MONITORING_SENSOR, this);
		return 0;
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		// A PluginOperationFailedException is reported as (null, null), so the caller sees neither
		// data nor an error; any other throwable is passed on unchanged.
		if (e != null) {
			if (e instanceof PluginOperationFailedException)
				externalEventHandler.handleEvent(null, null);
			else
				externalEventHandler.handleEvent(null, e);
			return 0;
		}
		// On the success path a null result becomes an explicit failure, so no empty data is
		// delivered from here.
		if (result == null)
			externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid response data"));
		else
			externalEventHandler.handleEvent(result, null);

		return 0;
	}
}
