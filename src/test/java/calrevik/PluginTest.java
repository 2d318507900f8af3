/*
 * Tests the plug-in's entry points without any BMC. This covers OSGi registration through
 * Activator in an embedded Felix framework, the property handling of getNodeMgmtInstance and
 * setNodeProperties, and two operations that answer without connecting. Nodes made with new
 * CalreVikImpl() carry no properties, which is enough for these calls.
 */
package calrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class PluginTest {
	@Test
	public void activatorRegistersAndUnregistersPluginMgmt() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		// Felix keeps its bundle cache in this storage directory. A fresh temporary one keeps runs
		// from sharing state.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		Felix felix = new Felix(config);
		felix.start();
		try {
			BundleContext context = felix.getBundleContext();
			Activator activator = new Activator();
			activator.start(context);
			Object service = context.getService(context.getServiceReference(PluginMgmt.class.getName()));
			assertTrue(service instanceof CalreVikMgmt);
			activator.stop(context);
			// After stop, the service reference must be null, so Activator.stop has to unregister
			// the service.
			assertNull(context.getServiceReference(PluginMgmt.class.getName()));
		} finally {
			felix.stop();
			// Waits at most 10 seconds for the framework to shut down before the test ends.
			felix.waitForStop(10000);
		}
	}

	@Test
	public void setNodePropertiesCountsChanges() throws Exception {
		CalreVikImpl node = (CalreVikImpl) CalreVikMgmt.getInstance().getNodeMgmtInstance(
				Standin.properties("BMC_ADDRESS", "10.0.0.9", "BMC_USER", "admin", "INBAND_ADDRESS", "10.0.0.8"));
		// Absent properties give the defaults "AUTO" for the cipher suite and 3 for the timeout.
		assertEquals("AUTO", node.ipmiCipherSuite);
		assertEquals(3, node.timeout);
		// Dropping BMC_USER empties it but still returns false. Dropping INBAND_ADDRESS below
		// returns true. So only some properties count as a change, and absent ones become ""
		// rather than null.
		assertFalse(node.setNodeProperties(Standin.properties("BMC_ADDRESS", "10.0.0.9", "INBAND_ADDRESS", "10.0.0.8")));
		assertEquals("", node.bmcUser);
		assertTrue(node.setNodeProperties(Standin.properties("BMC_ADDRESS", "10.0.0.9")));
		assertEquals("", node.inbandAddress);
		// Null properties give a null node, not an exception.
		assertNull(CalreVikMgmt.getInstance().getNodeMgmtInstance(null));
	}

	@Test
	public void samplingPeriodsExAnswerOnlyForItsDomains() throws Exception {
		CalreVikImpl node = new CalreVikImpl();
		SamplingPeriod period = ((SamplingPeriod[]) Event.of(
				h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.ENTIRE_PLATFORM)).result)[0];
		assertEquals(1, period.minVal);
		assertEquals(3600, period.maxVal);
		// A null domain must answer PluginUnsupportedOperationException through the handler rather
		// than throw.
		assertTrue(Event.of(h -> node.getAvailablePowerSamplingPeriodsEx(h, null)).error
				instanceof PluginUnsupportedOperationException);
	}

	/**
	 * The test passes only if the null-handler call throws PluginIllegalArgumentException. With a
	 * handler, the same unsupported operation answers through that handler instead.
	 */
	@Test(expected = PluginIllegalArgumentException.class)
	public void unsupportedOperationAnswersThroughItsHandler() throws Exception {
		CalreVikImpl node = new CalreVikImpl();
		assertTrue(Event.of(node::getNodeSelState).error instanceof PluginUnsupportedOperationException);
		node.getNodeSelState(null);
	}
}
