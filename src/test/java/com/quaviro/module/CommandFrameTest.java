/*
 * Checks the frames getUrineSendHex returns for command types 1, 2 and 3. Types 1 and 3 are fixed
 * hex strings, while type 2 carries the current time as five bytes followed by a check byte.
 */
package com.quaviro.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quaviro.module.util.ZHexUtil;
import com.quaviro.module.util.ZTimeTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EMP-Ui command frames that getUrineSendHex builds. */
@RunWith(RobolectricTestRunner.class)
public class CommandFrameTest {

    @Test
    public void timeCommandCarriesTheTimeAndItsCheckByte() {
        byte[] frame;
        String time;
        // Repeats until the minute is the same before and after building the frame, so the
        // expected time is the one the frame used.
        do {
            time = ZTimeTool.getCurrentDateTime("yy-MM-dd-HH-mm");
            frame = BluetoothUtilModule.getUrineSendHex(2);
        } while (!time.equals(ZTimeTool.getCurrentDateTime("yy-MM-dd-HH-mm")));
        String[] fields = time.split("-");
        byte[] expected = new byte[12];
        System.arraycopy(ZHexUtil.hexStringToBytes("938e09000802"), 0, expected, 0, 6);
        // Check byte: 0x11 plus 2 plus the five time fields, truncated to a byte; for fields 1, 2,
        // 3, 4, 5 it is 17 + 2 + 15 = 34, i.e. 0x22.
        int sum = 0x11 + 2;
        for (int i = 0; i < 5; i++) {
            expected[6 + i] = (byte) Integer.parseInt(fields[i]);
            sum += Integer.parseInt(fields[i]);
        }
        expected[11] = (byte) sum;
        assertArrayEquals(expected, frame);
    }

    @Test
    public void fixedCommands() {
        assertEquals("938e040008030f", ZHexUtil.encodeHexStr(BluetoothUtilModule.getUrineSendHex(3)));
        assertEquals("938e08000801434f4e5445", ZHexUtil.encodeHexStr(BluetoothUtilModule.getUrineSendHex(1)));
    }
}
