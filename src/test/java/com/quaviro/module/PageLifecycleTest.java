/*
 * Steps one page through pause, resume, pause again and destroy with two listed meters. While
 * paused, a meter coming into range is not connected. A resume restarts the auto scan, which
 * connects the meter within 1.5 s. After destroy the meter's latest GATT is closed and its frames
 * produce no reading.
 */
package com.quaviro.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Resume restarts the auto scan, pause cancels the scan, destroy releases the meters. */
public class PageLifecycleTest extends PageTestBase {
    private static final String BGM = "AA:00:00:00:00:01";

    @Test
    public void resumePauseAndDestroy() throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': 'Bioland-BGM', 'mac': '" + BGM + "'}, {'devType': 'SH', 'mac': 'AA:00:00:00:00:04'}]}");
        // The auto scan must be running before the pause, so that the pause is seen stopping it.
        advance(600);
        step("{'lifecycle': 'pause'}");
        device("Bioland-BGM-1", BGM);
        advance(1500);
        // The BGM meter is in range for the whole 1.5 s while paused and still gets no START.
        assertTrue(statuses().isEmpty());

        step("{'lifecycle': 'resume'}");
        advance(1500);
        assertEquals(Arrays.asList(0, 2), statuses());

        step("{'lifecycle': 'pause'}");
        device("SH-1", "AA:00:00:00:00:04");
        advance(1500);
        // The SH meter appears only while paused, so no new connect events follow.
        assertEquals(Arrays.asList(0, 2), statuses());

        step("{'lifecycle': 'destroy'}");
        List<BluetoothGatt> gatts = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice(BGM)).getBluetoothGatts();
        // The newest GATT recorded for this address is the one the app connected, and destroy must
        // have closed it.
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
        notify(BGM, "550e03170c100e1e005a000000");
        assertTrue(all("event getBleValue").isEmpty());
    }
}
