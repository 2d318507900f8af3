package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;

public class GenericSSHCommand {
	/**
	 * Shared by every command object; each constructor creates its own session from it.
	 */
	protected static SSH2Instance ssh2 = new SSH2Instance();
	protected SSH2Impl session;
	/**
	 * Seconds; asynConnect multiplies by 1000 before passing it to the session.
	 */
	protected int timeout = 50; //seconds
	protected String port = "22";
	protected String prompt = "system> ";

	public GenericSSHCommand() {
		session = ssh2.createImplement();
		// A failure here is swallowed, so the session is still used as created.
		try {
			ssh2.setInstance(session, false);
		} catch (Exception e) {}
	}

	public void setTimeout (int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout () {
		return this.timeout;
	}

	public String getPrompt() {
		return this.prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return this.port;
	}

	protected void setSessionTimeout(int timeout) {
		this.session.setTimeout(timeout);
	}

	protected synchronized void asynConnect(String address, int port, String user, String password, SSH2ResponseListener listener, NodeCommEventHandler context) throws IOException {
		// Example: the default 50 seconds becomes 50000 here.
		this.session.setTimeout(this.timeout * 1000);
		// One shell channel is kept so later commands reuse the logged-in prompt.
		this.session.setUseOneShellChannel(true);
		// A null prompt leaves the session's own prompt setting unchanged.
		if (this.prompt != null) {
			this.session.setPrompt(this.prompt);
		}
		this.session.asynConnect(address, port, user, password, listener, context);
	}

	protected synchronized void asynDisconnect(SSH2ResponseListener listener, NodeCommEventHandler context) throws Exception {
		session.asynDisconnect(listener, context);
	}

	protected synchronized void executeCommand(String cmd, SSH2ResponseListener listener, NodeCommEventHandler context) throws IOException {
		// The last argument is passed through unchanged as 1.
		session.asynExec(cmd, listener, context, 1);
	}

	/**
	 * Get IMM version over SSH
	 * @param address - remote IP address
	 * @param username - remote login username
	 * @param password - remote login password
	 * @param context - event handler
	 * @param node - node parameters
	 */
	public synchronized void getIMMSysInfo(String address, String username, String password, NodeCommEventHandler context, CalreVikImpl node) {
		// The listener drives connect, command and disconnect on its own thread after start.
		IbmIMMListener listener = new IbmIMMListener(address, username, password, IBMIMMCommand.GET_IMM_INFO, this, context, node);
		listener.start();
	}
	/**
	 * Get System IMM SEL over SSH
	 * @param address - remote IP address
	 * @param username - remote login username
	 * @param password - remote login password
	 * @param maxNumber - max number of SEL entries to return
	 * @param context - event handler
	 * @param node - node parameters
	 */
	public void getSELInText(String address, String username, String password, int maxNumber, NodeCommEventHandler context, CalreVikImpl node) {
		// maxNumber is handed to the listener, which limits the returned SEL entries.
		IbmIMMListener listener = new IbmIMMListener(address, username, password, IBMIMMCommand.GET_SEL, maxNumber, this, context, node);
		listener.start();
	}
}
