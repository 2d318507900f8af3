/*
 * Drives one SSH session to the management controller as a state machine whose phase names the
 * reply expected next. start() connects, and each onResponse() call sends the next command. For
 * GET_IMM_INFO it runs "vpd imm", and for IMM2 also "sslcfg" and "ports", then disconnects and
 * reports an IbmIMMSysInfo once the disconnect completes. For GET_SEL it runs "readlog -a", parses
 * the CSV-like log into SelData, reports the records and then disconnects. The first transport
 * error is stored, a disconnect is forced, and the error is reported after that disconnect.
 */
package calrevik;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SelData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class IbmIMMListener implements SSH2ResponseListener {

	private IBMIMMCommand immCommand;
	private String username;
	private String password;
	private String address;
	GenericSSHCommand sshCommand;
	private SSHCommandPhase phase;
	/**
	 * First transport error, kept across the forced disconnect so it can be reported when the
	 * disconnect reply arrives.
	 */
	private Throwable exp;
	String immVersion;
	/**
	 * Defaults stay in effect when the sslcfg and ports replies do not override them: HTTPS on
	 * port 443.
	 */
	int consolePort = 443;
	boolean httpsEnabled = true;
	NodeCommEventHandler callerCallBack;
	CalreVikImpl node = null;
	/**
	 * Limit on accepted SEL records; -1 means no limit, and 0 makes getSELData return null, which
	 * is then reported as (null, null) rather than as a failure.
	 */
	int maxSELNumber = -1;

	/**
	 * Controller output lines end with CRLF; responses are cut and split on this.
	 */
	public static final String  NEWLINE	    = "\r\n";
	public IbmIMMListener(final String address,final String username, final String password, final IBMIMMCommand command,
			final GenericSSHCommand sshGenericSSHCommand, final NodeCommEventHandler context, final CalreVikImpl node) {
		this.address = address;
		this.username = username;
		this.password = password;
		this.immCommand = command;
		this.callerCallBack = context;
		this.sshCommand = sshGenericSSHCommand;
		this.node = node;
	}

	public IbmIMMListener(final String address,final String username, final String password, final IBMIMMCommand command, int maxNumber,
			final GenericSSHCommand sshGenericSSHCommand, final NodeCommEventHandler context, final CalreVikImpl node) {
		this.address = address;
		this.username = username;
		this.password = password;
		this.immCommand = command;
		this.callerCallBack = context;
		this.maxSELNumber = maxNumber;
		this.sshCommand = sshGenericSSHCommand;
		this.node = node;
	}


	public void onResponse(String response, SSH2TransmitCtx ctx) {
		// Each SSH call passes the caller's handler as the context's userObj, so it comes back
		// with every reply.
		NodeCommEventHandler nech = (NodeCommEventHandler) ctx.userObj;
		try {
			// A first error stores exp and forces a disconnect. An error during that disconnect is
			// reported if a handler exists and either an earlier error was stored or the command
			// is not GET_SEL. For GET_SEL the records were already delivered before disconnecting,
			// so that error is only logged.
			if (ctx.error != null) {
				if (phase != SSHCommandPhase.DISCONNECT) {
					exp = ctx.error;
					phase = SSHCommandPhase.DISCONNECT;
					sshCommand.asynDisconnect(this, nech);
					return;
				} else if (nech != null && (exp != null || immCommand != IBMIMMCommand.GET_SEL))
				{
				       if (exp != null)
				       {
    					   // A stored operation failure is passed on as it is; any other stored
    					   // error is wrapped as a communication failure.
    					   if (exp instanceof PluginOperationFailedException)
    					      nech.handleEvent(null, exp);
    					   else
    						  nech.handleEvent(null, new PluginCommunicationException(exp.getMessage()));

				       }
				       else
				    	   nech.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
					return;
				}
				else if (exp != null) {
					PluginLogger.error(exp.getMessage());
					return;
				} else {
					PluginLogger.error(ctx.error.getMessage());
					return;
				}

			}

			switch (phase) {
			case CONNECT:
				phase = SSHCommandPhase.CMD_EXECUTE;
				if (immCommand == IBMIMMCommand.GET_IMM_INFO)
					sshCommand.executeCommand("vpd imm",  this, nech);
				else if (immCommand == IBMIMMCommand.GET_SEL) {
					phase = SSHCommandPhase.CMD_EXECUTE4;
					sshCommand.executeCommand("readlog -a", this, nech);
				}
				break;

			case CMD_EXECUTE:
				if (immCommand == IBMIMMCommand.GET_IMM_INFO) {
					// "IMM2" is checked before "IMM" because every reply containing IMM2 also
					// contains IMM. An unknown reply leaves node.immType unchanged.
					if(response.toUpperCase().contains("IMM2"))
					{
						immVersion = "IMM2";
						node.immType = ImmType.IBM_IMM2;
					}
					else if (response.toUpperCase().contains("IMM"))
					{
						immVersion = "IMM";
						node.immType = ImmType.IBM_IMM;
					}
					else
						immVersion = "UNKNOWN";

					// Only IMM2 goes on to query the SSL and port settings. Others disconnect at
					// once, and the DISCONNECT step reports the version with the default HTTPS
					// settings and port 443.
					if (immVersion.equalsIgnoreCase("IMM2")) {
						phase = SSHCommandPhase.CMD_EXECUTE_2;
						sshCommand.executeCommand("sslcfg", this, nech);
					} else {
						phase = SSHCommandPhase.DISCONNECT;
   					        sshCommand.asynDisconnect(this, nech);
   					        return;
					}
				}
				break;

			case CMD_EXECUTE_2:
				if (immCommand == IBMIMMCommand.GET_IMM_INFO) {
					// getResult yields "" when "-server" is missing or has no CR after it, so a
					// missing setting counts as HTTPS disabled.
					if (!getResult(response, "-server").equalsIgnoreCase("enabled"))
						httpsEnabled = false;
				}
				phase = SSHCommandPhase.CMD_EXECUTE_3;
				sshCommand.executeCommand("ports", this,nech);
				break;

			case CMD_EXECUTE_3:
				if (immCommand == IBMIMMCommand.GET_IMM_INFO) {
					// Reads the port for the active protocol, falling back to 80 for HTTP.
					// Example: "-httpsp : 8443\r\n" is trimmed to ": 8443", then cut after the
					// colon to "8443". A non-numeric value throws, and the outer catch reports it
					// as an operation failure.
					String compare = "-httpsp";
					if (!httpsEnabled) {
						compare = "-httpp";
						consolePort = 80;
					}
					if (response.contains(compare)) {
						int index = response.indexOf(compare) + compare.length();
						String temp = response.substring(index);
						temp = temp.trim();
						index = temp.indexOf(NEWLINE);
						if (index > 0)
							temp = temp.substring(0, index);
						index = temp.indexOf(":");
						temp = temp.substring(index + 1).trim();
						consolePort = Integer.parseInt(temp);
					}

				}
				phase = SSHCommandPhase.DISCONNECT;
				sshCommand.asynDisconnect(this, nech);
				break;

			case CMD_EXECUTE4:
				// SEL records are delivered before the disconnect. A null parse result is an error
				// unless the limit is 0.
				SelData[] data = getSELData(response);
				PluginOperationFailedException e = null;
				if (data == null && maxSELNumber != 0) {
					e = new PluginOperationFailedException("can not get SEL data, unknow error.");
				}
				nech.handleEvent(data, e);
				phase = SSHCommandPhase.DISCONNECT;
				sshCommand.asynDisconnect(this, nech);
				break;

			case DISCONNECT:
				// Reached when the disconnect reply has no error. A stored error is reported here
				// instead of the gathered values, so the caller gets exactly one result.
				if (immCommand == IBMIMMCommand.GET_IMM_INFO) {
					if (exp != null) {
						nech.handleEvent(null, new PluginOperationFailedException(exp.getMessage()));
						return;
					}
					if (nech != null) {
						IbmIMMSysInfo immSysInfo = new IbmIMMSysInfo();
						immSysInfo.immVersion = immVersion;
						immSysInfo.httpsEnabled = httpsEnabled;
						immSysInfo.consolePort = consolePort;
						nech.handleEvent(immSysInfo, null);
					}
				} else if (immCommand == IBMIMMCommand.GET_SEL) {
					if (exp != null) {
						nech.handleEvent(null, new PluginOperationFailedException(exp.getMessage()));
						break;
					}
				}

				break;

			}
		} catch (Exception e) {
			if (nech != null)
				nech.handleEvent(null, new PluginOperationFailedException(e.getMessage()));
			else
				PluginLogger.error(e.getMessage());
			return;
		}

	}

	/**
	 * Returns the trimmed text between compare and the next CR, or "" when either is missing. For
	 * example, base "-server enabled\r\n" with "-server" finds CR at 15, which is more than 7, so
	 * " enabled" is trimmed to "enabled".
	 */
	public static String getResult(String base, String compare) {
		String result = "";
		if (base != null && base.contains(compare)) {
			int index = base.indexOf(compare);
			String temp = base.substring(index);
			index = temp.indexOf("\r");
			if (index > compare.length())
				result = temp.substring(compare.length(), index);
			result = result.trim();
		}
		return result;
	}
	/**
	 * Sets CONNECT before connecting, since the first reply is dispatched by phase. A bad port
	 * string or a failing connect is reported to the caller as a communication failure.
	 */
	public void start() {
		phase = SSHCommandPhase.CONNECT;
		 try {
			 sshCommand.asynConnect(address, Integer.parseInt(sshCommand.getPort()), username, password, this, callerCallBack);
		} catch (Exception e) {
			callerCallBack.handleEvent(null, new PluginCommunicationException(e.getMessage()));
		}
	}

	/**
	 * Maps the one-letter codes I, W and E; any other code gives "Unknown". The caller trims the
	 * field first.
	 */
	private String formalSeverity(String s) {
		if (s.equals("I"))
			return "Informational";
		else if (s.equals("W"))
			return "NonCritical";
		else if (s.equals("E"))
			return "Critical";
		else
			return "Unknown";
	}

	/**
	 * Skips the header line found after "Index,Severity,", splits the rest on CRLF and keeps lines
	 * that contain ':', ',', '"' and '/' and have at least eight comma fields. Accepted records
	 * are packed into an array of exact size.
	 */
	private SelData[] getSELData(String response) {
		int nCount = 0;
		String datePattern = "MM/dd/yyyy HH:mm:ss.SSS";
		int nPos = response.indexOf("Index,Severity,");
		String strTemp = "";
		if (nPos > 0) {
			strTemp = response.substring(nPos);
			nPos = strTemp.indexOf(NEWLINE);
			if (nPos > 0) {
				strTemp = strTemp.substring(nPos);
				String[] records = strTemp.split(NEWLINE);
				SelData[] tmpData = new SelData[records.length];
				for (int i = 0; i < records.length; i++) {
					// Stops once maxSELNumber records have been accepted; -1 means there is no
					// cap.
					if (maxSELNumber != -1 && nCount >= maxSELNumber)
						break;
					// comma separated record: index, severity, time in column 5, description in column 8
					if (records[i].contains(":") && records[i].contains(",") && records[i].contains("\"") && records[i].contains("/"))
					{
						String[] sDatas = records[i].split(",");
						if (sDatas.length >= 8) {
							SelData data = new SelData();
							// A non-numeric index throws out of getSELData, and onResponse's catch
							// reports it as an operation failure.
							data.recordNumber = Integer.parseInt(sDatas[0]);
							data.severity = formalSeverity(sDatas[1].trim());
							data.description = sDatas[7];
							// A time that cannot be parsed is only logged; the record is kept with
							// its time unset.
							try {
								data.time = new SimpleDateFormat(datePattern).parse(sDatas[4]);
							} catch (ParseException e) {
								PluginLogger.error("Parse SELData time error, time ="+sDatas[4]);
							}
							tmpData[nCount++] = data;
						}
					}
				}
				// With no accepted record the result is null, which CMD_EXECUTE4 treats as an
				// error unless the limit is 0.
				if (nCount == 0)
					return null;
				SelData[] selData = new SelData[nCount];
				for (int i = 0; i < nCount; i++) {
					selData[i] = tmpData[i];
				}
				return selData;
			} else
				return null;
		} else
			return null;
	}
}
