/*
 * Replaces the SSH library's client holder (ni.ssh2lib): one started MINA SSHD client, on which
 * every session it makes runs.
 */
package ni.ssh2lib;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;

public class SSH2Instance {
	private SshClient client = SshClient.setUpDefaultClient();

	public SSH2Instance() {
		client.start();
	}

	public SSH2Impl createImplement() {
		return new SSH2Impl(client);
	}

	/**
	 * With checkHostKey false, the client accepts any host key.
	 */
	public void setInstance(SSH2Impl impl, boolean checkHostKey) {
		if (!checkHostKey) {
			client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		}
	}
}
