/*
 * Replaces the SSH library's call context (ni.ssh2lib): the object the caller passed in, and the
 * failure of the call or null.
 */
package ni.ssh2lib;

public class SSH2TransmitCtx {
	public Object userObj;
	public Throwable error;

	public SSH2TransmitCtx(Object userObj, Throwable error) {
		this.userObj = userObj;
		this.error = error;
	}
}
