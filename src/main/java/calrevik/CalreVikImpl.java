/*
 * Implements a management plugin for a server's baseboard controller. The controller is reached
 * over IPMI through one shared AsyncIpmiInterface, and an optional in-band OS channel is reached
 * over SSH. setNodeProperties fills the connection fields and connect reads them, so properties
 * must be set before connecting. Each request takes one of four paths. It is forwarded to the
 * shared ipmi object, or started as a handler that receives this plugin, or forwarded to the
 * current in-band command object, or reported as unsupported through the NodeCommEventHandler
 * callback. The ipmi session, the command executor built on it, nodeCaps and inbandCommand are
 * shared across calls.
 */
package calrevik;

import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeDetect;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.OSMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;

import ni.immlib.ImmCommandExecutor;
import ni.inband.InbandCommand;
import ni.inband.InbandCommandInstance;
import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.AsyncIpmiInterfaceImpl;
import ni.ipmilib.BasePlugin;

/**
 * Request methods here return only after their validation is done; results reach the caller
 * through the handler object passed in, not through return values.
 */
public class CalreVikImpl extends BasePlugin implements
		NodeMgmt, NodeControl, NodeMonitoring, NodeDetect, OSMgmt {

	/**
	 * 623 is the standard RMCP port for IPMI over LAN. It is used both by the shared session in
	 * connect and by the separate instance nodeDetect creates.
	 */
	public static String RMCP_PORT = "623";

	/**
	 * These BMC settings are written only by setNodeProperties and read by connect, nodeDetect and
	 * getSELInText; they stay empty until properties arrive.
	 */
	protected String bmcAddress = "";
	protected String bmcUser = "";
	protected String bmcPassword = "";
	protected String bmcKey = "";
	protected String bmcMacAddress = "";
	/**
	 * connect accepts only "AUTO" or one of the suite numbers "0", "1", "2", "3", "17"; the
	 * initial empty value is rejected there, so connect needs setNodeProperties to have run first.
	 */
	protected String ipmiCipherSuite = "";
	/**
	 * Passed unchanged to setTimeout on the shared session and on the nodeDetect instance;
	 * setNodeProperties restores 3 when the key is absent.
	 */
	protected int timeout = 3;

	/**
	 * While false, connect initializes the shared ipmi session; once true, a reconnect skips init
	 * and only resets the authentication parameters.
	 */
	protected boolean connected = false;
	/**
	 * The same instance is handed to the capabilities handler and later read by the
	 * sampling-period queries, so it must not be replaced between those calls.
	 */
	NodeCapabilities nodeCaps = new NodeCapabilities();
	/**
	 * Every direct IPMI request in this class goes through this one instance.
	 */
	protected AsyncIpmiInterface ipmi = new AsyncIpmiInterfaceImpl();
	protected String immVersion = null;
	private String model = null;

	/**
	 * Null means no in-band channel; every in-band request then reports "no inband capability"
	 * through the callback.
	 */
	InbandCommand inbandCommand = null;

	/**
	 * connect builds an in-band channel only when address, user, password and OS type are all
	 * non-empty; the SSH port defaults to "22".
	 */
	protected String inbandAddress = "";
	protected String inbandUser = "";
	protected String inbandPassword = "";
	protected String inbandOsType = "";
	protected String inbandSshPort = "22";

	/**
	 * Built on the ipmi instance above at construction time, so assigning a new object to ipmi
	 * later would leave this executor on the old session.
	 */
	public ImmCommandExecutor immCommandExecutor = new ImmCommandExecutor(ipmi);
	/**
	 * While UNKNOWN, getSELInText reports the request as unsupported.
	 */
	protected ImmType immType = ImmType.UNKNOWN;
	
	public ImmType getType() {
        return immType;
    }
	
	public void setType(ImmType type) {
        immType = type;
    }

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Many unsupported requests share this rule: a null handler throws, and any other handler
	 * receives a null result plus a PluginUnsupportedOperationException.
	 */
	private void unSupportFunction(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException());
		}
	}

	/**
	 * The steps run in a fixed order: connector check, IPMI init, authentication, in-band reset,
	 * then the controller-side connect handler.
	 */
	public void connect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException, PluginInitializationException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException(
					"The NodeCommEventHandler is null");
		}

		// When the inherited ignoreConnector check returns true, the failure goes to the callback
		// as WRONG_PRECONFIG_CONNECTOR and no session or in-band work is attempted.
		if (ignoreConnector()) {
			nceh.handleEvent(
					false,
					new PluginOperationFailedException(
							"The device [" + getModelfromContext() + "] can't be managed with this connector!",
							PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR));
			return ;
		}

		// Initialization failures are rethrown unchanged, so the caller sees them synchronously
		// instead of through the callback.
		if (!isConnected()) {
			try {
				ipmi.init(bmcAddress, RMCP_PORT);
				ipmi.setTimeout(timeout);
			} catch (PluginInitializationException e) {
				throw e;
			}
		}

		try
		{
			// Default authentication is set first, then adjusted by cipher choice. Matching is
			// case-insensitive, so "auto" also passes. For example, "17" is parsed to 17 and
			// passed to the overload that takes a suite number. Any other value throws before any
			// in-band or handler work starts.
			ipmi.setAuthenticationParams(bmcAddress, bmcUser, bmcPassword,
					bmcKey, true);

			if (ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
				ipmi.setAuthenticationParams(bmcAddress, bmcUser, bmcPassword,
						bmcKey, true);
			} else if (ipmiCipherSuite.equalsIgnoreCase("0")
					|| ipmiCipherSuite.equalsIgnoreCase("1")
					|| ipmiCipherSuite.equalsIgnoreCase("2")
					|| ipmiCipherSuite.equalsIgnoreCase("3")
					|| ipmiCipherSuite.equalsIgnoreCase("17")) {
				ipmi.setAuthenticationParams(bmcAddress, bmcUser, bmcPassword,
						bmcKey, Integer.parseInt(ipmiCipherSuite), true);
			} else {
				throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :"+ipmiCipherSuite);

			}
		}
		catch(PluginIllegalArgumentException e)
		{
			throw e;
		}
		

		// The previous in-band instance is disconnected before its reference is overwritten or
		// cleared below.
		if (inbandCommand != null) {
			inbandCommand.disconnect(nceh, false);
		}

		if (inbandAddress.length() > 0 && inbandUser.length() > 0
				&& inbandPassword.length() > 0 && inbandOsType.length() > 0) {
			// The text is compared case-insensitively with each enum's value(); text matching none
			// of them stays UNKNOW and is still passed to createInstance.
			InbandOSType osType = InbandOSType.UNKNOW;
			if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())) {
				osType = InbandOSType.WINDOWS;
			} else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX
					.value())) {
				osType = InbandOSType.LINUX;
			} else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) {
				osType = InbandOSType.XEN;
			} else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) {
				osType = InbandOSType.ESX;
			}

			// A new in-band instance is created on every connect; any earlier instance was
			// disconnected above.
			inbandCommand = InbandCommandInstance.createInstance(osType,
					inbandAddress, inbandUser, inbandPassword);
			// The configured port is applied before connect is called on the new instance.
			inbandCommand.setPort(inbandSshPort);
			inbandCommand.connect(nceh, false);

		} else {
			// Incomplete in-band settings drop the channel, so later in-band requests fail through
			// the callback.
			inbandCommand = null;
		}

		// The controller-side connect is delegated to a handler given the callback, this plugin
		// and the shared executor.
		IbmIMMConnectHandler connectHandler = new IbmIMMConnectHandler(nceh,
				this, immCommandExecutor);
		connectHandler.start();
	}

	/**
	 * The in-band side is closed before the controller-side disconnect handler starts; the
	 * connected flag is not changed here.
	 */
	public void disconnect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}

		if (inbandCommand != null) {
			inbandCommand.disconnect(nceh, false);
		}
		IbmIMMDisconnectHandler disconnectHandler = new IbmIMMDisconnectHandler(
				nceh, this);
		disconnectHandler.start();
	}

	/**
	 * The system-info request is split in two; this half and the bottom half below each start
	 * their own handler.
	 */
	@Override
	public void getNodeSysInfo(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		IbmIMMGetNodeSysInfoHandler getNodeSysInfoHandler = new IbmIMMGetNodeSysInfoHandler(
				nceh, this);
		getNodeSysInfoHandler.start();
	}

	@Override
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		IbmIMMGetNodeSysInfoBhHandler getNodeSysInfoBhHandler = new IbmIMMGetNodeSysInfoBhHandler(
				nceh, this);
		getNodeSysInfoBhHandler.start();
	}

	/**
	 * The event-destination, test-event and event-registration requests below all go straight to
	 * unSupportFunction.
	 */
	@Override
	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
			InetAddress address) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void sendTestPlatformEvent(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void registerOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void deregisterOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeSelState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerOnOffState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}
		// The power on/off state is read as the MONITORING_SYSTEM_ON_STATUS measurement on the
		// shared session.
		ipmi.getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS,
				nceh);
	}

	@Override
	public void setNodePowerOnOffState(NodeCommEventHandler nceh,
			SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}

		// systemStatus is passed on as given; only the handler is checked here.
		ipmi.setNodePowerOnOffStatus(systemStatus, isGraceful, nceh);
	}

	@Override
	public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		return null;
	}

	@Override
	public byte[] getNodeSNMPEngineID() {
		return null;
	}

	// Returns true when any connection setting changed.
	@Override
	public boolean setNodeProperties(Properties nodeProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		// A null or empty property set leaves every field as is. A non-empty set that lacks a key
		// resets the matching field to its default instead.
		if (nodeProperties == null || nodeProperties.size() == 0) {
			return false;
		}
		String newBmcAddress;
		String newBmcUser;
		String newBmcPassword;
		String newBmcKey;
		String newIpmiCipherSuite;
		int newTimeout;
		boolean ret = false;

		// A present key with a different non-null value replaces the field and flags a change. For
		// example, bmcUser "u1" with BMC_USER "u2" becomes "u2" and ret is true, while "u1" again
		// leaves ret as it was.
		if (nodeProperties.containsKey(EntityProperty.BMC_ADDRESS.toString())) {
			newBmcAddress = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS
					.toString());
			if (newBmcAddress != null && !newBmcAddress.equals(bmcAddress)) {
				bmcAddress = newBmcAddress;
				ret = true;
			}
		} else {
			bmcAddress = "";
		}

		if (nodeProperties.containsKey(EntityProperty.BMC_USER.toString())) {
			newBmcUser = nodeProperties.getProperty(EntityProperty.BMC_USER
					.toString());
			if (newBmcUser != null && !newBmcUser.equals(bmcUser)) {
				bmcUser = newBmcUser;
				ret = true;
			}
		}else{
			bmcUser = "";
		}

		if (nodeProperties.containsKey(EntityProperty.BMC_PASSWORD.toString())) {
			newBmcPassword = nodeProperties
					.getProperty(EntityProperty.BMC_PASSWORD.toString());
			if (newBmcPassword != null && !newBmcPassword.equals(bmcPassword)) {
				bmcPassword = newBmcPassword;
				ret = true;
			}
		} else {
			bmcPassword = "";
		}

		if (nodeProperties.containsKey(EntityProperty.BMC_KEY.toString())) {
			newBmcKey = nodeProperties.getProperty(EntityProperty.BMC_KEY
					.toString());
			if (newBmcKey != null && !newBmcKey.equals(bmcKey)) {
				bmcKey = newBmcKey;
				ret = true;
			}
		} else {
			bmcKey = "";
		}

		if (nodeProperties.containsKey(EntityProperty.IPMI_CIPHER_SUITE
				.toString())) {
			newIpmiCipherSuite = nodeProperties
					.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString());
			if (newIpmiCipherSuite != null
					&& !newIpmiCipherSuite.equals(ipmiCipherSuite)) {
				ipmiCipherSuite = newIpmiCipherSuite;
				ret = true;
			}
		} else {
			// An absent cipher-suite key falls back to "AUTO", a value connect accepts.
			ipmiCipherSuite = "AUTO";
		}

		if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT
				.toString())) {
			// A non-numeric timeout throws NumberFormatException out of this method, after the BMC
			// fields above have already been updated.
			newTimeout = Integer.parseInt(nodeProperties
					.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
			if (newTimeout != timeout) {
				timeout = newTimeout;
				ret = true;
			}
		} else {
			timeout = 3;
		}

		// In-band fields are looked up with getProperty. Clearing a previously non-empty value
		// counts as a change, so a removed in-band setting also returns true.
		String strAddress = nodeProperties
				.getProperty(EntityProperty.INBAND_ADDRESS.toString());
		if (strAddress != null) {
			if (!strAddress.equals(inbandAddress))
			{
				inbandAddress = strAddress;
				ret = true;
			}
		}else if (inbandAddress.length() > 0){
			inbandAddress = "";
			ret = true;
		}

		String strName = nodeProperties
				.getProperty(EntityProperty.INBAND_USERNAME.toString());
		if (strName != null) {
			if (!strName.equals(inbandUser))	{
				inbandUser = strName;
				ret = true;
			}
		}else if (inbandUser.length() > 0){
			inbandUser = "";
			ret = true;
		}

		String strPassword = nodeProperties
				.getProperty(EntityProperty.INBAND_PASSWORD.toString());
		if ( strPassword != null) {
			if (!strPassword.equals(inbandPassword))	{
				inbandPassword = strPassword;
				ret = true;
			}
		}else if (inbandPassword.length() > 0){
			inbandPassword = "";
			ret = true;
		}

		String strOSType = nodeProperties
				.getProperty(EntityProperty.INBAND_OS_TYPE.toString());
		if ( strOSType != null) {
			// The OS type is compared case-insensitively, so switching "linux" to "LINUX" is not a
			// change and keeps the old spelling.
			if(!strOSType.equalsIgnoreCase(inbandOsType)){
				inbandOsType = strOSType;
				ret = true;
			}
		}else if (inbandOsType.length() > 0){
			inbandOsType = "";
			ret = true;
		}

		String strSshPort = nodeProperties
							.getProperty(EntityProperty.INBAND_SSH_PORT.toString());
		if ( strSshPort != null) {
			if (!strSshPort.equalsIgnoreCase(inbandSshPort)){
				inbandSshPort = strSshPort;
				ret = true;
			}
		}else if (!inbandSshPort.equalsIgnoreCase("22")){
			inbandSshPort = "22";
			ret = true;
		}
		return ret;
	}

	/**
	 * The handler receives the shared nodeCaps instance, the same one the sampling-period queries
	 * read afterwards.
	 */
	@Override
	public void getNodeCapabilities(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}

		IbmIMMGetNodeCapabilitiesHandler getCapabilitiesHandler = new IbmIMMGetNodeCapabilitiesHandler(
				nceh, this, nodeCaps);
		getCapabilitiesHandler.start();

	}

	@Override
	public void recycleNodeEventResource(NodeCommEventHandler nceh,
			String pefResource) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void verifyEventRoute(NodeCommEventHandler nceh,
			InetAddress localAddress) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}
		ipmi.getMeasurement(NodeCapabilityType.THERMAL, nceh);
	}

	@Override
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}
		ipmi.getMeasurement(NodeCapabilityType.INSTANT_POWER, nceh);
	}

	@Override
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		// The answer depends on what nodeCaps holds at call time. With INSTANT_POWER set, one
		// range from 1 to 3600 is reported; without it, a failure is reported.
		if (nodeCaps != null
				&& nodeCaps
						.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER)) {
			SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
			samplingPeriods[0] = new SamplingPeriod();
			samplingPeriods[0].minVal = 1;
			samplingPeriods[0].maxVal = 3600;
			nceh.handleEvent(samplingPeriods, null);
		} else {
			nceh.handleEvent(null,
					new PluginOperationFailedException(
							"This platform has no power monitoring capability"));
		}
	}

	@Override
	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {

		if (nodeCaps != null
				&& nodeCaps.isCapabilitySupported(NodeCapabilityType.THERMAL)) {
			// With the thermal capability, success is signalled with a null result and a null
			// error, meaning no period list.
			nceh.handleEvent(null, null);
		} else {
			nceh.handleEvent(null,
					new PluginOperationFailedException(
							"This platform has no thermal monitoring capability"));
		}
	}

	/**
	 * The set and remove sampling-period calls only acknowledge with (null, null); nothing is
	 * stored or sent to the controller.
	 */
	@Override
	public void setPowerSamplingPeriod(NodeCommEventHandler nceh,
			int samplingPeriod) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}

		nceh.handleEvent(null, null);
	}

	@Override
	public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		nceh.handleEvent(null, null);
	}

	@Override
	public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
			int samplingPeriod) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException(
					"The NodeCommEventHandler is null");
		}

		nceh.handleEvent(null, null);
	}

	@Override
	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		nceh.handleEvent(null, null);
	}

	@Override
	public void getNodePowerMeasurementInCorrectionTime(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
			ControlPolicy cp) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// The policy object is passed unchanged to the handler that applies it.
		ImmSetNodePowerControlHandler setPowerCapHandler = new ImmSetNodePowerControlHandler(
				nceh, this, cp);
		setPowerCapHandler.start();
	}

	@Override
	public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// Removal uses its own handler and needs no policy argument.
		ImmRemoveNodePowerControlHandler removePowerCapHandler = new ImmRemoveNodePowerControlHandler(
				nceh, this);
		removePowerCapHandler.start();
	}

	@Override
	public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);

	}

	@Override
	public void getNodePowerDrawRange(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		// domainId is not passed on, so every domain is served by the same cap-range handler.
		ImmGetPowerCapRangeHandler getPowerCapRangeHandler = new ImmGetPowerCapRangeHandler(
				nceh, this);
		getPowerCapRangeHandler.start();
	}

	@Override
	public void setNodePowerDrawRange(NodeCommEventHandler nceh,
			PowerDrawRange pdr) throws PluginIllegalArgumentException {
		// Both the handler and the range must be non-null; the range is then acknowledged without
		// being applied.
		if (nceh == null || pdr == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		nceh.handleEvent(null, null);
	}

	@Override
	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		// The Ex variants map only ENTIRE_PLATFORM onto the plain methods; every other domain goes
		// to unSupportFunction.
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			getNodePowerMeasurement(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		// INBAND and ENTIRE_PLATFORM both get the fixed 1 to 3600 range here without consulting
		// nodeCaps, unlike the plain variant.
		if (domainId == StatisticsDomainId.INBAND
				|| domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
			samplingPeriods[0] = new SamplingPeriod();
			samplingPeriods[0].minVal = 1;
			samplingPeriods[0].maxVal = 3600;
			nceh.handleEvent(samplingPeriods, null);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
			int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.INBAND
				|| domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			// Accepting the period means answering true; the value itself is not used.
			nceh.handleEvent(true, null);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			ControlPolicy cp, StatisticsDomainId domainId)
					throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			setNodePowerControlPolicy(nceh, cp);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			removeNodePowerControlPolicy(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void getStaticCUPSData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException(
					"The NodeCommEventHandler is null");
		}
		// Outlet thermal, airflow, sensor, temperature-health and fan-failure requests each start
		// a dedicated handler that receives the callback and this plugin.
		IbmIMMGetNodeOutletThermalMeasurementHandler ibmIMMGetNodeOutletThermalMeasurementHandler = new IbmIMMGetNodeOutletThermalMeasurementHandler(
				nceh, this);
		ibmIMMGetNodeOutletThermalMeasurementHandler.start();
	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException(
					"The NodeCommEventHandler is null");
		}
		IbmIMMGetAirflowMeasurementHandler ibmIMMGetAirflowMeasurementHandler = new IbmIMMGetAirflowMeasurementHandler(
				nceh, this);
		ibmIMMGetAirflowMeasurementHandler.start();
	}

	@Override
	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void setLoadfactors(NodeCommEventHandler nceh,
			Loadfactors loadfactors) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void nodeDetect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException(
					"The NodeCommEventHandler is null");
		}

		// Detection uses a separate IPMI instance, so the shared session and the connected flag
		// are left untouched.
		AsyncIpmiInterface ipmiInstance = new AsyncIpmiInterfaceImpl();
		InetAddress ipAddress;

		try {
			// Any resolution or init failure, such as an unknown host, is wrapped into
			// PluginIllegalArgumentException with the cause's text.
			ipAddress = InetAddress.getByName(bmcAddress);
			ipmiInstance.init(bmcAddress, RMCP_PORT);
			ipmiInstance.setTimeout(timeout);

		} catch (Exception e) {
			throw new PluginIllegalArgumentException(
					"Fail to initialize ipAddress: " + e.toString());
		}
		// The reachability result goes to the callback from this temporary instance.
		ipmiInstance.testIpmiPingReachable(ipAddress, nceh);
	}

	@Override
	public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		IbmIMMGetNodeSensorMeasurementHandler ibmIMMGetNodeSensorMeasurementHandler = new IbmIMMGetNodeSensorMeasurementHandler(
				nceh, this);
		ibmIMMGetNodeSensorMeasurementHandler.start();
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	@Override
	public void getEstimationData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		// The estimation, utilization, disk-IO, performance and SMART requests need an in-band
		// channel created by a connect that had complete in-band settings.
		if (inbandCommand != null) {
			inbandCommand.getEstimationData(nceh);
		} else {
			nceh.handleEvent(
					null,
					new PluginOperationFailedException(
							"This platform has no inband capability"));
		}
	}

	@Override
	public void getUtilizationData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		if (inbandCommand != null) {
			inbandCommand.getUtilizationData(nceh);
		} else {
			nceh.handleEvent(
					null,
					new PluginOperationFailedException(
							"This platform has no inband capability"));
		}
	}

	@Override
	public void getDiskIOData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		if (inbandCommand != null) {
			inbandCommand.getDiskIOData(nceh);
		} else {
			nceh.handleEvent(
					null,
					new PluginOperationFailedException(
							"This platform has no inband capability"));
		}
	}
	
	@Override
	public void getPerformanceData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		if (inbandCommand != null) {
			inbandCommand.getPerformanceData(nceh);
		} else {
			nceh.handleEvent(
					null,
					new PluginOperationFailedException(
							"This platform has no inband capability"));
		}
	}

	@Override
	public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void executeNodePowerControl(NodeCommEventHandler nceh, PowerControlOption powerControlOption) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("The NodeCommEventHandler is null");
		}
		// The power-control option is passed unchanged to the shared session.
		ipmi.executeNodePowerControl(powerControlOption, nceh);
	}
	
	
	/**
	 * This public method is not marked as an override; it reads the sensor data records through
	 * the shared session.
	 */
	public void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}	
		ipmi.getSDRData(nceh);

	}
	
	@Override
	public void getSELInText(NodeCommEventHandler nceh, int maxNumber)
			throws PluginIllegalArgumentException,
			PluginOperationFailedException {
		// The type check runs before the handler check. With a known type, maxNumber 0 answers
		// (null, null) without opening any SSH connection.
		if(immType == ImmType.UNKNOWN){
			unSupportFunction(nceh);
			return;
		}

		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		if(maxNumber == 0){
			nceh.handleEvent(null,null);
			return;
		}
		// The event log text is fetched with an SSH command to the BMC address, using the BMC
		// credentials and passing this plugin along.
		GenericSSHCommand immSSHCommand = new GenericSSHCommand();
		immSSHCommand.getSELInText(bmcAddress, bmcUser, bmcPassword, maxNumber, nceh, this);
	}
	
	@Override
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        IbmIMMGetNodeTempHealthSensorMeasurementHandler ibmIMMGetNodeTempHealthSensorMeasurementHandler =
        new IbmIMMGetNodeTempHealthSensorMeasurementHandler(nceh, this);
        ibmIMMGetNodeTempHealthSensorMeasurementHandler.start();
	}
	
	@Override
    public void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        IbmIMMGetFanFailureMeasurementHandler ibmIMMGetFanFailureMeasurementHandler =
        new IbmIMMGetFanFailureMeasurementHandler(nceh,this);
        ibmIMMGetFanFailureMeasurementHandler.start();
    }
	
	@Override 
	public void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds){
		// Thresholds are handed to the shared session directly; no callback is involved.
		ipmi.setSensorsThreshold(sensorThresholds);
	}
	
	@Override
	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		// Health data uses a handler that shares the same command executor as connect.
		new IbmIMMGetHealthDataHandler(nceh,this, immCommandExecutor).start();
	}
	
	@Override
	public void getSmartData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		if (inbandCommand != null) {
			inbandCommand.getSmartData(nceh);
		} else {
			nceh.handleEvent(
					null,
					new PluginOperationFailedException(
							"This platform has no inband capability"));
		}
	}

}
