/*
 * Replaces the SSH library's session (ni.ssh2lib), on the MINA SSHD client. One worker thread:
 * each asyn call queues its work there and ends in listener.onResponse(text, ctx), with ctx.userObj
 * the object passed in and ctx.error the failure or null.
 */
package ni.ssh2lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

public class SSH2Impl {
	private SshClient client;
	private ClientSession session;
	private ChannelShell shell;
	private PipedOutputStream shellInput;
	private ByteArrayOutputStream shellOutput = new ByteArrayOutputStream();
	private int timeout = 30000;
	private boolean useOneShellChannel;
	private String prompt;
	private ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), runnable -> {
				Thread thread = new Thread(runnable, "ssh2");
				thread.setDaemon(true);
				return thread;
			});

	interface Work {
		String run() throws Exception;
	}

	SSH2Impl(SshClient client) {
		this.client = client;
		worker.allowCoreThreadTimeOut(true);
	}

	public void setTimeout(int millis) {
		timeout = millis;
	}

	public void setUseOneShellChannel(boolean useOneShellChannel) {
		this.useOneShellChannel = useOneShellChannel;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	private void queue(SSH2ResponseListener listener, Object userObj, Work work) {
		worker.execute(() -> {
			String response;
			try {
				response = work.run();
			} catch (Exception e) {
				listener.onResponse(null, new SSH2TransmitCtx(userObj, e));
				return;
			}
			listener.onResponse(response, new SSH2TransmitCtx(userObj, null));
		});
	}

	/**
	 * Logs in with the password; in shell mode opens the shell and answers the text before its
	 * first prompt.
	 */
	public void asynConnect(String address, int port, String user, String password, SSH2ResponseListener listener, Object userObj) {
		queue(listener, userObj, () -> {
			session = client.connect(user, address, port).verify(timeout).getSession();
			session.addPasswordIdentity(password);
			session.auth().verify(timeout);
			if (!useOneShellChannel) {
				return "";
			}
			shell = session.createShellChannel();
			shellInput = new PipedOutputStream();
			shell.setIn(new PipedInputStream(shellInput));
			shell.setOut(shellOutput);
			shell.setErr(shellOutput);
			shell.open().verify(timeout);
			return untilPrompt();
		});
	}

	private String untilPrompt() throws Exception {
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			synchronized (shellOutput) {
				String text = new String(shellOutput.toByteArray(), StandardCharsets.ISO_8859_1);
				int at = text.indexOf(prompt);
				if (at >= 0) {
					shellOutput.reset();
					shellOutput.write(text.substring(at + prompt.length()).getBytes(StandardCharsets.ISO_8859_1));
					return text.substring(0, at);
				}
			}
			if (shell.isClosed()) {
				throw new IOException("the shell closed before its prompt");
			}
			if (System.currentTimeMillis() > deadline) {
				throw new SocketTimeoutException("no prompt within " + timeout + " ms");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * In shell mode writes the command and answers the text before the next prompt, its echo
	 * included; else runs it on an exec channel and answers its output (a non-zero exit is an error).
	 */
	public void asynExec(String cmd, SSH2ResponseListener listener, Object userObj, int n) {
		queue(listener, userObj, () -> {
			if (shell != null) {
				shellInput.write((cmd + "\r").getBytes(StandardCharsets.ISO_8859_1));
				shellInput.flush();
				return untilPrompt();
			}
			if (session == null) {
				throw new IOException("not connected");
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ByteArrayOutputStream error = new ByteArrayOutputStream();
			ChannelExec exec = session.createExecChannel(cmd);
			try {
				exec.setOut(output);
				exec.setErr(error);
				exec.open().verify(timeout);
				exec.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeout);
				Integer status = exec.getExitStatus();
				if (status == null || status != 0) {
					throw new IOException("'" + cmd + "' exited with " + status + ": " + error.toString().trim());
				}
			} finally {
				exec.close(false);
			}
			return output.toString();
		});
	}

	public void asynDisconnect(SSH2ResponseListener listener, Object userObj) {
		queue(listener, userObj, () -> {
			if (shell != null) {
				shell.close(true);
				shell = null;
			}
			if (session != null) {
				session.close(true);
				session = null;
			}
			return "";
		});
	}
}
