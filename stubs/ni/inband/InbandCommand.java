/*
 * Replaces the in-band library's interface (ni.inband): a session with the node's operating
 * system. Every call that takes a handler answers through it.
 */
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public interface InbandCommand {
	void setPort(String port);

	void connect(NodeCommEventHandler nceh, boolean report);

	void disconnect(NodeCommEventHandler nceh, boolean report);

	NodeCapabilities getNodeCapabilities();

	void getUtilizationData(NodeCommEventHandler nceh);

	void getEstimationData(NodeCommEventHandler nceh);

	void getDiskIOData(NodeCommEventHandler nceh);

	void getPerformanceData(NodeCommEventHandler nceh);

	void getSmartData(NodeCommEventHandler nceh);
}
