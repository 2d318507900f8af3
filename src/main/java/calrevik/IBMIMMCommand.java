package calrevik;

/**
 * Support commands for NI SSH command executor
 */
enum IBMIMMCommand {
	/**
	 * Each value selects the command the SSH listener runs.
	 */
	GET_IMM_INFO, //get IMM version
	GET_SEL, //get IMM SEL
}
