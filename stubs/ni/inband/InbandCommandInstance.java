/*
 * Replaces the in-band library (ni.inband). Its work is not written yet: every call answers
 * PluginUnsupportedOperationException.
 */
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

public class InbandCommandInstance implements InbandCommand {
	public static InbandCommand createInstance(InbandOSType osType, String address, String user, String password) {
		return new InbandCommandInstance();
	}

	public void setPort(String port) {
	}

	public void connect(NodeCommEventHandler nceh, boolean report) {
		if (report) {
			unsupported(nceh);
		}
	}

	public void disconnect(NodeCommEventHandler nceh, boolean report) {
		if (report) {
			unsupported(nceh);
		}
	}

	public NodeCapabilities getNodeCapabilities() {
		return new NodeCapabilities();
	}

	public void getUtilizationData(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getEstimationData(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getDiskIOData(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getPerformanceData(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	public void getSmartData(NodeCommEventHandler nceh) {
		unsupported(nceh);
	}

	private void unsupported(NodeCommEventHandler nceh) {
		nceh.handleEvent(null, new PluginUnsupportedOperationException("in-band is not written yet"));
	}
}
