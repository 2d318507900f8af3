/*
 * Replaces the IPMI library (ni.ipmilib): IPMI v1.5 over LAN (RMCP, UDP) with straight-password
 * sessions. One socket to the BMC and one worker thread: every call that takes a handler queues its
 * exchange there and answers handleEvent(result, null) or handleEvent(null, error); no answer within
 * the time-out or a socket error is a PluginCommunicationException, a non-zero completion code a
 * PluginOperationFailedException.
 */
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ni.ipmilib.utils.IpmiPayloadResponse;

public class AsyncIpmiInterfaceImpl implements AsyncIpmiInterface {
	private static final int AUTH_STRAIGHT_PASSWORD = 4;
	private static final int PRIVILEGE_ADMINISTRATOR = 4;
	private static final int UNIT_WATTS = 6;
	private static final int UNIT_CFM = 17;

	private DatagramSocket socket;
	private InetSocketAddress bmc;
	private int timeout = 3;
	private String user = "";
	private String password = "";
	private int sessionId;
	private int sessionSeq;
	private int requestSeq;
	private byte[] firmwareVersion;
	private int manufacturerId;
	private int productId;
	private volatile List<Sensor> sdr = new ArrayList<Sensor>();
	private volatile SensorConfig[] configList = new SensorConfig[0];
	private Map<String, Double> thresholds = new ConcurrentHashMap<String, Double>();
	private ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), runnable -> {
				Thread thread = new Thread(runnable, "ipmi");
				thread.setDaemon(true);
				return thread;
			});

	public AsyncIpmiInterfaceImpl() {
		worker.allowCoreThreadTimeOut(true);
	}

	interface Exchange {
		Object run() throws Exception;
	}

	/**
	 * A full sensor record of the SDR, with what converts its raw readings.
	 */
	private static class Sensor {
		int number, entity, type, readingType, unit, m, b, bExp, rExp;
		double lowerCritical, upperCritical;
		String name;

		Sensor(byte[] record) {
			number = record[7] & 0xFF;
			entity = record[8] & 0xFF;
			type = record[12] & 0xFF;
			readingType = record[13] & 0xFF;
			unit = record[21] & 0xFF;
			m = signed((record[24] & 0xFF) | (record[25] & 0xC0) << 2, 10);
			b = signed((record[26] & 0xFF) | (record[27] & 0xC0) << 2, 10);
			rExp = signed((record[29] >> 4) & 0x0F, 4);
			bExp = signed(record[29] & 0x0F, 4);
			upperCritical = convert(record[37] & 0xFF);
			lowerCritical = convert(record[40] & 0xFF);
			name = new String(record, 48, record[47] & 0x1F, StandardCharsets.ISO_8859_1);
		}

		double convert(int raw) {
			return (m * raw + b * Math.pow(10, bExp)) * Math.pow(10, rExp);
		}

		/**
		 * The states that mean a failed processor (IERR to configuration error), memory
		 * (uncorrectable ECC, parity, scrub failed, configuration error) or power supply (failure,
		 * predictive failure, input lost); 0 for other sensors.
		 */
		int failureStates() {
			return type == 0x07 ? 0x003F : type == 0x0C ? 0x008E : type == 0x08 ? 0x000E : 0;
		}

		String component() {
			return (type == 0x07 ? Component.PROCESSOR : type == 0x0C ? Component.MEMORY : Component.POWER_SUPPLY).name();
		}

		static int signed(int value, int bits) {
			return value >= 1 << (bits - 1) ? value - (1 << bits) : value;
		}
	}

	public void init(String address, String port) throws PluginInitializationException {
		try {
			if (socket != null) {
				socket.close();
			}
			socket = new DatagramSocket();
			bmc = new InetSocketAddress(address, Integer.parseInt(port));
		} catch (Exception e) {
			throw new PluginInitializationException(e.toString());
		}
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	/**
	 * A v1.5 session authenticates with the password alone: it has no place for the BMC key, the
	 * cipher suite or the LAN+ choice, so those are not used.
	 */
	public void setAuthenticationParams(String address, String user, String password, String key, boolean lanPlus) {
		this.user = user;
		this.password = password;
	}

	public void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite, boolean lanPlus) {
		setAuthenticationParams(address, user, password, key, lanPlus);
	}

	private void queue(NodeCommEventHandler nceh, Exchange exchange) {
		worker.execute(() -> {
			Object result;
			try {
				result = exchange.run();
			} catch (Exception e) {
				nceh.handleEvent(null, e);
				return;
			}
			nceh.handleEvent(result, null);
		});
	}

	/**
	 * Sends one request in the current session (none while sessionId is 0) and waits for its response.
	 */
	private synchronized IpmiPayloadResponse request(int netFn, int cmd, byte[] data) throws PluginCommunicationException {
		requestSeq = (requestSeq + 1) & 0x3F;
		boolean authenticated = sessionId != 0;
		ByteBuffer frame = ByteBuffer.allocate(64 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.put(new byte[] { 0x06, 0x00, (byte) 0xFF, 0x07 });
		frame.put((byte) (authenticated ? AUTH_STRAIGHT_PASSWORD : 0)).putInt(sessionSeq).putInt(sessionId);
		if (authenticated) {
			frame.put(Arrays.copyOf(password.getBytes(StandardCharsets.ISO_8859_1), 16));
			sessionSeq++;
		}
		frame.put((byte) (7 + data.length));
		int message = frame.position();
		frame.put((byte) 0x20).put((byte) (netFn << 2)).put(checksum(frame.array(), message, 2));
		frame.put((byte) 0x81).put((byte) (requestSeq << 2)).put((byte) cmd).put(data);
		frame.put(checksum(frame.array(), message + 3, 3 + data.length));
		try {
			byte[] buffer = new byte[1024];
			exchange(new DatagramPacket(frame.array(), frame.position(), bmc), buffer, received -> {
				int start = 14 + (buffer[4] != 0 ? 16 : 0);
				int end = start + (buffer[start - 1] & 0xFF) - 1;
				return received >= 14 && buffer[3] == 0x07 && end > start + 6 && end <= received
						&& (buffer[start + 1] & 0xFF) >> 2 == netFn + 1 && (buffer[start + 4] & 0xFF) >> 2 == requestSeq
						&& (buffer[start + 5] & 0xFF) == cmd;
			});
			int start = 14 + (buffer[4] != 0 ? 16 : 0);
			int end = start + (buffer[start - 1] & 0xFF) - 1;
			return new IpmiPayloadResponse(buffer[start + 6] & 0xFF, Arrays.copyOfRange(buffer, start + 7, end));
		} catch (SocketTimeoutException e) {
			throw new PluginCommunicationException("no answer from the BMC within " + timeout + " s");
		} catch (IOException e) {
			throw new PluginCommunicationException(e.toString());
		}
	}

	/**
	 * Sends a packet, then receives into buffer until accepted takes a reply's length, within the
	 * time-out.
	 */
	private void exchange(DatagramPacket packet, byte[] buffer, Predicate<Integer> accepted) throws IOException {
		socket.send(packet);
		long deadline = System.currentTimeMillis() + timeout * 1000L;
		while (true) {
			socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
			DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
			socket.receive(reply);
			if (accepted.test(reply.getLength())) {
				return;
			}
		}
	}

	private byte[] checked(int netFn, int cmd, int... request) throws PluginCommunicationException, PluginOperationFailedException {
		byte[] data = new byte[request.length];
		for (int i = 0; i < request.length; i++) {
			data[i] = (byte) request[i];
		}
		IpmiPayloadResponse response = request(netFn, cmd, data);
		response.verifySuccessfulCompletion();
		return response.getAddData();
	}

	private static byte checksum(byte[] data, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += data[i];
		}
		return (byte) -sum;
	}

	private static ByteBuffer littleEndian(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Opens the session (Get Session Challenge, Activate Session), then reads the device id and
	 * the whole SDR.
	 */
	public void connect(NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			sessionId = 0;
			sessionSeq = 0;
			byte[] name = Arrays.copyOf(user.getBytes(StandardCharsets.ISO_8859_1), 16);
			ByteBuffer challenge = ByteBuffer.allocate(17).put((byte) AUTH_STRAIGHT_PASSWORD).put(name);
			ByteBuffer answer = littleEndian(checked(0x06, 0x39, toInts(challenge.array())));
			ByteBuffer activate = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
			activate.put((byte) AUTH_STRAIGHT_PASSWORD).put((byte) PRIVILEGE_ADMINISTRATOR);
			activate.put(answer.array(), 4, 16).putInt(1);
			sessionId = answer.getInt(0);
			try {
				ByteBuffer session = littleEndian(checked(0x06, 0x3A, toInts(activate.array())));
				sessionId = session.getInt(1);
				sessionSeq = session.getInt(5);
			} catch (Exception e) {
				sessionId = 0;
				throw e;
			}
			byte[] device = checked(0x06, 0x01);
			firmwareVersion = new byte[] { (byte) (device[2] & 0x7F),
					(byte) ((device[3] >> 4 & 0x0F) * 10 + (device[3] & 0x0F)) };
			manufacturerId = (device[6] & 0xFF) | (device[7] & 0xFF) << 8 | (device[8] & 0x0F) << 16;
			productId = (device[9] & 0xFF) | (device[10] & 0xFF) << 8;
			List<Sensor> sensors = new ArrayList<Sensor>();
			for (int id = 0; id != 0xFFFF;) {
				byte[] record = checked(0x0A, 0x23, 0, 0, id & 0xFF, id >> 8, 0, 0xFF);
				id = littleEndian(record).getShort(0) & 0xFFFF;
				if (record.length > 50 && record[5] == 0x01) {
					sensors.add(new Sensor(Arrays.copyOfRange(record, 2, record.length)));
				}
			}
			sdr = sensors;
			return true;
		});
	}

	private static int[] toInts(byte[] data) {
		int[] ints = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			ints[i] = data[i];
		}
		return ints;
	}

	/**
	 * Closes the session; with none open it simply succeeds.
	 */
	public void disconnect(NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			if (sessionId != 0) {
				int id = sessionId;
				try {
					checked(0x06, 0x3C, id, id >> 8, id >> 16, id >> 24);
				} finally {
					sessionId = 0;
				}
			}
			return true;
		});
	}

	/**
	 * ASF presence ping: true on a pong within the time-out, else false.
	 */
	public void testIpmiPingReachable(InetAddress address, NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			byte[] ping = { 0x06, 0x00, (byte) 0xFF, 0x06, 0x00, 0x00, 0x11, (byte) 0xBE, (byte) 0x80, 0x01, 0x00, 0x00 };
			byte[] buffer = new byte[64];
			try {
				exchange(new DatagramPacket(ping, ping.length, address, bmc.getPort()), buffer,
						received -> received >= 12 && buffer[3] == 0x06 && buffer[8] == 0x40);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	public byte[] getFirmwareVersion() {
		return firmwareVersion;
	}

	public int getManufacturerId() {
		return manufacturerId;
	}

	public int getProductId() {
		return productId;
	}

	/**
	 * LAN configuration parameter 5 of channel 1, as "aa:bb:cc:dd:ee:ff".
	 */
	public void getMacAddress(NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			byte[] data = checked(0x0C, 0x02, 0x01, 0x05, 0x00, 0x00);
			return String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[1], data[2], data[3], data[4], data[5], data[6]);
		});
	}

	public void getSystemGuid(NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			StringBuilder guid = new StringBuilder();
			byte[] data = checked(0x06, 0x37);
			for (int i = 0; i < 16; i++) {
				guid.append(i == 4 || i == 6 || i == 8 || i == 10 ? "-" : "").append(String.format("%02x", data[i]));
			}
			return guid.toString();
		});
	}

	public void getDeviceModel(NodeCommEventHandler nceh) {
		queue(nceh, () -> fruProductField(1));
	}

	public void getProductSerialNumber(NodeCommEventHandler nceh) {
		queue(nceh, () -> fruProductField(4));
	}

	public void getFruProductAssetTag(NodeCommEventHandler nceh) {
		queue(nceh, () -> fruProductField(5));
	}

	/**
	 * Reads FRU 0 and answers field index of its product area (1 product name, 4 serial number,
	 * 5 asset tag).
	 */
	private String fruProductField(int index) throws Exception {
		byte[] fru = new byte[littleEndian(checked(0x0A, 0x10, 0x00)).getShort(0) & 0xFFFF];
		for (int offset = 0; offset < fru.length;) {
			byte[] part = checked(0x0A, 0x11, 0x00, offset, offset >> 8, Math.min(32, fru.length - offset));
			if (part[0] == 0) {
				throw new PluginOperationFailedException("the FRU data ends early");
			}
			System.arraycopy(part, 1, fru, offset, part[0]);
			offset += part[0];
		}
		if (fru.length < 8 || fru[4] == 0) {
			throw new PluginOperationFailedException("the FRU has no product area");
		}
		int field = (fru[4] & 0xFF) * 8 + 3;
		for (int i = 0; i < index; i++) {
			field += 1 + (fru[field] & 0x3F);
		}
		return new String(fru, field + 1, fru[field] & 0x3F, StandardCharsets.ISO_8859_1).trim();
	}

	/**
	 * Which sensors of the SDR serve a capability.
	 */
	private Predicate<Sensor> serving(NodeCapabilityType type) {
		switch (type) {
		case THERMAL:
			return s -> s.type == 0x01 && s.entity == 0x37;
		case OUTLET_THERMAL:
			return s -> s.type == 0x01 && s.name.matches("(?i).*(exhaust|outlet).*");
		case INSTANT_POWER:
			return s -> s.unit == UNIT_WATTS;
		case AIRFLOW:
			return s -> s.unit == UNIT_CFM;
		case MONITORING_SENSOR:
			return s -> Arrays.stream(configList).anyMatch(config -> s.name.equals(config.sensorName));
		case MONITORING_TEMP_HEALTH_SENSOR:
			return s -> s.type == 0x01;
		case FAN_SPEED_MONITORING:
			return s -> s.type == 0x04;
		case MONITORING_HEALTH_CAPABILITY:
			return s -> s.failureStates() != 0;
		default:
			return s -> false;
		}
	}

	/**
	 * Get Sensor Reading: the raw reading in byte 0, the asserted states in bytes 2 and 3.
	 */
	private byte[] read(Sensor sensor) throws Exception {
		return checked(0x04, 0x2D, sensor.number);
	}

	private double value(Sensor sensor) throws Exception {
		return sensor.convert(read(sensor)[0] & 0xFF);
	}

	private List<Sensor> sensors(NodeCapabilityType type) {
		return sdr.stream().filter(serving(type)).collect(Collectors.toList());
	}

	public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			List<Sensor> sensors = sensors(type);
			List<EntityHealthData> health = new ArrayList<EntityHealthData>();
			Map<String, Double> readings = new LinkedHashMap<String, Double>();
			switch (type) {
			case MONITORING_SYSTEM_ON_STATUS:
				return (checked(0x00, 0x01)[0] & 0x01) != 0 ? SystemOnStatusData.ON : SystemOnStatusData.OFF;
			case THERMAL:
			case OUTLET_THERMAL:
			case INSTANT_POWER:
			case AIRFLOW:
				if (sensors.isEmpty()) {
					throw new PluginOperationFailedException("the SDR has no sensor for " + type);
				}
				return value(sensors.get(0));
			case MONITORING_SENSOR:
				for (Sensor sensor : sensors) {
					readings.put(sensor.name, value(sensor));
				}
				return readings;
			case MONITORING_TEMP_HEALTH_SENSOR:
			case FAN_SPEED_MONITORING:
				for (Sensor sensor : sensors) {
					double reading = value(sensor);
					boolean failed;
					if (type == NodeCapabilityType.FAN_SPEED_MONITORING) {
						failed = reading <= sensor.lowerCritical;
					} else {
						Double threshold = thresholds.get(sensor.name);
						failed = reading > (threshold != null ? threshold : sensor.upperCritical);
					}
					health.add(healthData(sensor.name, failed, sensor.name + ": " + reading));
				}
				return health.toArray(new EntityHealthData[0]);
			case MONITORING_HEALTH_CAPABILITY:
				for (Sensor sensor : sensors) {
					byte[] data = read(sensor);
					int states = (data.length > 2 ? data[2] & 0xFF : 0) | (data.length > 3 ? (data[3] & 0x7F) << 8 : 0);
					health.add(healthData(sensor.component(), (states & sensor.failureStates()) != 0, sensor.name));
				}
				return health.toArray(new EntityHealthData[0]);
			default:
				throw new PluginUnsupportedOperationException(type.toString());
			}
		});
	}

	private static EntityHealthData healthData(String component, boolean failed, String desc) {
		return new EntityHealthData(component,
				(failed ? ComponentFaultHelper.HEALTHSTATUS.ERROR : ComponentFaultHelper.HEALTHSTATUS.NORMAL).name(), desc);
	}

	/**
	 * Name and reading of every threshold sensor of the SDR.
	 */
	public void getSDRData(NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			Map<String, Double> readings = new LinkedHashMap<String, Double>();
			for (Sensor sensor : sdr) {
				if (sensor.readingType == 0x01) {
					readings.put(sensor.name, value(sensor));
				}
			}
			return readings;
		});
	}

	/**
	 * The readings this SDR offers.
	 */
	public void getNodeCapabilities(NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			NodeCapabilities capabilities = new NodeCapabilities();
			for (NodeCapabilityType type : new NodeCapabilityType[] { NodeCapabilityType.THERMAL,
					NodeCapabilityType.OUTLET_THERMAL, NodeCapabilityType.INSTANT_POWER, NodeCapabilityType.AIRFLOW }) {
				if (isSensorExisting(type)) {
					capabilities.addCapability(type);
				}
			}
			return capabilities;
		});
	}

	/**
	 * Reads the plug-in's sensor config, a resource named after the plug-in: the sensor names for
	 * the model, else for "default".
	 */
	public SensorConfig[] getSensorConfigList(String pluginId, String model, int manufacturerId, int productId) throws Exception {
		String resource = "/" + pluginId + ".sensors.properties";
		InputStream in = AsyncIpmiInterfaceImpl.class.getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException(resource);
		}
		Properties config = new Properties();
		try {
			config.load(in);
		} finally {
			in.close();
		}
		String names = config.getProperty(String.valueOf(model), config.getProperty("default", ""));
		List<SensorConfig> list = new ArrayList<SensorConfig>();
		for (String name : names.split(",")) {
			if (name.trim().length() > 0) {
				SensorConfig sensor = new SensorConfig();
				sensor.sensorName = name.trim();
				list.add(sensor);
			}
		}
		configList = list.toArray(new SensorConfig[0]);
		return configList;
	}

	public boolean isSensorExisting(NodeCapabilityType type) {
		return !sensors(type).isEmpty();
	}

	public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configList) {
		this.configList = configList;
		return isSensorExisting(type);
	}

	public boolean initTempHealthMonitor() {
		return isSensorExisting(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
	}

	public boolean initFanFailureMonitor() {
		return isSensorExisting(NodeCapabilityType.FAN_SPEED_MONITORING);
	}

	public boolean initComponentHealthMonitor(String model) {
		return isSensorExisting(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
	}

	public void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds) {
		for (UnhealthySensorThresholdData threshold : sensorThresholds) {
			thresholds.put(threshold.sensorName, threshold.threshold);
		}
	}

	/**
	 * Chassis Control: power up, or power down (soft off when graceful).
	 */
	public void setNodePowerOnOffStatus(SystemOnStatusData status, boolean isGraceful, NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			checked(0x00, 0x02, status == SystemOnStatusData.ON ? 0x01 : isGraceful ? 0x05 : 0x00);
			return true;
		});
	}

	/**
	 * Chassis Control: power cycle or hard reset.
	 */
	public void executeNodePowerControl(PowerControlOption option, NodeCommEventHandler nceh) {
		queue(nceh, () -> {
			checked(0x00, 0x02, option == PowerControlOption.POWER_CYCLE ? 0x02 : 0x03);
			return true;
		});
	}

	public void sendRawRequest(int netFn, int cmd, byte[] data, NodeCommEventHandler nceh) {
		queue(nceh, () -> request(netFn, cmd, data));
	}
}
