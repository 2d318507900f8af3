/*
 * Exercises the IPMI operations of CalreVikImpl against an ImmNode started by Standin.start. All
 * tests share one node, which connects once before them and disconnects after them. The setup also
 * fetches system info and capabilities once, so every test finds a node that has already done
 * both. Tests that need a differently configured BMC start a second ImmNode on another local
 * address with changed settings. They stop it in a finally block, so a failed assertion does not
 * leave it running for the next test.
 */
package calrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ImmNode;

/**
 * The IPMI operations, against the node stand-in's BMC on 127.0.0.2, with a node connected as the
 * server connects it.
 */
public class IpmiTest {
	private static final String ADDRESS = "127.0.0.2";
	private static ImmNode bmc;
	/**
	 * State a test changes on this shared node stays for any test that runs after it. For example,
	 * the threshold set in sensorsAndTheirHealth stays in place.
	 */
	private static CalreVikImpl node;

	@BeforeClass
	public static void connect() throws Exception {
		// The BMC must be running before the node is created and connected. Otherwise connect has
		// nothing to answer it.
		bmc = Standin.start(ADDRESS);
		node = Standin.node(ADDRESS);
		assertEquals(true, Event.of(node::connect).result);
		Event.of(node::getNodeSysInfo);
		Event.of(node::getNodeCapabilities);
	}

	@AfterClass
	public static void disconnect() throws Exception {
		// Disconnect must also answer true through the handler, so a failing disconnect fails the
		// whole class.
		assertEquals(true, Event.of(node::disconnect).result);
		bmc.stop();
	}

	/**
	 * Joins the status of each EntityHealthData with single spaces, in array order, so a whole
	 * health array can be compared as one string. For example, two fans, one working and one
	 * stopped, give "NORMAL ERROR". An empty array gives an empty string, and a result that is not
	 * an EntityHealthData array throws ClassCastException.
	 */
	private static String statuses(Object healthData) {
		StringBuilder statuses = new StringBuilder();
		for (EntityHealthData data : (EntityHealthData[]) healthData) {
			statuses.append(statuses.length() > 0 ? " " : "").append(data.getStatus());
		}
		return statuses.toString();
	}

	@Test
	public void connectMistakesFail() throws Exception {
		// A wrong password with a one-second timeout must answer false as the result and
		// PluginCommunicationException as the error, rather than throw.
		Event wrongPassword = Event.of(Standin.node(ADDRESS, "BMC_PASSWORD", "wrong", "REQUESTED_TIMEOUT", "1")::connect);
		assertEquals(false, wrongPassword.result);
		assertTrue(wrongPassword.error instanceof PluginCommunicationException);
		// Cipher suite "9" must make connect throw PluginIllegalArgumentException at once instead
		// of answering through the handler. fail() catches the case where nothing is thrown.
		try {
			Standin.node(ADDRESS, "IPMI_CIPHER_SUITE", "9").connect(new Event());
			fail();
		} catch (PluginIllegalArgumentException expected) {
		}
		// The two-argument getNodeMgmtInstance is used so the context reaches the node. A
		// different preconfigured connector must make connect answer false, with the reason
		// WRONG_PRECONFIG_CONNECTOR.
		ConcurrentMap<PluginContextKey, Object> context = new ConcurrentHashMap<PluginContextKey, Object>();
		context.put(PluginContextKey.PRECONFIGURED_CONNECTOR, "other.Connector");
		CalreVikImpl other = (CalreVikImpl) CalreVikMgmt.getInstance().getNodeMgmtInstance(
				Standin.properties("BMC_ADDRESS", ADDRESS), context);
		Event otherConnector = Event.of(other::connect);
		assertEquals(false, otherConnector.result);
		assertEquals(PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR,
				((PluginOperationFailedException) otherConnector.error).reason);
	}

	@Test
	public void connectToBmcThatIsNoImmFails() throws Exception {
		// Overriding imm.type to "none" must make connect answer false with
		// PluginOperationFailedException. The finally block stops this second BMC even when an
		// assertion fails.
		ImmNode plain = Standin.start("127.0.0.3", "imm.type", "none");
		try {
			Event event = Event.of(Standin.node("127.0.0.3")::connect);
			assertEquals(false, event.result);
			assertTrue(event.error instanceof PluginOperationFailedException);
		} finally {
			plain.stop();
		}
	}

	@Test
	public void nodeDetectFindsOnlyAnAnsweringBmc() throws Exception {
		assertEquals(true, Event.of(node::nodeDetect).result);
		// No ImmNode is started at this address in these tests. With a one-second timeout,
		// nodeDetect must report false as its result, not as an error.
		assertEquals(false, Event.of(Standin.node("127.0.0.9", "REQUESTED_TIMEOUT", "1")::nodeDetect).result);
	}

	@Test
	public void sysInfoComesFromTheBmc() throws Exception {
		// The expected values come from the ImmNode's configuration. The platform id must equal
		// the MAC address rather than having a value of its own.
		NodeSysInfo info = (NodeSysInfo) Event.of(node::getNodeSysInfo).result;
		assertEquals("1.42", info.nodeFirmwareVer);
		assertEquals("00:1a:64:e0:12:34", info.nodeMacAddress);
		assertEquals(info.nodeMacAddress, info.nodePlatformId);
		assertEquals("IPMI System 7915", info.deviceModel);
		assertEquals("RACK-07-U12", info.userDefinedTag);
		assertEquals("4c4c4544-0042-3510-8052-b2c04f4d3532", info.systemGuid);
		assertEquals("KQ12345", info.assetTag);
	}

	@Test
	public void capabilitiesFollowTheSdrAndTheImm() throws Exception {
		NodeCapabilities capabilities = (NodeCapabilities) Event.of(node::getNodeCapabilities).result;
		for (NodeCapabilityType type : new NodeCapabilityType[] { NodeCapabilityType.CONTROL_POWER_LIMIT,
				NodeCapabilityType.MONITORING_HEALTH_CAPABILITY, NodeCapabilityType.OUTLET_THERMAL,
				NodeCapabilityType.AIRFLOW, NodeCapabilityType.MONITORING_SENSOR, NodeCapabilityType.INSTANT_POWER }) {
			// The capability is passed as the message, so a failure names the one that is missing.
			assertTrue(type.toString(), capabilities.isCapabilitySupported(type));
		}
		// Only the first sampling period is checked. It must run from 1 to 3600.
		SamplingPeriod period = ((SamplingPeriod[]) Event.of(node::getAvailablePowerSamplingPeriods).result)[0];
		assertEquals(1, period.minVal);
		assertEquals(3600, period.maxVal);
	}

	@Test
	public void powerStateFollowsTheControls() throws Exception {
		// Turning the node off and then power cycling it must leave it ON, so POWER_CYCLE has to
		// bring up a node that was off.
		assertEquals(true, Event.of(h -> node.setNodePowerOnOffState(h, SystemOnStatusData.OFF, false)).result);
		assertEquals(SystemOnStatusData.OFF, Event.of(node::getNodePowerOnOffState).result);
		assertEquals(true, Event.of(h -> node.executeNodePowerControl(h, PowerControlOption.POWER_CYCLE)).result);
		assertEquals(SystemOnStatusData.ON, Event.of(node::getNodePowerOnOffState).result);
	}

	@Test
	public void readingsAreTheStandinsSensors() throws Exception {
		// The expected value is a boxed Double, so each reading must be a Double with exactly this
		// value, not a Float or an Integer.
		assertEquals(24.0, Event.of(node::getNodeThermalMeasurement).result);
		assertEquals(320.0, Event.of(node::getNodeInstantaneousPowerData).result);
		assertEquals(36.0, Event.of(node::getNodeOutletThermalMeasurement).result);
		assertEquals(42.0, Event.of(node::getNodeAirflowMeasurement).result);
	}

	@Test
	public void sensorsAndTheirHealth() throws Exception {
		// getNodeSensorMeasurement gives three of the seven sensors that getAllSensorData gives.
		// Both strings fix the entry order, so the returned maps must iterate in exactly this
		// order.
		assertEquals("{Ambient Temp=24.0, CPU 1 Temp=52.0, Fan 1=5200.0}",
				Event.of(node::getNodeSensorMeasurement).result.toString());
		assertEquals("{Ambient Temp=24.0, Exhaust Temp=36.0, CPU 1 Temp=52.0, Sys Power=320.0, Airflow=42.0, Fan 1=5200.0, Fan 2=0.0}",
				Event.of(node::getAllSensorData).result.toString());
		assertEquals("NORMAL ERROR", statuses(Event.of(node::getFanFailureMeasurement).result));
		assertEquals("NORMAL NORMAL NORMAL", statuses(Event.of(node::getNodeTempHealthSensorMeasurement).result));
		UnhealthySensorThresholdData threshold = new UnhealthySensorThresholdData();
		threshold.sensorName = "CPU 1 Temp";
		threshold.threshold = 40;
		// setSensorsThreshold takes no handler and applies to the next reading. With CPU 1 Temp at
		// 52.0 and a threshold of 40, the third temperature status turns from NORMAL to ERROR.
		node.setSensorsThreshold(Arrays.asList(threshold));
		assertEquals("NORMAL NORMAL ERROR", statuses(Event.of(node::getNodeTempHealthSensorMeasurement).result));
	}

	@Test
	public void healthDataHasFailingComponentsAndTheImmStatus() throws Exception {
		// There are four entries. Only the fourth changes, to ERROR, when the BMC starts with
		// system.health set to 2.
		assertEquals("NORMAL NORMAL ERROR NORMAL", statuses(Event.of(node::getHealthData).result));
		ImmNode faulty = Standin.start("127.0.0.3", "system.health", "2");
		try {
			CalreVikImpl faultyNode = Standin.node("127.0.0.3");
			Event.of(faultyNode::connect);
			assertEquals("NORMAL NORMAL ERROR ERROR", statuses(Event.of(faultyNode::getHealthData).result));
		} finally {
			faulty.stop();
		}
	}

	@Test
	public void powerCapRangeAndPolicy() throws Exception {
		PowerDrawRange range = (PowerDrawRange) Event.of(
				h -> node.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM)).result;
		// The shared BMC reports a draw range from 201 to 449 watts.
		assertEquals(449, range.maxPowerDraw);
		assertEquals(201, range.minPowerDraw);
		// A 250-watt cap must lower the instantaneous reading from 320.0 to 250.0. Removing the
		// cap must bring it back to 320.0.
		assertNull(Event.of(h -> node.setNodePowerControlPolicyEx(h, new ControlPolicy(250), StatisticsDomainId.ENTIRE_PLATFORM)).error);
		assertEquals(250.0, Event.of(node::getNodeInstantaneousPowerData).result);
		assertNull(Event.of(h -> node.removeNodePowerControlPolicyEx(h, StatisticsDomainId.ENTIRE_PLATFORM)).error);
		assertEquals(320.0, Event.of(node::getNodeInstantaneousPowerData).result);
		// A 1000-watt limit is above the 449-watt maximum. It must fail through the handler with
		// PluginOperationFailedException.
		assertTrue(Event.of(h -> node.setNodePowerControlPolicy(h, new ControlPolicy(1000))).error
				instanceof PluginOperationFailedException);
		// With powercap.softmin set to "none", the minimum draw must be 151 instead of 201.
		ImmNode noSoftMinimum = Standin.start("127.0.0.3", "powercap.softmin", "none");
		try {
			CalreVikImpl other = Standin.node("127.0.0.3");
			Event.of(other::connect);
			assertEquals(151, ((PowerDrawRange) Event.of(
					h -> other.getNodePowerDrawRange(h, StatisticsDomainId.ENTIRE_PLATFORM)).result).minPowerDraw);
		} finally {
			noSoftMinimum.stop();
		}
	}
}
