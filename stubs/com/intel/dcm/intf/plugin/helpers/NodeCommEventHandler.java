/*
 * Replaces the management server's plug-in API: receives the result or the error of an operation, later and from another thread.
 */
package com.intel.dcm.intf.plugin.helpers;

public interface NodeCommEventHandler {
	int handleEvent(Object result, Throwable error);
}
