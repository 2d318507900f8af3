/*
 * Replaces the IPMI library's response type (ni.ipmilib.utils): the completion code of an IPMI
 * response and the data after it.
 */
package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

public class IpmiPayloadResponse {
	private int completionCode;
	private byte[] data;

	public IpmiPayloadResponse(int completionCode, byte[] data) {
		this.completionCode = completionCode;
		this.data = data;
	}

	public void verifySuccessfulCompletion() throws PluginOperationFailedException {
		if (completionCode != 0) {
			throw new PluginOperationFailedException(String.format("IPMI completion code %02Xh", completionCode));
		}
	}

	public byte[] getAddData() {
		return data;
	}

	public int getAddDataLength() {
		return data.length;
	}
}
