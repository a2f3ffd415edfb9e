package com.quaviro.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the script file named by -Dscript under Robolectric and prints one line per thing
 * the page or a device sees. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRun {
    @Test
    public void run() throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("script"))), StandardCharsets.UTF_8);
        JSONArray steps = JSON.parseArray(script);
        PageHost host = new PageHost(System.out::println);
        for (int i = 0; i < steps.size(); i++) {
            host.step(steps.getJSONObject(i));
        }
    }
}
