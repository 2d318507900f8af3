/*
 * Phase values naming five node system-info queries, from MAC address to product serial.
 */
package calrevik;

enum GetNodeSysInfoPhase {
	GET_MAC_ADDRESS,
	GET_DEVICE_MODEL,
	GET_SYSTEM_GUID,
	GET_USER_DEFINED_TAG,
	GET_PRODUCT_SERIAL,
}
