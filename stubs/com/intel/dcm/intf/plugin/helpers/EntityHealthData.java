/*
 * Replaces the management server's plug-in API: the health of one component.
 */
package com.intel.dcm.intf.plugin.helpers;

public class EntityHealthData {
	private String component;
	private String status;
	private String desc;

	public EntityHealthData(String component, String status, String desc) {
		this.component = component;
		this.status = status;
		this.desc = desc;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
