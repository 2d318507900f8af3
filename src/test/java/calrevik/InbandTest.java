/*
 * Checks the in-band operations of CalreVikImpl against one ImmNode that the class starts before
 * its tests and stops after them. Each test builds nodes with Standin.node, adds INBAND_*
 * properties, and drives them through Event.of. Event.of blocks until the node's handler receives
 * its first event, then exposes that event's result or error. One test reads each kind of
 * operating-system data and then checks what a reconnect does to the earlier session. The other
 * test checks the failures when in-band settings are absent or the password is wrong.
 */
package calrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Map;

import ni.inband.InbandCommand;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ImmNode;

/**
 * The in-band operations, against the node stand-in's operating system on 127.0.0.2.
 */
public class InbandTest {
	private static final String ADDRESS = "127.0.0.2";
	private static ImmNode imm;

	@BeforeClass
	public static void start() throws Exception {
		imm = Standin.start(ADDRESS);
	}

	@AfterClass
	public static void stop() throws Exception {
		imm.stop();
	}

	/**
	 * Connects a node whose in-band session logs in as root on port 2222. connect must answer true
	 * even for a wrong password, so the in-band login is only put to the test by later calls, as
	 * the second test shows.
	 */
	private static CalreVikImpl connected(String password) throws Exception {
		CalreVikImpl node = Standin.node(ADDRESS, "INBAND_ADDRESS", ADDRESS, "INBAND_USERNAME", "root",
				"INBAND_PASSWORD", password, "INBAND_OS_TYPE", "Linux", "INBAND_SSH_PORT", "2222");
		assertEquals(true, Event.of(node::connect).result);
		return node;
	}

	@Test
	public void inbandDataComesFromTheOperatingSystem() throws Exception {
		CalreVikImpl node = connected("linux");
		NodeCapabilities capabilities = (NodeCapabilities) Event.of(node::getNodeCapabilities).result;
		assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
		assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_DISK_IO));
		assertTrue(((Map<?, ?>) Event.of(node::getUtilizationData).result).containsKey("cpu"));
		assertTrue(((Map<?, ?>) Event.of(node::getEstimationData).result).containsKey("cpu0"));
		assertFalse(((Map<?, ?>) Event.of(node::getDiskIOData).result).isEmpty());
		assertTrue(((Map<?, ?>) Event.of(node::getPerformanceData).result).containsKey("MemAvailable"));
		// The SMART result's toString must be exactly this one-entry map, so a change to its map
		// type or formatting fails the test.
		assertEquals("{/dev/sda=PASSED}", Event.of(node::getSmartData).result.toString());
		// Keeps this connection's InbandCommand. After the second connect, the kept one must
		// answer "not connected", so a reconnect leaves the earlier session closed.
		InbandCommand first = node.inbandCommand;
		Event.of(node::connect);
		assertEquals("not connected", Event.of(first::getUtilizationData).error.getMessage());
		Event.of(node::disconnect);
	}

	@Test
	public void withoutInbandSettingsOrWithAWrongPasswordTheCallsFail() throws Exception {
		// A node with only BMC settings has no in-band session. The call reports this through the
		// handler's error instead of throwing.
		Event none = Event.of(Standin.node(ADDRESS)::getUtilizationData);
		assertEquals("This platform has no inband capability", none.error.getMessage());
		assertTrue(Event.of(connected("wrong")::getPerformanceData).error instanceof PluginOperationFailedException);
	}
}
