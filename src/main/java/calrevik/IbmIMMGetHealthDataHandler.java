/*
 * Collects node health in two asynchronous steps selected by phaseIndex: start asks IPMI for
 * component health, and that reply triggers an IMM system-health query. Component entries are
 * gathered in entityHealthDatas, along with an inferred SYSTEM entry that turns to ERROR if any
 * component reports ERROR. The IMM reply then adds a direct SYSTEM entry. When that reply is an
 * error or fails its completion check, the inferred entry is added instead. Only an error in the
 * first step is reported as a failure; the other paths report the gathered array.
 */
package calrevik;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;

import ni.immlib.ImmCommandExecutor;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class IbmIMMGetHealthDataHandler extends IbmIMMHandleBase {
	private ArrayList<EntityHealthData> entityHealthDatas = new ArrayList<EntityHealthData>();
	private int phaseIndex;
	private ImmCommandExecutor immCommandExecutor;
	/**
	 * Stays null when no component entries arrived, so no inferred SYSTEM entry is added later.
	 */
	private EntityHealthData inferredHealth = null;

	/**
	 * Handler to get the IBM IMM Platform's health data
	 * @param nceh the callback to receive asynchronous results
	 * @param node the plugin node object that this handler called from.
	 * @param immCommandExecutor the executor for IMM specific commands
	 * @pre: node is initialized and ready to connect. nceh is available.
	 */
	public IbmIMMGetHealthDataHandler(NodeCommEventHandler nceh, CalreVikImpl node, ImmCommandExecutor immCommandExecutor) {
		super(nceh, node);
		this.immCommandExecutor = immCommandExecutor;
	}

	/** @see IbmIMMHandleBase#handleEvent(java.lang.Object, java.lang.Throwable) 
	 * */
	@Override
	public int handleEvent(Object result, Throwable e) {
		switch (phaseIndex) {
		case 0:
			// handle ipmi component health data
			if (e != null) {
				externalEventHandler.handleEvent(null, e);
				return 0;
			}
			EntityHealthData[] componentHealth = (EntityHealthData[]) result;
			if (componentHealth.length > 0) {
				// Example: three components with one ERROR give an inferred SYSTEM entry of ERROR
				// with the Not OK description. If none report ERROR, it stays NORMAL.
				inferredHealth = new EntityHealthData(Component.SYSTEM.name(),
					ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(),
					"DESC: OK, SOURCE: INFERRED");
				for(EntityHealthData data : componentHealth) {
					this.entityHealthDatas.add(data);
					if (data.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.ERROR.name())) {
						this.inferredHealth.setStatus(ComponentFaultHelper.HEALTHSTATUS.ERROR.name());
						this.inferredHealth.setDesc("DESC: Not OK, SOURCE: INFERRED");
					}
				}
			}
			
			phaseIndex = 1;
			try {
				this.immCommandExecutor.getSystemHealth(this);
			} catch(PluginIllegalArgumentException ex) {
				// If the IMM query cannot be issued, the component entries are reported alone,
				// without the inferred entry.
				externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
			}
			break;
		case 1:
			// handle ibm health data
			if (e != null) {
				if (inferredHealth != null) {
					this.entityHealthDatas.add(inferredHealth);
				}
				externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
				return 0;
			}
			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
			try {
				ipmiPayloadRes.verifySuccessfulCompletion(); 
				// A reply with fewer than two data bytes is reported as it stands, adding neither
				// a direct nor an inferred SYSTEM entry.
				if (ipmiPayloadRes.getAddDataLength() < 2) {
					externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
					return 0;
				}
				byte[] data = ipmiPayloadRes.getAddData();
				// The second data byte decides: zero gives a NORMAL SYSTEM entry, and any other
				// value gives an ERROR one.
				if (data[1] == 0) {
					entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(), ComponentFaultHelper.HEALTHSTATUS.NORMAL.name()));
				} else {
					entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.ERROR.name(), ComponentFaultHelper.HEALTHSTATUS.ERROR.name()));
				}
			} catch (PluginOperationFailedException ex) {
				if (inferredHealth != null) {
					entityHealthDatas.add(inferredHealth);
				}
			}
            externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
			break;
		}
		return 0;
	}

	/** @see IbmIMMHandleBase#start() 
	 * */
	@Override
	public int start() {
		this.phaseIndex = 0;
		node.ipmi.getMeasurement(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY, this);
		return 0;
	}
}
