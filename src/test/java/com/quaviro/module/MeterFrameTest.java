/*
 * For each meter type, connects one meter through connectDev, checks the first command the app
 * writes, then feeds frames back through notify. Each test asserts which frames become getBleValue
 * or onMeasureStatus events. Frames that are too short, too long or of another form yield nothing,
 * and only one reading is kept per measurement. An urine analyser that never replies is reported
 * as SEND_FAIL.
 */
package com.quaviro.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaviro.module.util.ZHexUtil;
import com.quaviro.module.util.ZTimeTool;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Each meter's first command and the frames it sends back. */
public class MeterFrameTest extends PageTestBase {
    private static final String MAC = "AA:00:00:00:00:01";

    @Test
    public void glucoseMeterGetsTheBiolandCommandAndSendsOneReadingPerMeasurement() throws Exception {
        String year = ZTimeTool.getCurrentDateTime("yy");
        connected("Bioland-BGM", "Bioland-BGM-1", MAC);
        // The first write to this address is the command sent after connecting.
        String write = lines.stream().filter(l -> l.startsWith("write " + MAC)).findFirst().get();
        byte[] frame = ZHexUtil.hexStringToBytes(write.substring(write.lastIndexOf(' ') + 1));
        assertEquals(10, frame.length);
        // Three fixed bytes, then the current two-digit year as one byte; a year value of 30, for
        // example, gives 1e.
        assertEquals("5a0a00" + String.format("%02x", Integer.parseInt(year)), ZHexUtil.encodeHexStr(frame).substring(0, 8));
        // The tenth and last byte is a check byte: 2 plus the first nine bytes, truncated to a
        // byte.
        int sum = 2;
        for (int i = 0; i < 9; i++) sum += frame[i] & 0xFF;
        assertEquals((byte) sum, frame[9]);

        notify(MAC, "550e03170c100e1e005a000000");
        notify(MAC, "550e03170c100e1e00b4000000");
        // These three frames differ from the reading frame in length or in their first bytes, and
        // none yields a reading.
        notify(MAC, "550e031700");
        notify(MAC, "560e050000");
        notify(MAC, "5512004142434445464748494a4b4c4d4e4f");
        // Only the first reading of the measurement is kept; the second, though it differs, is
        // dropped.
        assertEquals(Arrays.asList("5.0"), values("value"));
        // This frame ends the measurement with a false onMeasureStatus, after which the next
        // reading counts again.
        notify(MAC, "550e050000");
        assertEquals(Boolean.FALSE, last("event onMeasureStatus").getJSONObject("data").getBoolean("status"));
        notify(MAC, "550e03170c100e1e00b4000000");
        assertEquals(Arrays.asList("5.0", "10.0"), values("value"));
        assertEquals("Bioland-BGM", last("event getBleValue").getJSONObject("data").getString("devType"));
    }

    @Test
    public void bloodPressureMeterReportsMeasuringThenOneLiveResult() throws Exception {
        connected("Bioland-BPM", "Bioland-BPM-1", MAC);
        notify(MAC, "5508020000500000");
        notify(MAC, "5508020000000000");
        notify(MAC, "55080200005000");
        // Of the three status frames only one raises onMeasureStatus, and its status is true.
        assertEquals(1, all("event onMeasureStatus").size());
        assertEquals(Boolean.TRUE, last("event onMeasureStatus").getJSONObject("data").getBoolean("status"));

        // These two result frames differ from the accepted one below, one in a single byte and one
        // by lacking its last byte, and neither is reported.
        notify(MAC, "550e03170c100e1e0278005048aa");
        notify(MAC, "550e03170c100e1e0078005048");
        assertTrue(all("event getBleValue").isEmpty());
        notify(MAC, "550e03170c100e1e0078005048aa");
        notify(MAC, "550e03170c100e1e0182005a4caa");
        JSONObject result = last("event getBleValue").getJSONObject("data");
        // Once one result is accepted, the next result frame is not reported, so the event holds
        // the values of the first.
        assertEquals(1, all("event getBleValue").size());
        assertEquals("72", result.getString("heart"));
        assertEquals("120", result.getString("highPressure"));
        assertEquals("80", result.getString("lowPressure"));
        assertEquals("72-120-80", result.getString("value"));
        assertEquals(Boolean.FALSE, last("event onMeasureStatus").getJSONObject("data").getBoolean("status"));
    }

    @Test
    public void bloodPressureErrorFrameShowsTheHintAndHoldsTheNextResult() throws Exception {
        connected("Bioland-BPM", "Bioland-BPM-1", MAC);
        // The six-byte form of this frame shows no hint; only the five-byte form does.
        notify(MAC, "5506ee010000");
        assertFalse(lines.contains("toast 测量出错,请重新测量"));
        notify(MAC, "5505ee0100");
        assertTrue(lines.contains("toast 测量出错,请重新测量"));
        // After the error hint, a result frame that would otherwise be accepted yields no event.
        notify(MAC, "550e03170c100e1e0078005048aa");
        assertTrue(all("event getBleValue").isEmpty());
    }

    @Test
    public void thermometerReadingIsRoundedDown() throws Exception {
        connected("Bioland-IT", "Bioland-IT-1", MAC);
        notify(MAC, "550e03170c100e1e004b0e00");
        // A frame a byte shorter than the reading frame is ignored, so the single reading, 36.5,
        // comes from the first frame.
        notify(MAC, "550e03170c100e1e00");
        assertEquals(Arrays.asList("36.5"), values("value"));
    }

    @Test
    public void urineAnalyserGetsTheTimeAfterItsReplyAndSendsElevenItems() throws Exception {
        connected("EMP-Ui", "EMP-Ui-1", MAC);
        // The fixed type-1 command, the same frame CommandFrameTest checks, is written on connect.
        assertTrue(lines.contains("write " + MAC + " 938e08000801434f4e5445"));
        notify(MAC, "938e040008010d");
        advance(3000);
        String time = lines.get(lines.size() - 1);
        assertTrue(time, time.startsWith("write " + MAC + " 938e09000802"));
        advance(2000);
        assertEquals(Arrays.asList(0, 2), statuses());

        notify(MAC, "938e0e0008040000000000001000040902");
        // A frame one byte longer is not counted, so there is still only one reading.
        notify(MAC, "938e0e000804000000000000100004090203");
        assertEquals(1, all("event getBleValue").size());
        // The eleven item values, the last eight payload bytes as upper-case hex in dataHex, and
        // the devType.
        assertEquals(JSON.parseObject("{'BIL': '-', 'BLD': '-', 'GLU': '+-', 'KET': '-', 'LEU': '+1', 'NIT': '+', 'PH': '6.5',"
                        + " 'PRO': '-', 'SG': '1.015', 'UBG': '1', 'VC': '-', 'dataHex': '0000100004090203', 'devType': 'EMP-Ui'}"),
                last("event getBleValue").getJSONObject("data"));
        // Changed payload bytes change NIT to an empty string and UBG to 0.2, and dataHex follows
        // the new bytes.
        notify(MAC, "938e0e0008040000000000f0100004050203");
        JSONObject items = last("event getBleValue").getJSONObject("data");
        assertEquals("", items.getString("NIT"));
        assertEquals("0.2", items.getString("UBG"));
        assertEquals("00F0100004050203", items.getString("dataHex"));
    }

    @Test
    public void urineAnalyserThatNeverRepliesIsReportedAsSendFail() throws Exception {
        connected("EMP-Ui", "EMP-Ui-1", MAC);
        // Without a reply, the 5 s wait ends in SEND_FAIL, status 4, after START and SUCCESS.
        advance(5000);
        assertEquals(Arrays.asList(0, 2, 4), statuses());
    }

    @Test
    public void scaleReadingLosesItsLeadingZeros() throws Exception {
        connected("SH", "SH-1", MAC);
        // The scale's command is written as soon as it connects.
        assertTrue(lines.contains("write " + MAC + " 243131"));
        // A frame with both values; the page gets each number with its leading zeros removed.
        notify(MAC, "573a303036352e3520483a303137302e320d0a");
        JSONObject reading = last("event getBleValue").getJSONObject("data");
        assertEquals("65.5", reading.getString("weight"));
        assertEquals("170.2", reading.getString("high"));
        assertEquals("65.5-170.2", reading.getString("value"));
        notify(MAC, "573a30303020483a30313730");
        // An all-zero weight keeps its digits as "000" rather than being stripped to an empty
        // string.
        assertEquals("000", last("event getBleValue").getJSONObject("data").getString("weight"));
        // A frame of another form is no reading, so the count stays at two.
        notify(MAC, "573a303530204f4b");
        assertEquals(2, all("event getBleValue").size());
        assertEquals(4, lines.stream().filter(l -> l.equals("write " + MAC + " 243131")).count());
    }

    /**
     * The given field of each reading's data object, in event order.
     */
    private List<String> values(String key) {
        return all("event getBleValue").stream().map(o -> o.getJSONObject("data").getString(key)).collect(Collectors.toList());
    }
}
