package calrevik;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import standin.ImmNode;

/**
 * Starts the node stand-in for a test, and makes nodes the way the server does.
 */
class Standin {
	/**
	 * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Properties properties(String... pairs) {
		Properties properties = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		return properties;
	}

	/**
	 * An ImmNode from stubs/standin/imm.properties at address, with some of its settings changed.
	 */
	static ImmNode start(String address, String... settings) throws Exception {
		Properties config = new Properties();
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		InputStream in = new FileInputStream("stubs/standin/imm.properties");
		try {
			config.load(in);
		} finally {
			in.close();
		}
		config.putAll(properties(settings));
		config.setProperty("bmc.address", address);
		ImmNode node = new ImmNode(config);
		node.start();
		return node;
	}

	/**
	 * A node for the stand-in's BMC at address, with more node properties given.
	 */
	static CalreVikImpl node(String address, String... more) throws Exception {
		Properties properties = properties("BMC_ADDRESS", address, "BMC_USER", "USERID", "BMC_PASSWORD", "PASSW0RD",
				"REQUESTED_TIMEOUT", "2");
		// Later pairs replace the defaults above, e.g. BMC_PASSWORD "wrong".
		properties.putAll(properties(more));
		return (CalreVikImpl) CalreVikMgmt.getInstance().getNodeMgmtInstance(properties);
	}
}
