/*
 * Steps of an SSH exchange: connect, up to four commands, then disconnect.
 */
package calrevik;

enum SSHCommandPhase
{
	CONNECT,
	CMD_EXECUTE,
	CMD_EXECUTE_2,
	CMD_EXECUTE_3,
	CMD_EXECUTE4,
	DISCONNECT
}
