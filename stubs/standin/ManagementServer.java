/*
 * Stand-in for the data-centre management server, its part with a node plug-in and no more: it
 * starts Felix, starts the plug-in's Activator with the framework's BundleContext, takes PluginMgmt
 * from the service registry, prints the property schema and the plug-in capabilities, makes a node
 * from a properties file and runs operations on it by name, printing the event each one answers.
 *
 * java standin.ManagementServer NODE.properties OP[:ARG,...]...
 * Lines "context.KEY=value" of the file fill the node's context. Arguments are converted by the
 * parameter's type: int, boolean, an enum's constant name, a ControlPolicy from its limit, a
 * PowerDrawRange written MIN-MAX, a properties file, name=value sensor thresholds; other
 * parameters get null.
 */
package standin;

import calrevik.Activator;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class ManagementServer {
	private static final long EVENT_WAIT_SECONDS = 120;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ManagementServer NODE.properties OP[:ARG,...]...");
			System.exit(2);
		}
		Properties nodeProperties = load(args[0]);
		ConcurrentMap<PluginContextKey, Object> context = null;
		for (String key : nodeProperties.stringPropertyNames()) {
			if (key.startsWith("context.")) {
				if (context == null) {
					context = new ConcurrentHashMap<PluginContextKey, Object>();
				}
				context.put(PluginContextKey.valueOf(key.substring(8)), nodeProperties.getProperty(key));
				nodeProperties.remove(key);
			}
		}

		Map<String, Object> config = new HashMap<String, Object>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Felix felix = new Felix(config);
		felix.start();
		BundleContext bundleContext = felix.getBundleContext();
		Activator activator = new Activator();
		activator.start(bundleContext);

		ServiceReference<?> reference = bundleContext.getServiceReference(PluginMgmt.class.getName());
		PluginMgmt plugin = (PluginMgmt) bundleContext.getService(reference);
		System.out.println("property schema:");
		for (PropertyEx property : plugin.getPluginProperties()) {
			System.out.println("  " + describe(property));
		}
		System.out.println("plug-in capabilities: " + describe(plugin.getPluginCapabilities()));

		NodeMgmt node = context == null ? plugin.getNodeMgmtInstance(nodeProperties)
				: plugin.getNodeMgmtInstance(nodeProperties, context);
		for (int i = 1; i < args.length; i++) {
			System.out.println(args[i] + " -> " + run(node, args[i]));
		}

		bundleContext.ungetService(reference);
		activator.stop(bundleContext);
		felix.stop();
		felix.waitForStop(10000);
		System.exit(0);
	}

	/**
	 * Runs one operation by name with a fresh handler and answers what came back, as text.
	 */
	static String run(Object node, String operation) throws Exception {
		int colon = operation.indexOf(':');
		String name = colon < 0 ? operation : operation.substring(0, colon);
		String[] values = colon < 0 ? new String[0] : operation.substring(colon + 1).split(",");
		Method method = null;
		for (Method candidate : node.getClass().getMethods()) {
			if (candidate.getName().equals(name)) {
				method = candidate;
			}
		}
		if (method == null) {
			return "no such operation";
		}

		final Object[] event = new Object[2];
		final CountDownLatch answered = new CountDownLatch(1);
		NodeCommEventHandler handler = new NodeCommEventHandler() {
			public int handleEvent(Object result, Throwable error) {
				if (answered.getCount() > 0) {
					event[0] = result;
					event[1] = error;
					answered.countDown();
				}
				return 0;
			}
		};
		Class<?>[] types = method.getParameterTypes();
		Object[] arguments = new Object[types.length];
		boolean takesHandler = false;
		int next = 0;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == NodeCommEventHandler.class) {
				arguments[i] = handler;
				takesHandler = true;
			} else {
				arguments[i] = convert(types[i], next < values.length ? values[next] : null);
				next++;
			}
		}

		Object returned;
		try {
			returned = method.invoke(node, arguments);
		} catch (InvocationTargetException e) {
			return "threw " + describe(e.getCause());
		}
		if (!takesHandler) {
			return "returned " + describe(returned);
		}
		if (!answered.await(EVENT_WAIT_SECONDS, TimeUnit.SECONDS)) {
			return "no event within " + EVENT_WAIT_SECONDS + " s";
		}
		return event[1] != null ? "error " + describe(event[1]) : "result " + describe(event[0]);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Class<?> type, String value) throws IOException {
		if (value == null) {
			return null;
		} else if (type == int.class) {
			return Integer.parseInt(value);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(value);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, value);
		} else if (type == ControlPolicy.class) {
			return new ControlPolicy(Integer.parseInt(value));
		} else if (type == PowerDrawRange.class) {
			PowerDrawRange range = new PowerDrawRange();
			range.minPowerDraw = Integer.parseInt(value.substring(0, value.indexOf('-')));
			range.maxPowerDraw = Integer.parseInt(value.substring(value.indexOf('-') + 1));
			return range;
		} else if (type == Properties.class) {
			return load(value);
		} else if (type == List.class) {
			List<UnhealthySensorThresholdData> thresholds = new ArrayList<UnhealthySensorThresholdData>();
			for (String pair : value.split(";")) {
				UnhealthySensorThresholdData threshold = new UnhealthySensorThresholdData();
				threshold.sensorName = pair.substring(0, pair.indexOf('='));
				threshold.threshold = Double.parseDouble(pair.substring(pair.indexOf('=') + 1));
				thresholds.add(threshold);
			}
			return thresholds;
		}
		return null;
	}

	private static Properties load(String file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	/**
	 * A value as text: arrays, collections and maps element by element, the plug-in's own objects
	 * field by field.
	 */
	static String describe(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Enum || value instanceof Date) {
			return String.valueOf(value);
		}
		StringBuilder text = new StringBuilder();
		if (value.getClass().isArray()) {
			text.append('[');
			for (int i = 0; i < Array.getLength(value); i++) {
				text.append(i > 0 ? ", " : "").append(describe(Array.get(value, i)));
			}
			return text.append(']').toString();
		}
		if (value instanceof Collection) {
			return describe(((Collection<?>) value).toArray());
		}
		if (value instanceof Map) {
			text.append('{');
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(describe(entry.getValue()));
			}
			return text.append('}').toString();
		}
		if (value instanceof Throwable) {
			text.append(value.getClass().getSimpleName()).append(": ").append(((Throwable) value).getMessage());
		} else {
			text.append(value.getClass().getSimpleName());
		}
		String opening = value instanceof Throwable ? " {" : "{";
		String separator = opening;
		for (Field field : value.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				try {
					text.append(separator).append(field.getName()).append('=').append(describe(field.get(value)));
				} catch (IllegalAccessException e) {
					text.append(separator).append(field.getName()).append("=?");
				}
				separator = ", ";
			}
		}
		return separator.equals(opening) ? text.toString() : text.append('}').toString();
	}
}
