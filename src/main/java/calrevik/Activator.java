/*
 * OSGi bundle activator. start keeps the bundle context in a static field and registers the
 * CalreVikMgmt singleton as the PluginMgmt service with no properties. stop clears the context and
 * unregisters that same registration.
 */
package calrevik;

import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

@SuppressWarnings("javadoc")
public class Activator implements BundleActivator {
	private static BundleContext context;
	private ServiceRegistration reg;

	static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		reg = context.registerService(PluginMgmt.class.getName(), CalreVikMgmt.getInstance(), null);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
		reg.unregister();
	}
}
