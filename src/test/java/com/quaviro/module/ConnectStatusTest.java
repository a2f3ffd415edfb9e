/*
 * Follows the status numbers that onConnectStatus events carry. A listed meter that advertises is
 * connected by the auto scan, a dropped link adds DISCONNECT and then a reconnect, and a
 * connectDev to a meter never seen gives START and, 10 s later, FAIL, which getConnectStatus then
 * returns.
 */
package com.quaviro.module;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** The onConnectStatus events, START 0, FAIL 1, SUCCESS 2, DISCONNECT 3 (SEND_FAIL 4: MeterFrameTest). */
public class ConnectStatusTest extends PageTestBase {
    private static final String MAC = "AA:00:00:00:00:01";

    @Test
    public void aDroppedLinkIsReportedAndTheAutoScanReconnects() throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': 'Bioland-BGM', 'mac': '" + MAC + "'}]}");
        device("Bioland-BGM-1", MAC);
        advance(1500);
        assertEquals(Arrays.asList(0, 2), statuses());
        assertEquals("Bioland-BGM", last("event onConnectStatus").getString("devType"));

        // The meter stays in range and advertising after leaving, so another 1.5 s of auto scan
        // finds it and reconnects.
        step("{'leave': '" + MAC + "'}");
        assertEquals(Arrays.asList(0, 2, 3), statuses());
        advance(1500);
        assertEquals(Arrays.asList(0, 2, 3, 0, 2), statuses());
    }

    @Test
    public void aMeterThatNeverAnswersFails() throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': 'Bioland-IT', 'mac': '" + MAC + "'}]}");
        call("stopScan", "{}");
        call("connectDev", "{'address': '" + MAC + "', 'devType': 'Bioland-IT'}");
        assertEquals(Arrays.asList(0), statuses());
        advance(10000);
        assertEquals(Arrays.asList(0, 1), statuses());
        call("getConnectStatus", "{'devType': 'Bioland-IT'}");
        assertEquals(1, last("callback getConnectStatus").getIntValue("connectStatus"));
    }
}
