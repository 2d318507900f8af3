/*
 * Stand-in for a managed node, a server whose BMC is an IMM, read from imm.properties: the BMC's
 * IPMI over LAN on bmc.address:623/udp (v1.5 straight-password sessions; a wrong password is not
 * answered, as on a BMC). It keeps the power state and the power cap, and caps the power reading
 * while capping is on. The IMM's command line over SSH on bmc.address:22, with the BMC's user and
 * password: prompt "system> ", and vpd imm, sslcfg, ports and readlog -a, in CRLF lines. The node's
 * operating system over SSH on bmc.address:os.port, with os.user and os.password: each command runs
 * with /bin/sh -c on this machine, stubs/standin/bin first on PATH.
 *
 * java standin.ImmNode [imm.properties]
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class ImmNode {
	private static final String KINDS = "inlet temperature power airflow fan processor memory psu";
	/** Per kind, in the order of KINDS: sensor type, entity, unit, M (the reading's multiplier). */
	private static final int[][] KIND_CODES = { { 0x01, 0x37, 1, 1 }, { 0x01, 0x07, 1, 1 }, { 0x0B, 0x15, 6, 2 },
			{ 0x0B, 0x07, 17, 1 }, { 0x04, 0x1D, 18, 100 }, { 0x07, 0x03, 0, 1 }, { 0x0C, 0x20, 0, 1 }, { 0x08, 0x0A, 0, 1 } };

	private Properties config;
	private DatagramSocket ipmi;
	private SshServer commandLine;
	private SshServer operatingSystem;
	private Random random = new Random();
	private List<String[]> sensors = new ArrayList<String[]>();
	private Map<Integer, byte[]> challenges = new HashMap<Integer, byte[]>();
	private Set<Integer> sessions = new HashSet<Integer>();
	private boolean powerOn;
	private boolean capping;
	private int powerCap;
	private byte[] fruData;

	public ImmNode(Properties config) {
		this.config = config;
		powerOn = config.getProperty("power", "on").equals("on");
		powerCap = integer("powercap.max");
		fruData = fru();
		for (int i = 1; config.getProperty("sensor." + i) != null; i++) {
			sensors.add((config.getProperty("sensor." + i) + ",,,").split(",", -1));
		}
	}

	public static void main(String[] args) throws IOException {
		Properties config = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/standin/imm.properties");
		try {
			config.load(in);
		} finally {
			in.close();
		}
		new ImmNode(config).start();
		System.out.println("node stand-in at " + config.getProperty("bmc.address") + ": IPMI on 623/udp, IMM command line"
				+ " on 22, operating system on " + config.getProperty("os.port"));
	}

	public void start() throws IOException {
		ipmi = new DatagramSocket(new InetSocketAddress(config.getProperty("bmc.address"), 623));
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[512];
			while (!ipmi.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					ipmi.receive(packet);
					byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()));
					if (reply != null) {
						ipmi.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} catch (Exception e) {
					if (!ipmi.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		}, "ipmi-bmc");
		thread.start();
		commandLine = ssh(22, "bmc.user", "bmc.password");
		commandLine.setShellFactory(channel -> new Console(null));
		commandLine.start();
		operatingSystem = ssh(integer("os.port"), "os.user", "os.password");
		operatingSystem.setCommandFactory((channel, command) -> new Console(command));
		operatingSystem.start();
	}

	private SshServer ssh(int port, String user, String password) {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost(config.getProperty("bmc.address"));
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((name, secret, session) -> name.equals(config.getProperty(user))
				&& secret.equals(config.getProperty(password)));
		return server;
	}

	public void stop() throws IOException {
		ipmi.close();
		commandLine.stop(true);
		operatingSystem.stop(true);
	}

	/**
	 * One SSH channel: the IMM's command line when command is null, else that command run by the
	 * operating system.
	 */
	private class Console implements Command {
		private String command;
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;

		Console(String command) {
			this.command = command;
		}

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void start(ChannelSession channel, Environment env) {
			new Thread(() -> {
				int status = 0;
				try {
					status = command == null ? commandLine() : run();
				} catch (Exception e) {
					status = 1;
				}
				exit.onExit(status);
			}, "console").start();
		}

		public void destroy(ChannelSession channel) {
		}

		private int run() throws Exception {
			ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true);
			builder.environment().put("PATH", new File("stubs/standin/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
			Process process = builder.start();
			byte[] buffer = new byte[4096];
			for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return process.waitFor();
		}

		private int commandLine() throws IOException {
			StringBuilder line = new StringBuilder();
			write("system> ");
			for (int c; (c = in.read()) >= 0;) {
				if (c != '\r' && c != '\n') {
					line.append((char) c);
				} else if (line.length() > 0) {
					String cmd = line.toString().trim();
					line.setLength(0);
					if (cmd.equals("exit")) {
						break;
					}
					write(cmd + "\r\n" + answer(cmd) + "system> ");
				}
			}
			return 0;
		}

		private void write(String text) throws IOException {
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		private String answer(String cmd) {
			StringBuilder text = new StringBuilder();
			if (cmd.equals("vpd imm")) {
				text.append("Type      Version   ReleaseDate\r\n").append(config.getProperty("imm.type"))
						.append("      ").append(config.getProperty("firmware")).append("      2026/01/15\r\n");
			} else if (cmd.equals("sslcfg")) {
				text.append("-server ").append(config.getProperty("https").equals("on") ? "enabled" : "disabled")
						.append("\r\n-client disabled\r\n");
			} else if (cmd.equals("ports")) {
				text.append("-httpp ").append(config.getProperty("http.port")).append("\r\n-httpsp ")
						.append(config.getProperty("https.port")).append("\r\n-sshp 22\r\n");
			} else if (cmd.equals("readlog -a")) {
				text.append("Index,Severity,Source,Type,Date/Time,Event ID,Sensor,Description\r\n");
				for (int i = 1; config.getProperty("sel." + i) != null; i++) {
					text.append(config.getProperty("sel." + i)).append("\r\n");
				}
			} else {
				text.append("Command not recognized: ").append(cmd).append("\r\n");
			}
			return text.toString();
		}
	}

	private int integer(String key) {
		return Integer.parseInt(config.getProperty(key, "0"));
	}

	/**
	 * The answer to one RMCP packet, or null for none.
	 */
	private synchronized byte[] answer(byte[] packet) {
		if (packet.length >= 12 && packet[3] == 0x06 && packet[8] == (byte) 0x80) {
			byte[] pong = new byte[28];
			System.arraycopy(packet, 0, pong, 0, 8);
			pong[8] = 0x40;
			pong[9] = packet[9];
			pong[11] = 16;
			pong[14] = 0x11;
			pong[15] = (byte) 0xBE;
			pong[20] = (byte) 0x81;
			return pong;
		}
		if (packet.length < 21 || packet[3] != 0x07) {
			return null;
		}
		ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
		int authType = packet[4];
		int sessionId = in.getInt(9);
		int start = 14 + (authType != 0 ? 16 : 0);
		if (packet.length < start + 7) {
			return null;
		}
		int netFn = (packet[start + 1] & 0xFF) >> 2;
		int cmd = packet[start + 5] & 0xFF;
		byte[] data = Arrays.copyOfRange(packet, start + 6, start + (packet[start - 1] & 0xFF) - 1);
		byte[] password = Arrays.copyOf(config.getProperty("bmc.password").getBytes(StandardCharsets.ISO_8859_1), 16);
		ByteBuffer out = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
		if (sessionId == 0) {
			if (netFn != 0x06 || cmd != 0x39) {
				return null;
			}
			String user = new String(data, 1, 16, StandardCharsets.ISO_8859_1).replace("\0", "");
			if (!user.equals(config.getProperty("bmc.user"))) {
				out.put((byte) 0x81);
			} else {
				byte[] challenge = new byte[16];
				random.nextBytes(challenge);
				int temporary = random.nextInt(0x7FFFFFFF) + 1;
				challenges.put(temporary, challenge);
				out.put((byte) 0).putInt(temporary).put(challenge);
			}
		} else {
			// The session sequence number in bytes 5 to 8 is never read, so repeated or
			// out-of-order requests are answered. A BMC under IPMI v1.5 accepts inbound sequence
			// numbers only within a window after the last one it saw.
			if (authType != 4 || !Arrays.equals(password, Arrays.copyOfRange(packet, 13, 29))) {
				return null;
			}
			if (netFn == 0x06 && cmd == 0x3A) {
				byte[] challenge = challenges.remove(sessionId);
				if (challenge == null || !Arrays.equals(challenge, Arrays.copyOfRange(data, 2, 18))) {
					return null;
				}
				int session = random.nextInt(0x7FFFFFFF) + 1;
				sessions.add(session);
				out.put((byte) 0).put((byte) 4).putInt(session).putInt(1).put((byte) 4);
			} else if (!sessions.contains(sessionId)) {
				return null;
			} else {
				command(netFn, cmd, data, sessionId, out);
			}
		}
		ByteBuffer reply = ByteBuffer.allocate(start + 7 + out.position()).order(ByteOrder.LITTLE_ENDIAN);
		// The reply copies the request's session header, its sequence number included. A BMC under
		// IPMI v1.5 instead counts its own outbound sequence, starting from the initial value it
		// gave in Activate Session (1 here).
		reply.put(packet, 0, start - 1).put((byte) (7 + out.position()));
		reply.put((byte) 0x81).put((byte) ((netFn + 1) << 2)).put(checksum(reply.array(), start, 2));
		reply.put((byte) 0x20).put(packet[start + 4]).put((byte) cmd).put(out.array(), 0, out.position());
		reply.put(checksum(reply.array(), start + 3, 3 + out.position()));
		return reply.array();
	}

	private static byte checksum(byte[] data, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += data[i];
		}
		return (byte) -sum;
	}

	/**
	 * Answers one command of an open session into out: the completion code, then the data.
	 */
	private void command(int netFn, int cmd, byte[] data, int sessionId, ByteBuffer out) {
		int code = netFn << 8 | cmd;
		String immType = config.getProperty("imm.type", "IMM2");
		if (netFn == 0x3A && immType.equals("none")) {
			out.put((byte) 0xC1);
			return;
		}
		out.put((byte) 0);
		switch (code) {
		case 0x0601:
			String[] firmware = config.getProperty("firmware").split("\\.");
			int manufacturer = integer("manufacturer.id");
			out.put((byte) 0x20).put((byte) 0x01).put((byte) Integer.parseInt(firmware[0]));
			out.put((byte) Integer.parseInt(firmware[1], 16)).put((byte) 0x51).put((byte) 0xBF);
			out.put((byte) manufacturer).put((byte) (manufacturer >> 8)).put((byte) (manufacturer >> 16));
			out.putShort((short) integer("product.id"));
			break;
		case 0x0637:
			out.put(hex(config.getProperty("guid")));
			break;
		case 0x063C:
			// The four-byte session ID in the request data is ignored, so Close Session always
			// ends the caller's own session. IPMI closes the session that the data names.
			sessions.remove(sessionId);
			break;
		case 0x0C02:
			out.put((byte) 0x11).put(hex(config.getProperty("mac")));
			break;
		case 0x0A10:
			out.putShort((short) fruData.length).put((byte) 0);
			break;
		case 0x0A11:
			int offset = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
			int count = Math.max(0, Math.min(data[3] & 0xFF, fruData.length - offset));
			// The FRU device ID in data[0] is not checked, so every ID reads FRU 0. A BMC answers
			// only for FRU devices it has, and gives an error completion code for others.
			out.put((byte) count).put(fruData, offset, count);
			break;
		case 0x0A23:
			int id = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
			if (id >= sensors.size()) {
				out.put(0, (byte) 0xCB);
				break;
			}
			byte[] record = record(id);
			out.putShort((short) (id + 1 < sensors.size() ? id + 1 : 0xFFFF));
			// The reservation ID in data[0] and data[1] is ignored, and Reserve SDR Repository
			// falls to the default 0xC1. A BMC checks the reservation on partial reads and rejects
			// one that is no longer valid.
			out.put(record, data[4], Math.min(data[5] & 0xFF, record.length - data[4]));
			break;
		case 0x042D:
			if ((data[0] & 0xFF) >= sensors.size()) {
				out.put(0, (byte) 0xCB);
				break;
			}
			String[] sensor = sensors.get(data[0] & 0xFF);
			int[] kind = kind(sensor);
			double value = Double.parseDouble(sensor[2]);
			if (kind[2] == 6 && capping) {
				value = Math.min(value, powerCap);
			}
			out.put(kind[2] != 0 ? raw(value, kind) : 0).put((byte) 0xC0);
			if (kind[2] == 0) {
				out.putShort((short) value);
			}
			break;
		case 0x0001:
			out.put((byte) (powerOn ? 0x01 : 0x00)).put((byte) 0).put((byte) 0);
			break;
		case 0x0002:
			// Only values 1, 2 and 3 leave the power on, and the state changes at once. Any other
			// value turns it off, 4 (pulse diagnostic interrupt) included. In IPMI, 4 does not
			// change the power state, and a power cycle or hard reset takes time to finish.
			powerOn = (data[0] & 0x0F) == 0x01 || (data[0] & 0x0F) == 0x02 || (data[0] & 0x0F) == 0x03;
			break;
		case 0x3A01:
			out.put(immType.equals("IMM") ? new byte[] { (byte) 0x80, 0, 0 } : new byte[] { 0, 1, 0 });
			break;
		case 0x3A02:
			out.put((byte) 0).put((byte) integer("system.health"));
			break;
		case 0x3A03:
			out.put(new byte[] { 0, 0, 0, 0x02 });
			break;
		case 0x3A04:
			break;
		case 0x3A05:
			String limit = data[0] == 0 ? "powercap.max" : data[0] == 1 ? "powercap.softmin" : "powercap.min";
			if ("none".equals(config.getProperty(limit))) {
				out.put(0, (byte) 0xC1);
				break;
			}
			int tenths = 10 * integer(limit);
			out.put(new byte[] { 0, 0, 0 }).put((byte) (tenths >> 8)).put((byte) tenths);
			break;
		case 0x3A06:
			int cap = ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) / 10;
			if (cap < integer("powercap.min") || cap > integer("powercap.max")) {
				out.put(0, (byte) 0xC9);
				break;
			}
			powerCap = cap;
			out.put(new byte[] { 0, 0, 0 });
			break;
		case 0x3A07:
			capping = data[0] == 1;
			out.put(new byte[] { 0, 0, 0 });
			break;
		default:
			out.put(0, (byte) 0xC1);
		}
	}

	private static int[] kind(String[] sensor) {
		return KIND_CODES[Arrays.asList(KINDS.split(" ")).indexOf(sensor[1])];
	}

	private static byte raw(double value, int[] kind) {
		return (byte) Math.max(0, Math.min(255, Math.round(value / kind[3])));
	}

	/**
	 * The SDR's full sensor record for sensor id (its number as well).
	 */
	private byte[] record(int id) {
		String[] sensor = sensors.get(id);
		int[] kind = kind(sensor);
		byte[] name = sensor[0].getBytes(StandardCharsets.ISO_8859_1);
		byte[] record = new byte[48 + name.length];
		record[0] = (byte) id;
		record[2] = 0x51;
		record[3] = 0x01;
		record[4] = (byte) (record.length - 5);
		record[5] = 0x20;
		record[7] = (byte) id;
		record[8] = (byte) kind[1];
		record[12] = (byte) kind[0];
		record[13] = (byte) (kind[2] != 0 ? 0x01 : 0x6F);
		record[21] = (byte) kind[2];
		record[24] = (byte) kind[3];
		record[37] = sensor[4].isEmpty() ? 0 : raw(Double.parseDouble(sensor[4]), kind);
		record[40] = sensor[3].isEmpty() ? 0 : raw(Double.parseDouble(sensor[3]), kind);
		record[47] = (byte) (0xC0 | name.length);
		System.arraycopy(name, 0, record, 48, name.length);
		return record;
	}

	/**
	 * FRU 0: the common header and a product area with name, serial number and asset tag.
	 */
	private byte[] fru() {
		ByteBuffer fru = ByteBuffer.allocate(256);
		fru.put(new byte[] { 1, 0, 0, 0, 1, 0, 0, (byte) 0xFE, 1, 0, 0 });
		for (String field : new String[] { "", config.getProperty("fru.product"), "", "",
				config.getProperty("fru.serial"), config.getProperty("fru.asset"), "" }) {
			fru.put((byte) (0xC0 | field.length())).put(field.getBytes(StandardCharsets.ISO_8859_1));
		}
		fru.put((byte) 0xC1);
		int length = (fru.position() - 8 + 1 + 7) / 8 * 8;
		byte[] bytes = Arrays.copyOf(fru.array(), 8 + length);
		bytes[9] = (byte) (length / 8);
		bytes[bytes.length - 1] = checksum(bytes, 8, length - 1);
		return bytes;
	}

	private static byte[] hex(String text) {
		String digits = text.replaceAll("[^0-9a-fA-F]", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
