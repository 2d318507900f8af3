/*
 * Connect steps IbmIMMConnectHandler uses to route each asynchronous callback.
 */
package calrevik;

enum ConnectPhase {
	IPMI_CONNECTED,
	TRY_IBM_CONNECT,
	IPMI_DISCONNECTED,
}
