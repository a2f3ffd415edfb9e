/*
 * Base of the page tests. Before each test it routes RxJava's computation scheduler to a
 * TestScheduler and its io scheduler to trampoline, then opens a PageHost that appends every
 * output line to lines. Tests drive the page with step and call, move time with advance, and read
 * results by parsing the JSON that follows each "kind name" prefix. After each test the page is
 * paused and destroyed and the Rx hooks are reset, so neither the scheduler nor the page leaks
 * into the next test.
 */
package com.quaviro.module;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaviro.example.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;

/**
 * The module as the runtime creates it, on a page with the BLE meter stand-in; Rx timers run on a test
 * scheduler that advance() moves together with the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {
    protected final List<String> lines = new ArrayList<>();
    /**
     * Rx timers wait on this scheduler until advance moves it. It is installed before PageHost is
     * built, so any computation scheduler the page takes is this one.
     */
    private final TestScheduler rxTime = new TestScheduler();
    private PageHost page;

    @Before
    public void openPage() throws Exception {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> rxTime);
        // Trampoline runs io work at once on the calling thread, so its output is already in lines
        // when step returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        page = new PageHost(lines::add);
    }

    @After
    public void closePage() throws Exception {
        // Pause comes before destroy, the order an activity goes through when it closes.
        step("{'lifecycle': 'pause'}");
        step("{'lifecycle': 'destroy'}");
        RxJavaPlugins.reset();
    }

    protected void step(String json) throws Exception {
        page.step(JSON.parseObject(json));
    }

    protected void call(String method, String options) throws Exception {
        // Options are spliced in as raw JSON text and must parse; single-quoted strings are
        // accepted by fastjson.
        step("{'call': '" + method + "', 'options': " + options + "}");
    }

    protected void advance(long ms) {
        // Moves both clocks in slices of at most 50 ms, so Rx timers and looper messages
        // interleave; 120 ms runs as 50, 50 and 20.
        for (long left = ms; left > 0; left -= 50) {
            rxTime.advanceTimeBy(Math.min(50, left), TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(50, left), TimeUnit.MILLISECONDS);
        }
        page.flush();
    }

    /** init, and the user grants the location permission. */
    protected void grantedInit() throws Exception {
        call("init", "{}");
        step("{'permission': 'grant'}");
    }

    protected void device(String name, String mac) throws Exception {
        step("{'device': {'name': '" + name + "', 'mac': '" + mac + "', 'rssi': -60}}");
    }

    protected void notify(String mac, String hex) throws Exception {
        step("{'notify': {'mac': '" + mac + "', 'hex': '" + hex + "'}}");
    }

    /** A meter of devType, listed alone and connected through connectDev. */
    protected void connected(String devType, String name, String mac) throws Exception {
        grantedInit();
        call("setDevList", "{'devList': [{'devType': '" + devType + "', 'mac': '" + mac + "'}]}");
        device(name, mac);
        call("connectDev", "{'address': '" + mac + "', 'devType': '" + devType + "'}");
    }

    /** The JSON of every line "kind name {...}", e.g. all("event getBleValue"). */
    protected List<JSONObject> all(String prefix) {
        // The line must start with the prefix plus a space, so "event getBleValue" does not match
        // a longer event name; the result is an empty list when nothing matches.
        return lines.stream().filter(l -> l.startsWith(prefix + " "))
                .map(l -> JSON.parseObject(l.substring(prefix.length() + 1))).collect(Collectors.toList());
    }

    protected JSONObject last(String prefix) {
        List<JSONObject> found = all(prefix);
        // null when no line matches, which tests use to assert that an event never happened.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    protected List<Integer> statuses() {
        return all("event onConnectStatus").stream().map(o -> o.getInteger("status")).collect(Collectors.toList());
    }
}
