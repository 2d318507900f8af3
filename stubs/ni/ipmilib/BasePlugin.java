/*
 * Replaces the IPMI library's plug-in base class (ni.ipmilib): keeps the context the server hands
 * to a new node.
 */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.PluginContextKey;

import java.util.concurrent.ConcurrentMap;

public class BasePlugin {
	protected ConcurrentMap<PluginContextKey, Object> context;

	public void setContext(ConcurrentMap<PluginContextKey, Object> context) {
		this.context = context;
	}

	public String getModelfromContext() {
		return context == null ? null : (String) context.get(PluginContextKey.DEVICE_MODEL);
	}

	/**
	 * True when the context names a preconfigured connector other than this node's class.
	 */
	public boolean ignoreConnector() {
		Object connector = context == null ? null : context.get(PluginContextKey.PRECONFIGURED_CONNECTOR);
		return connector != null && !connector.equals(getClass().getName());
	}
}
