/*
 * Replaces the in-band library (ni.inband): a session with the node's operating system over
 * ni.ssh2lib exec channels. On LINUX each data call runs a command and answers a map computed from
 * its output; other OS types answer PluginUnsupportedOperationException through the handler.
 */
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.LinkedHashMap;
import java.util.Map;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;

public class InbandCommandInstance implements InbandCommand {
	private static SSH2Instance ssh2 = new SSH2Instance();

	private InbandOSType osType;
	private String address;
	private String user;
	private String password;
	private String port = "22";
	private SSH2Impl session = ssh2.createImplement();

	interface Parser {
		Object parse(String output) throws Exception;
	}

	private InbandCommandInstance(InbandOSType osType, String address, String user, String password) {
		this.osType = osType;
		this.address = address;
		this.user = user;
		this.password = password;
		ssh2.setInstance(session, false);
	}

	public static InbandCommand createInstance(InbandOSType osType, String address, String user, String password) {
		return new InbandCommandInstance(osType, address, user, password);
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Logs in; with report false no event reaches the handler.
	 */
	public void connect(NodeCommEventHandler nceh, boolean report) {
		session.asynConnect(address, Integer.parseInt(port), user, password, (text, ctx) -> {
			if (report) {
				nceh.handleEvent(ctx.error == null, ctx.error);
			}
		}, nceh);
	}

	public void disconnect(NodeCommEventHandler nceh, boolean report) {
		session.asynDisconnect((text, ctx) -> {
			if (report) {
				nceh.handleEvent(ctx.error == null, ctx.error);
			}
		}, nceh);
	}

	public NodeCapabilities getNodeCapabilities() {
		NodeCapabilities capabilities = new NodeCapabilities();
		capabilities.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
		capabilities.addCapability(NodeCapabilityType.MONITORING_NODE_DISK_IO);
		return capabilities;
	}

	private void exec(NodeCommEventHandler nceh, String command, Parser parser) {
		if (osType != InbandOSType.LINUX) {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("no in-band data on " + osType.value()));
			return;
		}
		session.asynExec(command, (text, ctx) -> {
			Object result;
			try {
				if (ctx.error != null) {
					throw ctx.error;
				}
				result = parser.parse(text);
			} catch (Throwable e) {
				nceh.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
				return;
			}
			nceh.handleEvent(result, null);
		}, nceh, 1);
	}

	/**
	 * CPU busy percent over one second, per line of /proc/stat whose name matches cpu.
	 */
	private static Map<String, Double> busy(String stat, String cpu) {
		Map<String, long[]> first = new LinkedHashMap<String, long[]>();
		Map<String, Double> busy = new LinkedHashMap<String, Double>();
		for (String line : stat.split("\n")) {
			String[] fields = line.trim().split("\\s+");
			if (!fields[0].matches(cpu)) {
				continue;
			}
			long total = 0;
			for (int i = 1; i < fields.length && i <= 8; i++) {
				total += Long.parseLong(fields[i]);
			}
			long idle = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
			long[] before = first.put(fields[0], new long[] { total, idle });
			if (before != null) {
				double share = 1 - (double) (idle - before[1]) / Math.max(1, total - before[0]);
				busy.put(fields[0], Math.round(1000 * share) / 10.0);
			}
		}
		return busy;
	}

	public void getUtilizationData(NodeCommEventHandler nceh) {
		exec(nceh, "cat /proc/stat; sleep 1; cat /proc/stat", output -> busy(output, "cpu"));
	}

	public void getEstimationData(NodeCommEventHandler nceh) {
		exec(nceh, "cat /proc/stat; sleep 1; cat /proc/stat", output -> busy(output, "cpu\\d+"));
	}

	/**
	 * Sectors read and written per device of /proc/diskstats.
	 */
	public void getDiskIOData(NodeCommEventHandler nceh) {
		exec(nceh, "cat /proc/diskstats", output -> {
			Map<String, Long> io = new LinkedHashMap<String, Long>();
			for (String line : output.split("\n")) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length > 9) {
					io.put(fields[2] + ".sectorsRead", Long.parseLong(fields[5]));
					io.put(fields[2] + ".sectorsWritten", Long.parseLong(fields[9]));
				}
			}
			return io;
		});
	}

	/**
	 * Load averages of /proc/loadavg, and MemTotal and MemAvailable (kB) of /proc/meminfo.
	 */
	public void getPerformanceData(NodeCommEventHandler nceh) {
		exec(nceh, "cat /proc/loadavg /proc/meminfo", output -> {
			Map<String, Number> performance = new LinkedHashMap<String, Number>();
			String[] lines = output.split("\n");
			String[] load = lines[0].trim().split("\\s+");
			performance.put("load1", Double.parseDouble(load[0]));
			performance.put("load5", Double.parseDouble(load[1]));
			performance.put("load15", Double.parseDouble(load[2]));
			for (String line : lines) {
				String[] fields = line.trim().split("[:\\s]+");
				if (fields[0].equals("MemTotal") || fields[0].equals("MemAvailable")) {
					performance.put(fields[0], Long.parseLong(fields[1]));
				}
			}
			return performance;
		});
	}

	/**
	 * The SMART health of each device that smartctl --scan finds.
	 */
	public void getSmartData(NodeCommEventHandler nceh) {
		exec(nceh, "command -v smartctl >/dev/null && for d in $(smartctl --scan | cut -d' ' -f1); do "
				+ "echo \"== $d\"; smartctl -H \"$d\" || true; done", output -> {
			Map<String, String> health = new LinkedHashMap<String, String>();
			String device = null;
			for (String line : output.split("\n")) {
				if (line.startsWith("== ")) {
					device = line.substring(3).trim();
				} else if (device != null && (line.contains("test result:") || line.contains("Health Status:"))) {
					health.put(device, line.substring(line.indexOf(':') + 1).trim());
				}
			}
			return health;
		});
	}
}
