/*
 * Disconnects the node's IPMI session, then marks the node disconnected and forwards the
 * callback's result and error unchanged, whether or not the disconnect succeeded.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class IbmIMMDisconnectHandler extends IbmIMMHandleBase {
	public IbmIMMDisconnectHandler(NodeCommEventHandler nceh, CalreVikImpl node) {
		super(nceh, node);
	}

	/** @see IbmIMMHandleBase#start() 
	 * */
	@Override
	public int start() {
		node.ipmi.disconnect(this);
		return 0;
	}

	/** @see IbmIMMHandleBase#handleEvent(java.lang.Object, java.lang.Throwable) 
	 * */
	@Override
	public int handleEvent(Object result, Throwable e) {
		node.setConnected(false);
		externalEventHandler.handleEvent(result, e);
		return 0;
	}
}
