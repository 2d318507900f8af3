/*
 * Replaces the SSH library's listener (ni.ssh2lib): receives the outcome of each asynchronous call.
 */
package ni.ssh2lib;

public interface SSH2ResponseListener {
	void onResponse(String response, SSH2TransmitCtx ctx);
}
