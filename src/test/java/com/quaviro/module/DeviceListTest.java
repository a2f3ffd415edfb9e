/*
 * Drives the page's device list calls and checks which meters get connected, reading the
 * onConnectStatus events and the Robolectric GATT shadows. setDevList pairs types with addresses
 * that the auto scan connects when they are seen, and stopScan holds that until startAutoScan
 * resumes it. connectDev connects one listed address of its own type, addDev and removeDev change
 * the scanned types, and switchBleDev moves a type to another address. Calls answer with callback
 * codes: 200 when accepted, 201 when refused.
 */
package com.quaviro.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

/** The device list, the auto scan, connectDev, switchBleDev and getConnectStatus. */
public class DeviceListTest extends PageTestBase {
    private static final String BGM = "AA:00:00:00:00:01";
    private static final String BPM = "AA:00:00:00:00:02";

    @Test
    public void setDevListConnectsTheListedMetersWhenSeen() throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': 'Bioland-BGM', 'mac': '" + BGM + "'}, {'devType': 'Bioland-BPM', 'mac': '" + BPM + "'}]}");
        assertEquals(200, last("callback setDevList").getIntValue("code"));
        device("Bioland-BGM-1", BGM);
        device("Bioland-BPM-1", BPM);
        // This address is not listed, so it yields no connect events even though its name
        // resembles a listed type.
        device("Bioland-BPM-2", "AA:00:00:00:00:09");
        advance(1500);
        // Both START events come before either SUCCESS, so both connects are started before either
        // one completes.
        assertEquals(Arrays.asList(BGM + " 0", BPM + " 0", BGM + " 2", BPM + " 2"), connectEvents());
    }

    @Test
    public void aListWithoutMacIsRefusedAndTheDefaultTypesAreUsed() throws Exception {
        grantedInit();
        // An entry without a mac makes setDevList answer 201. startBleScan still reports the SH
        // device as found, but with no address listed nothing connects.
        call("setDevList", "{'devList': [{'devName': 'thermometer', 'devType': 'Bioland-IT'}]}");
        assertEquals(201, last("callback setDevList").getIntValue("code"));
        call("startBleScan", "{}");
        device("SH-HW", "AA:00:00:00:00:04");
        assertEquals("SH", last("event onDeviceFounded").getString("devType"));
        advance(1500);
        assertTrue(connectEvents().isEmpty());
    }

    @Test
    public void aNewListDropsTheLinkOfAMeterThatItNoLongerHolds() throws Exception {
        connected("Bioland-BGM", "Bioland-BGM-1", BGM);
        // A new list that omits this address must close its existing link, not just stop
        // connecting it automatically.
        assertTrue(linkUp(BGM));
        call("setDevList", "{'devList': [{'devType': 'Bioland-BPM', 'mac': '" + BPM + "'}]}");
        assertFalse(linkUp(BGM));
    }

    @Test
    public void stopScanHoldsTheAutoConnectUntilStartAutoScan() throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': 'Bioland-BGM', 'mac': '" + BGM + "'}]}");
        // Lets the auto scan get under way first, so the test shows stopScan halting a scan that
        // is already running.
        advance(600);
        call("stopScan", "{}");
        device("Bioland-BGM-1", BGM);
        advance(1500);
        assertTrue(connectEvents().isEmpty());
        call("startAutoScan", "{}");
        advance(1500);
        assertEquals(Arrays.asList(BGM + " 0", BGM + " 2"), connectEvents());
    }

    @Test
    public void connectDevConnectsOnlyTheListedAddressOfItsType() throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': 'Bioland-BGM', 'mac': '" + BGM + "'}, {'devType': 'Bioland-BPM', 'mac': '" + BPM + "'}]}");
        call("stopScan", "{}");
        device("Bioland-BGM-1", BGM);
        device("Bioland-BPM-1", BPM);
        // A listed address given with another type, and an address without a type, both connect
        // nothing.
        call("connectDev", "{'address': '" + BPM + "', 'devType': 'Bioland-BGM'}");
        call("connectDev", "{'address': '" + BGM + "'}");
        assertTrue(connectEvents().isEmpty());

        call("connectDev", "{'address': '" + BGM + "', 'devType': 'Bioland-BGM'}");
        // Repeating connectDev for a meter that is already connected adds no second START or
        // SUCCESS.
        call("connectDev", "{'address': '" + BGM + "', 'devType': 'Bioland-BGM'}");
        assertEquals(Arrays.asList(BGM + " 0", BGM + " 2"), connectEvents());

        call("connectDev", "{'address': '', 'devType': ''}");
        assertEquals(201, last("callback connectDev").getIntValue("code"));
        call("connectDev", "{}");
        // Only two of the six connectDev calls produce a callback, and the last of them is the 201
        // for the empty address and type.
        assertEquals(2, all("callback connectDev").size());
    }

    @Test
    public void addDevRefusesADuplicateAndRemoveDevDropsTheType() throws Exception {
        grantedInit();
        call("addDev", "{'devType': 'EMP-Ui'}");
        call("addDev", "{'devType': 'EMP-Ui'}");
        // A second addDev of the same type is refused with 201.
        assertEquals(Arrays.asList(200, 201), codes("callback addDev"));
        call("startBleScan", "{}");
        device("EMP-Ui-1", "AA:00:00:00:00:05");
        call("removeDev", "{'devType': 'EMP-Ui'}");
        assertEquals(Collections.singletonList(200), codes("callback removeDev"));
        // After removeDev the type is no longer scanned, so the second EMP-Ui device is never
        // reported.
        device("EMP-Ui-2", "AA:00:00:00:00:06");
        assertEquals(1, all("event onDeviceFounded").size());
    }

    @Test
    public void aRemovedTypeIgnoresTheFramesOfItsStillConnectedMeter() throws Exception {
        connected("Bioland-BGM", "Bioland-BGM-1", BGM);
        call("removeDev", "{'devType': 'Bioland-BGM'}");
        // The link is still up after removeDev, but a frame from that meter produces no
        // getBleValue event.
        notify(BGM, "550e03170c100e1e005a000000");
        assertNull(last("event getBleValue"));
    }

    @Test
    public void switchBleDevMovesTheTypeToTheNewMeterWhenTheOldAddressMatches() throws Exception {
        connected("Bioland-BGM", "Bioland-BGM-1", BGM);
        device("Bioland-BGM-2", BPM);
        // oldDevMac does not match the type's current address, so the switch is refused and no
        // connect events follow.
        call("switchBleDev", "{'devType': 'Bioland-BGM', 'oldDevMac': 'AA:00:00:00:00:07', 'newDevMac': '" + BPM + "', 'isAutoConnect': true}");
        assertEquals(201, last("callback switchBleDev").getIntValue("code"));

        call("switchBleDev", "{'devType': 'Bioland-BGM', 'oldDevMac': '" + BGM + "', 'newDevMac': '" + BPM + "', 'isAutoConnect': true}");
        assertEquals(200, last("callback switchBleDev").getIntValue("code"));
        // After the accepted switch the new address connects; the expected list holds no
        // DISCONNECT for the old one.
        assertEquals(Arrays.asList(BGM + " 0", BGM + " 2", BPM + " 0", BPM + " 2"), connectEvents());

        call("addDev", "{'devType': 'SH'}");
        // An empty oldDevMac is refused with 201, even for a type that was added.
        call("switchBleDev", "{'devType': 'SH', 'oldDevMac': '', 'newDevMac': 'AA:00:00:00:00:04', 'isAutoConnect': true}");
        assertEquals(201, last("callback switchBleDev").getIntValue("code"));
    }

    @Test
    public void getConnectStatusGivesTheOrdinalOfAListedType() throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': 'Bioland-BGM', 'mac': '" + BGM + "'}, {'devType': 'SH', 'mac': 'AA:00:00:00:00:04'}]}");
        device("Bioland-BGM-1", BGM);
        advance(1500);
        call("getConnectStatus", "{'devType': 'Bioland-BGM'}");
        call("getConnectStatus", "{'devType': 'SH'}");
        call("getConnectStatus", "{'devType': 'EMP-Ui'}");
        // BGM connected gives 2, SH was listed but never seen gives the DISCONNECT ordinal 3, and
        // the unlisted EMP-Ui gives no connectStatus at all.
        assertEquals(Arrays.asList(2, 3, null),
                all("callback getConnectStatus").stream().map(o -> o.getInteger("connectStatus")).collect(Collectors.toList()));
        assertEquals(201, last("callback getConnectStatus").getIntValue("code"));
        // Connecting alone must not produce a reading.
        assertNull(last("event getBleValue"));
    }

    /**
     * Each connect event as "mac status", e.g. "AA:00:00:00:00:01 2", so that order and address
     * are checked together.
     */
    private java.util.List<String> connectEvents() {
        return all("event onConnectStatus").stream().map(o -> o.getString("mac") + " " + o.getInteger("status"))
                .collect(Collectors.toList());
    }

    /**
     * True when any GATT that the Robolectric shadow records for this address is still connected.
     */
    private boolean linkUp(String mac) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac))
                .getBluetoothGatts().stream().anyMatch(gatt -> shadowOf(gatt).isConnected());
    }

    /**
     * The code of each callback with this prefix, in call order; a callback without a code gives
     * null.
     */
    private java.util.List<Integer> codes(String prefix) {
        return all(prefix).stream().map(o -> o.getInteger("code")).collect(Collectors.toList());
    }
}
