/*
 * Checks init's permission flow and startBleScan. Granting the permission answers init and
 * switches a disabled Bluetooth adapter on, while denial answers 201 with a toast. A scan reports
 * each device of an added type once as onDeviceFounded, groups them by name in
 * onDeviceListFounded, and reports its state as onceScanType events.
 */
package com.quaviro.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** init and its permission, startBleScan. */
public class PermissionAndScanTest extends PageTestBase {

    @Test
    public void grantStartsTheManagerAndOpensBluetooth() throws Exception {
        // Bluetooth is switched off before init, so the test can show the grant enabling it.
        step("{'bluetooth': 'off'}");
        grantedInit();
        assertEquals("定位权限授权成功", last("callback init").getString("toast"));
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().isEnabled());

        // A second init after the grant answers with a different toast, one that also announces
        // the scan.
        call("init", "{}");
        assertEquals("定位权限授权成功,开始搜索", last("callback init").getString("toast"));
    }

    @Test
    public void denialAnswersInitWithAnError() throws Exception {
        call("init", "{}");
        step("{'permission': 'deny'}");
        assertEquals(201, last("callback init").getIntValue("code"));
        assertTrue(lines.contains("toast 权限拒绝了!"));
    }

    @Test
    public void scanReportsEachListedMeterOnceAndGroupsThemByName() throws Exception {
        grantedInit();
        call("addDev", "{'devType': 'Bioland-BGM'}");
        call("addDev", "{'devType': 'SH'}");
        call("startBleScan", "{}");
        assertEquals("开始搜索", last("callback startBleScan").getString("toast"));

        device("Bioland-BGM-1", "AA:00:00:00:00:01");
        device("SH-HW", "AA:00:00:00:00:04");
        device("Bioland-BGM-1", "AA:00:00:00:00:02");
        device("Bioland-BPM-1", "AA:00:00:00:00:05");
        device("", "AA:00:00:00:00:07");
        // Neither the nameless device nor one with rssi 0 is reported as found, and the BPM device
        // is skipped because its type was never added.
        step("{'device': {'name': 'Bioland-BGM-9', 'mac': 'AA:00:00:00:00:06', 'rssi': 0}}");
        // A -1 and a 0, then one 3 for each of the six devices seen, whether or not the device is
        // reported.
        assertEquals(Arrays.asList(-1, 0, 3, 3, 3, 3, 3, 3), scanTypes());

        advance(2000);
        assertEquals(Arrays.asList("Bioland-BGM AA:00:00:00:00:01", "SH AA:00:00:00:00:04", "Bioland-BGM AA:00:00:00:00:02"),
                all("event onDeviceFounded").stream().map(o -> o.getString("devType") + " " + o.getString("mac"))
                        .collect(Collectors.toList()));
        JSONObject groups = last("event onDeviceListFounded").getJSONObject("data");
        assertEquals(2, groups.size());
        // Groups are keyed by device name, so the two addresses sharing one name fall into one
        // group of two.
        assertEquals(2, groups.getJSONArray("Bioland-BGM-1").size());
        assertEquals("AA:00:00:00:00:04", groups.getJSONArray("SH-HW").getJSONObject(0).getString("mac"));

        advance(8000);
        List<Integer> types = scanTypes();
        // After 10 s in all, the newest scan type is 2.
        assertEquals(2, (int) types.get(types.size() - 1));
    }

    private List<Integer> scanTypes() {
        return all("event onceScanType").stream().map(o -> o.getInteger("type")).collect(Collectors.toList());
    }
}
