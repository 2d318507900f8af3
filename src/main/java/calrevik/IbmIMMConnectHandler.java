/*
 * Drives an asynchronous connect as a small state machine: start opens the IPMI connection, and
 * each callback to handleEvent advances connectPhase. Once IPMI connects, the node is marked
 * connected and the IMM executor is asked for BMC capabilities. A three-byte reply sets the
 * executor's system type and reports success. Any failure stores its cause in exp, moves to
 * IPMI_DISCONNECTED and disconnects, so the later disconnect callback reports false with that
 * stored cause.
 */
package calrevik;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.immlib.ImmCommandExecutor;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class IbmIMMConnectHandler extends IbmIMMHandleBase {
	ConnectPhase connectPhase;
	/**
	 * Failure cause kept across the disconnect round trip; it is reported when the disconnect
	 * callback arrives.
	 */
	Throwable exp;
	private ImmCommandExecutor immCommandExecutor;

	/**
	 * Handle node connection operation
	 * @param nceh the callback to receive asynchronous results
	 * @param node the plugin node object that this handler called from.
	 * @param immCommandExecutor the executor for IMM specific commands
	 * @pre: node is initialized and ready to connect. nceh is available.
	 */
	public IbmIMMConnectHandler(NodeCommEventHandler nceh, CalreVikImpl node, ImmCommandExecutor immCommandExecutor) {
		super(nceh, node);
		this.immCommandExecutor = immCommandExecutor;
	}

	/** @see IbmIMMHandleBase#start() 
	 * */
	@Override
	public int start() {
		connectPhase = ConnectPhase.IPMI_CONNECTED;
		node.ipmi.connect(this);
		return 0;
	}

	/** @see IbmIMMHandleBase#handleEvent(java.lang.Object, java.lang.Throwable) 
	 * */
	@Override
	public int handleEvent(Object result, Throwable e) {
		if (e != null) {
			PluginLogger.error("[" + node.bmcAddress + "], excetion: " + e.toString());
			// An error while connecting or probing starts a disconnect, and the later disconnect
			// callback delivers exp. Only an error in the disconnect step itself is passed
			// straight out.
			if (connectPhase == ConnectPhase.IPMI_CONNECTED) {
				exp = e;
				connectPhase = ConnectPhase.IPMI_DISCONNECTED;
				node.ipmi.disconnect(this);
			} else if (connectPhase == ConnectPhase.TRY_IBM_CONNECT) {
				// A failed capability probe is reported as a not-an-IMM-platform failure rather
				// than as the raw error.
				exp = new PluginOperationFailedException("This is not a IBM IMM Platform");
				connectPhase = ConnectPhase.IPMI_DISCONNECTED;
				node.ipmi.disconnect(this);
			} else if (connectPhase == ConnectPhase.IPMI_DISCONNECTED) {
				externalEventHandler.handleEvent(false, e);
			}
			node.setConnected(false);
			return 0;
		}
		switch (this.connectPhase) {
		case IPMI_CONNECTED:
		{
			node.setConnected(true);
			connectPhase = ConnectPhase.TRY_IBM_CONNECT;
			try {
				this.immCommandExecutor.getBmcCapabilities(this);
			} catch(PluginIllegalArgumentException e1) {
				exp = e1;
				this.connectPhase = ConnectPhase.IPMI_DISCONNECTED;
				node.ipmi.disconnect(this);
			}

		}
		break;
		case TRY_IBM_CONNECT:
		{
			try {
				IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
				rspMsg.verifySuccessfulCompletion();
				byte[] data = rspMsg.getAddData();

				// Exactly three bytes counts as an IMM. If neither checked bit is set, success is
				// still reported with no system type set.
				if (data.length == 3) {
					if ((data[0] & 0x80) == 0x80) {
						this.immCommandExecutor.setSystemType("IMM1");
					} else if ((data[1] & 0x01) == 1) {
						this.immCommandExecutor.setSystemType("IMM2");
					}
					externalEventHandler.handleEvent(true, null);
				} else{                    
					PluginLogger.warn("data length = " + data.length + " while trying with IBM IMM Connector");
					exp = new PluginOperationFailedException("this is not a IBM IMM platform");
					this.connectPhase = ConnectPhase.IPMI_DISCONNECTED;
					node.ipmi.disconnect(this);
				}
			} catch (PluginOperationFailedException e1) {
				exp = e1;
				this.connectPhase = ConnectPhase.IPMI_DISCONNECTED;
				node.ipmi.disconnect(this);
			}
		}
		break;
		case IPMI_DISCONNECTED:
		{
			node.setConnected(false);
			externalEventHandler.handleEvent(false, exp);
		}
		break;
		}
		return 0;
	}
}
