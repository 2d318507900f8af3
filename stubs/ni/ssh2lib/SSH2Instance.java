/*
 * Replaces the SSH library's client holder (ni.ssh2lib). Its work is not written yet.
 */
package ni.ssh2lib;

public class SSH2Instance {
	public SSH2Impl createImplement() {
		return new SSH2Impl();
	}

	public void setInstance(SSH2Impl impl, boolean checkHostKey) {
	}
}
