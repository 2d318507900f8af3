/*
 * Requests an airflow measurement over IPMI and forwards the outcome to the external handler. On
 * error the result is replaced by null; otherwise the result and the null error pass through.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class IbmIMMGetAirflowMeasurementHandler extends IbmIMMHandleBase {
	public IbmIMMGetAirflowMeasurementHandler(NodeCommEventHandler nceh, CalreVikImpl node) {
		super(nceh, node);
	}

	/** @see IbmIMMHandleBase#start() 
	 * */
	@Override
	public int start() {
		node.ipmi.getMeasurement(NodeCapabilityType.AIRFLOW, this);
		return 0;
	}

	/** @see IbmIMMHandleBase#handleEvent(java.lang.Object, java.lang.Throwable) 
	 * */
	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			externalEventHandler.handleEvent(null, e);
		} else {
			externalEventHandler.handleEvent(result, e);
		}
		return 0;
	}
}
