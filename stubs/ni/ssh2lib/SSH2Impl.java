/*
 * Replaces the SSH library's session (ni.ssh2lib). Its work is not written yet: every call answers
 * PluginUnsupportedOperationException.
 */
package ni.ssh2lib;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

public class SSH2Impl {
	public void setTimeout(int millis) {
	}

	public void setUseOneShellChannel(boolean oneShell) {
	}

	public void setPrompt(String prompt) {
	}

	public void asynConnect(String address, int port, String user, String password, SSH2ResponseListener listener, Object userObj) {
		unsupported(listener, userObj);
	}

	public void asynExec(String cmd, SSH2ResponseListener listener, Object userObj, int n) {
		unsupported(listener, userObj);
	}

	public void asynDisconnect(SSH2ResponseListener listener, Object userObj) {
		unsupported(listener, userObj);
	}

	private void unsupported(SSH2ResponseListener listener, Object userObj) {
		listener.onResponse(null, new SSH2TransmitCtx(userObj, new PluginUnsupportedOperationException("SSH is not written yet")));
	}
}
