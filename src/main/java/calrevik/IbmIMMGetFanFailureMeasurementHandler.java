/*
 * Requests a fan-speed measurement over IPMI and reports it to the external handler.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

public class IbmIMMGetFanFailureMeasurementHandler extends IbmIMMHandleBase {
	public IbmIMMGetFanFailureMeasurementHandler(NodeCommEventHandler nceh, CalreVikImpl node) {
		super(nceh, node);
	}

	/** @see IbmIMMHandleBase#start() 
	 * */
	@Override
	public int start() {
		node.ipmi.getMeasurement(NodeCapabilityType.FAN_SPEED_MONITORING, this);
		return 0;
	}

	/** @see IbmIMMHandleBase#handleEvent(java.lang.Object, java.lang.Throwable) 
	 * */
	@Override
	public int handleEvent(Object result, Throwable e) {
		// A PluginOperationFailedException is reported as a null result with no error, so it reads
		// as no data rather than a failure. Other errors pass through, and a null result without
		// an error becomes an invalid-response failure.
		if (e != null) {
			if (e instanceof PluginOperationFailedException) {
				externalEventHandler.handleEvent(null, null);
			} else {
				externalEventHandler.handleEvent(null, e);
			}
		} else if (result == null) {
			externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid response data"));
		} else {
			externalEventHandler.handleEvent(result, null);
		}
		return 0;
	}
}
