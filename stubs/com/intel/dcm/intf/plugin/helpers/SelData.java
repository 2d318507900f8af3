/*
 * Replaces the management server's plug-in API: one entry of the system event log.
 */
package com.intel.dcm.intf.plugin.helpers;

import java.util.Date;

public class SelData {
	public int recordNumber;
	public String severity;
	public String description;
	public Date time;
}
