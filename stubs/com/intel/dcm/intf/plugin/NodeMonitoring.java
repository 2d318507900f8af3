/*
 * Replaces the management server's plug-in API: readings, sensors, health and sampling periods of a node.
 */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.List;

public interface NodeMonitoring {
	void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException;

	void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodeInstantaneousPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException;

	void removePowerSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException;

	void removeThermalSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException;

	void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException;

	void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException;

	void getStaticCUPSData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodeSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

	void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds);

	void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
