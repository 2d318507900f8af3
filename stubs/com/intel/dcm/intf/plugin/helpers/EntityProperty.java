/*
 * Replaces the management server's plug-in API: the keys of a node's properties.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
	BMC_ADDRESS,
	BMC_USER,
	BMC_PASSWORD,
	BMC_KEY,
	BMC_GUID,
	IPMI_CIPHER_SUITE,
	REQUESTED_TIMEOUT,
	ASSET_TAG,
	USER_DEFINED_TAG,
	FIRMWARE_VERSION,
	MGMT_CONSOLE_URL,
	MGMT_PROCESSOR_TYPE,
	MIN_POWER_DRAW,
	MAX_POWER_DRAW,
	INBAND_ADDRESS,
	INBAND_USERNAME,
	INBAND_PASSWORD,
	INBAND_OS_TYPE,
	INBAND_SSH_PORT,
}
