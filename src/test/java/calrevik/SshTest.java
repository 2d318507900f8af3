/*
 * Tests getNodeSysInfoBottomHalf and getSELInText on a fresh ImmNode for each test, stopped in
 * finally. The first test depends on call order. On a new node, getSELInText is unsupported until
 * getNodeSysInfoBottomHalf has run, so the bottom half must come first.
 */
package calrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SelData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.text.SimpleDateFormat;

import org.junit.Test;

import standin.ImmNode;

/**
 * The IMM command line operations, against the node stand-in on 127.0.0.2 and 127.0.0.3.
 */
public class SshTest {
	@Test
	public void bottomHalfOnImm2WithHttpsThenTheEventLog() throws Exception {
		ImmNode imm = Standin.start("127.0.0.2");
		try {
			CalreVikImpl node = Standin.node("127.0.0.2");
			// Before the bottom half has run, the event log is reported as unsupported through the
			// handler.
			assertTrue(Event.of(h -> node.getSELInText(h, 2)).error instanceof PluginUnsupportedOperationException);
			NodeSysInfo info = (NodeSysInfo) Event.of(node::getNodeSysInfoBottomHalf).result;
			assertEquals("IMM2", info.mngFirmwareType);
			assertEquals("https://127.0.0.2:443", info.mngConsoleURL);
			SelData[] sel = (SelData[]) Event.of(h -> node.getSELInText(h, 2)).result;
			assertEquals(2, sel.length);
			// Entry 1 must carry record number 2. The description keeps its surrounding double
			// quotes.
			assertEquals(2, sel[1].recordNumber);
			assertEquals("NonCritical", sel[1].severity);
			assertEquals("\"Power supply 2 input lost\"", sel[1].description);
			// Both times are parsed in the default time zone, so the comparison holds in any zone.
			assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS").parse("12/02/2026 09:15:42.004"), sel[1].time);
			// A maximum of 0 answers with neither a result nor an error.
			Event none = Event.of(h -> node.getSELInText(h, 0));
			assertNull(none.result);
			assertNull(none.error);
			// A wrong password here gives a null result and a null error, unlike connect, which
			// reports an error.
			Event wrongPassword = Event.of(Standin.node("127.0.0.2", "BMC_PASSWORD", "wrong")::getNodeSysInfoBottomHalf);
			assertNull(wrongPassword.result);
			assertNull(wrongPassword.error);
		} finally {
			imm.stop();
		}
	}

	@Test
	public void bottomHalfWithHttpsOffGivesTheHttpPort() throws Exception {
		// With https off and http.port set to 8080, the console URL must use http and that port.
		ImmNode imm = Standin.start("127.0.0.3", "https", "off", "http.port", "8080");
		try {
			NodeSysInfo info = (NodeSysInfo) Event.of(Standin.node("127.0.0.3")::getNodeSysInfoBottomHalf).result;
			assertEquals("http://127.0.0.3:8080", info.mngConsoleURL);
		} finally {
			imm.stop();
		}
	}
}
