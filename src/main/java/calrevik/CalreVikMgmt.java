/*
 * Acts as the plugin's single entry point: it publishes the node property schema and capability
 * set to the host and builds one management object per node. The property array and capability set
 * are static, so every caller gets the same shared objects. The static initializer fills the
 * capabilities once, at class load, before any getter can return them. getNodeMgmtInstance creates
 * a CalreVikImpl and gives it its properties. The context overload reuses that path and then hands
 * the shared context to the node through BasePlugin. Server-level management is not offered: that
 * factory returns null.
 */
package calrevik;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import ni.ipmilib.BasePlugin;

public class CalreVikMgmt implements PluginMgmt
{
	/**
	 * Eagerly created singleton; getInstance returns this same object on every call, so the plugin
	 * keeps no per-caller state here.
	 */
	private static CalreVikMgmt instance = new CalreVikMgmt();	
	private static NodeCapabilities capabilities;
	/**
	 * Property schema shown to the host. Each PropertyEx pairs a name with Options such as
	 * MANDATORY, HIDDEN, ACCESS_MODE, DEFAULT, SELECTION or UNIQUE. getPluginProperties returns
	 * this array by reference, so changing an element changes it for every later caller.
	 */
	private static PropertyEx[] properties = new PropertyEx[] 
	{
		new PropertyEx("BMC_ADDRESS",new Option[] {new Option(OptionType.MANDATORY,"True")}),
		new PropertyEx("BMC_USER"),
		new PropertyEx("BMC_PASSWORD", new Option[] {new Option(OptionType.HIDDEN,"True"),new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")}),
		new PropertyEx("BMC_KEY", new Option[] {new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")}),
         new PropertyEx("BMC_MAC_ADDRESS", new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
		new PropertyEx("PLATFORM_ID", new Option[] {new Option(OptionType.ACCESS_MODE, "WRITE_ONCE")}),
		new PropertyEx("REQUESTED_TIMEOUT", new Option[] {new Option(OptionType.DEFAULT, "3")}),         
        new PropertyEx("DEVICE_TYPE", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "Server") } ),      
        new PropertyEx("DEVICE_MODEL", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT, "IPMI") } ),
        new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(), new Option[] { new Option( OptionType.DEFAULT, "AUTO" ), new Option( OptionType.SELECTION, "AUTO|0|1|2|3" ) } ),
        new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") } ),    
        new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") } ),
 
        new PropertyEx ( EntityProperty.FIRMWARE_VERSION.toString(),  new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
        new PropertyEx ( EntityProperty.MGMT_CONSOLE_URL.toString(),  new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
        new PropertyEx ( EntityProperty.MGMT_PROCESSOR_TYPE.toString(),  new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
        new PropertyEx ( EntityProperty.BMC_GUID.toString(),  new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
        new PropertyEx ( EntityProperty.MIN_POWER_DRAW.toString(),  new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
        new PropertyEx ( EntityProperty.MAX_POWER_DRAW.toString(),  new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
        
		new PropertyEx("INBAND_ADDRESS", new Option[] {new Option(OptionType.UNIQUE,"True")}),
        new PropertyEx("INBAND_USERNAME"),
        new PropertyEx("INBAND_PASSWORD", new Option[] { new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
        new PropertyEx("INBAND_SSH_PORT", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_WRITE") }),
        new PropertyEx ("INBAND_OS_TYPE"),
	};
	static{
		// Built once when the class loads. getPluginCapabilities hands out this same object, so
		// adding or removing a capability here changes what the host believes every node supports.
		capabilities = new NodeCapabilities();		
		capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
		capabilities.addCapability(NodeCapabilityType.THERMAL);
        capabilities.addCapability(NodeCapabilityType.OUTLET_THERMAL);
        capabilities.addCapability(NodeCapabilityType.AIRFLOW);
        capabilities.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
        capabilities.addCapability(NodeCapabilityType.POWER_ON);
        capabilities.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
        capabilities.addCapability(NodeCapabilityType.HARD_POWER_OFF);
        capabilities.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
        capabilities.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
	}
	
	/**
	 * Static accessor for the one shared instance created above.
	 */
	public static CalreVikMgmt getInstance(){
		return instance;
	}

	@Override
	public PropertyEx[] getPluginProperties() 
	{
		return properties;
	}

	@Override
	public NodeCapabilities getPluginCapabilities() 
	{
		return capabilities;
	}

	@Override
	public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException 
	{
		// A null property set yields null rather than an exception, so callers must check the
		// result.
		if(nodeProperties == null) return null;
		// Every call builds a new CalreVikImpl. Properties are set before the node is returned, so
		// callers never see an unconfigured node.
		NodeMgmt node = new CalreVikImpl();
		node .setNodeProperties(nodeProperties);
		return node ;
	}

	@Override
	public NodeMgmt getNodeMgmtInstance(Properties nodeProperties, ConcurrentMap<PluginContextKey, Object> context) throws PluginIllegalArgumentException, PluginInitializationException  
	{
		// The cast holds only while CalreVikImpl extends BasePlugin; otherwise this throws
		// ClassCastException. A null property set makes the cast pass with node null, and
		// setContext then throws NullPointerException.
		NodeMgmt node = getNodeMgmtInstance(nodeProperties);
		((BasePlugin)node ).setContext(context);
		return node ;
	}

	@Override
	public ServerMgmt getServerMgmtInstance(Properties serverProperties)throws PluginIllegalArgumentException, PluginInitializationException {
		// No server-level management is offered, so callers always receive null here.
		return null;
	}
}
