/*
 * Checks goECGActivity end to end. The started ECG activity must carry the userData patient fields
 * under its own extra names. The activity result must then reach the page as an onECGAResult event
 * holding the measures, the diagnosis and the image file as a base64 data URL. A cancelled result
 * and malformed userData are answered with 201 codes instead.
 */
package com.quaviro.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

/** goECGActivity starts the ECG app and hands its result to the page. */
public class EcgActivityTest extends PageTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theEcgAppGetsThePatientAndItsResultReachesThePage() throws Exception {
        File image = folder.newFile("ecg.jpg");
        // Only the file's bytes matter, since the expected imageBase64 is computed from those same
        // bytes further down.
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        grantedInit();
        call("goECGActivity", "{'userData': {'patientName': '张三', 'patientAge': 45, 'startAD': true, 'ECG_MODE': 1, 'BTAddress': 'AA:00:00:00:00:08'}}");
        // The newest output line records the activity start as "started <component> {extras}", and
        // the JSON from the first brace on is parsed as the extras.
        String started = lines.get(lines.size() - 1);
        assertTrue(started, started.startsWith("started com.ecgmac.ecgtab/.ECG_Main_Activity {"));
        JSONObject extras = JSONObject.parseObject(started.substring(started.indexOf('{')));
        assertEquals("张三", extras.getString("Patient_Name"));
        assertEquals(45, extras.getIntValue("Patient_Age"));
        assertEquals(true, extras.getBoolean("StartAD"));
        assertEquals(1, extras.getIntValue("ECG_MODE"));
        assertEquals("AA:00:00:00:00:08", extras.getString("BTAddress"));

        // resultCode -1 is Activity.RESULT_OK; the extras hold the values the page event is built
        // from, with the image given by its path.
        step("{'ecg': {'resultCode': -1, 'extras': {'HeartRate': 72, 'QT_Interval': 380, 'RV5': 1.25,"
                + " 'ImageName': '" + image.getPath() + "', 'DiagnoseResult': 'sinus rhythm'}}}");
        JSONObject result = last("event onECGAResult");
        assertEquals("success", result.getString("msg"));
        assertEquals(72, result.getIntValue("HeartRate"));
        assertEquals(380, result.getIntValue("QT_Interval"));
        assertEquals(1.25f, result.getFloatValue("RV5"), 0f);
        assertEquals("sinus rhythm", result.getString("result"));
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.NO_WRAP),
                result.getString("imageBase64"));
    }

    @Test
    public void aCancelAndBadUserDataAnswerWithErrors() throws Exception {
        grantedInit();
        call("goECGActivity", "{'userData': {'patientName': '李四'}}");
        // resultCode 0 is Activity.RESULT_CANCELED; the cancel is expected as an init callback
        // with code 201.
        step("{'ecg': {'resultCode': 0, 'extras': {}}}");
        assertEquals(201, last("callback init").getIntValue("code"));

        call("goECGActivity", "{'userData': 'not a patient'}");
        assertEquals(201, last("callback goECGActivity").getIntValue("code"));
        call("goECGActivity", "{}");
        // The call with a patient object gets 200, while a string userData and a missing one get
        // 201.
        assertEquals(Arrays.asList(200, 201, 201),
                all("callback goECGActivity").stream().map(o -> o.getInteger("code")).collect(Collectors.toList()));
        assertEquals(null, last("event onECGAResult"));
    }
}
