/*
 * Requests the outlet thermal measurement over IPMI and passes the reply on. An error is reported
 * with a null result and an early return; otherwise the result is forwarded with the null error.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class IbmIMMGetNodeOutletThermalMeasurementHandler extends IbmIMMHandleBase {
	public IbmIMMGetNodeOutletThermalMeasurementHandler(NodeCommEventHandler nceh, CalreVikImpl node) {
	    super(nceh, node);
	}

	/** @see IbmIMMHandleBase#start() 
	 * */
	@Override
	public int start() {
		node.ipmi.getMeasurement(NodeCapabilityType.OUTLET_THERMAL, this);
		return 0;
	}

	/** @see IbmIMMHandleBase#handleEvent(java.lang.Object, java.lang.Throwable) 
	 * */
	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			externalEventHandler.handleEvent(null, e);
			return 0;
		}
		externalEventHandler.handleEvent(result, e);
		return 0;
	}
}
