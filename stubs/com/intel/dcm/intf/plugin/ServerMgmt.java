/*
 * Replaces the management server's plug-in API: a server-level management object; the plug-in offers none.
 */
package com.intel.dcm.intf.plugin;

public interface ServerMgmt {
}
