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
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class PluginTest {
	private static Properties properties(String... pairs) {
		Properties properties = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		return properties;
	}

	@Test
	public void activatorRegistersAndUnregistersPluginMgmt() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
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
			assertNull(context.getServiceReference(PluginMgmt.class.getName()));
		} finally {
			felix.stop();
			felix.waitForStop(10000);
		}
	}

	@Test
	public void setNodePropertiesCountsChanges() throws Exception {
		CalreVikImpl node = (CalreVikImpl) CalreVikMgmt.getInstance().getNodeMgmtInstance(
				properties("BMC_ADDRESS", "10.0.0.9", "BMC_USER", "admin", "INBAND_ADDRESS", "10.0.0.8"));
		assertEquals("AUTO", node.ipmiCipherSuite);
		assertEquals(3, node.timeout);
		assertFalse(node.setNodeProperties(properties("BMC_ADDRESS", "10.0.0.9", "INBAND_ADDRESS", "10.0.0.8")));
		assertEquals("", node.bmcUser);
		assertTrue(node.setNodeProperties(properties("BMC_ADDRESS", "10.0.0.9")));
		assertEquals("", node.inbandAddress);
		assertNull(CalreVikMgmt.getInstance().getNodeMgmtInstance(null));
	}

	@Test
	public void samplingPeriodsExAnswerOnlyForItsDomains() throws Exception {
		CalreVikImpl node = new CalreVikImpl();
		Event platform = new Event();
		node.getAvailablePowerSamplingPeriodsEx(platform, StatisticsDomainId.ENTIRE_PLATFORM);
		SamplingPeriod period = ((SamplingPeriod[]) platform.await().result)[0];
		assertEquals(1, period.minVal);
		assertEquals(3600, period.maxVal);
		Event other = new Event();
		node.getAvailablePowerSamplingPeriodsEx(other, null);
		assertTrue(other.await().error instanceof PluginUnsupportedOperationException);
	}

	@Test(expected = PluginIllegalArgumentException.class)
	public void unsupportedOperationAnswersThroughItsHandler() throws Exception {
		CalreVikImpl node = new CalreVikImpl();
		Event event = new Event();
		node.getNodeSelState(event);
		assertTrue(event.await().error instanceof PluginUnsupportedOperationException);
		node.getNodeSelState(null);
	}
}
