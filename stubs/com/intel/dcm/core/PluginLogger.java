/*
 * Replaces the management server's plug-in API (com.intel.dcm.core): the server's logger, writing to standard error.
 */
package com.intel.dcm.core;

public class PluginLogger {
	public static void error(String message) {
		System.err.println("ERROR " + message);
	}

	public static void warn(String message) {
		System.err.println("WARN " + message);
	}

	public static void trace(String message) {
		System.err.println("TRACE " + message);
	}
}
