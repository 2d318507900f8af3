/*
 * Discovery steps IbmIMMGetNodeCapabilitiesHandler uses to route each asynchronous callback.
 */
package calrevik;

enum GetCapabilitiesPhase {
	GetIpmiCaps,
	GetPower,
	GetImmPowerCap,
	SetImmPowerMode,
	GetHealth,
}
