/*
 * Phase values for system-info queries; declares only an IMM-version step.
 */
package calrevik;

enum GetNodeSysInfoBhPhase {
	GET_IMM_VERSION,
}
