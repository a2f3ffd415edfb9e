package com.quaviro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quaviro.stubs.BleMeterSimulator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The runtime's part, and no more: a plain Activity hosts the page, the runtime instance sits on it,
 * the module is created from the registration, and each script step is played on the main thread.
 * Every thing the page or a device would see goes to out as one line.
 */
public class PageHost {
    private static final long WAIT_SLICE = 50;

    private final Consumer<String> out;
    private final Activity activity;
    private final UniModule module;
    private final BleMeterSimulator meters;
    private int toastsSeen;
    private int ecgRequestCode = -1;

    public PageHost(Consumer<String> out) throws Exception {
        this.out = out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        meters = new BleMeterSimulator(activity, out);
        UniSDKInstance instance = new UniSDKInstance(activity,
                (name, params) -> out.accept("event " + name + " " + json(params)));
        module = instance.createModule("BluetoothUtilModule");
    }

    /** Plays one step of a script: {"call"}, {"permission"}, {"bluetooth"}, {"device"}, ... */
    public void step(JSONObject step) throws Exception {
        if (step.containsKey("call")) {
            call(step.getString("call"), step.getJSONObject("options"));
        } else if (step.containsKey("permission")) {
            permission("grant".equals(step.getString("permission")));
        } else if (step.containsKey("bluetooth")) {
            meters.bluetoothOff();
        } else if (step.containsKey("device")) {
            JSONObject device = step.getJSONObject("device");
            meters.comeIntoRange(device.getString("name"), device.getString("mac"), device.getIntValue("rssi"));
        } else if (step.containsKey("notify")) {
            meters.notify(step.getJSONObject("notify").getString("mac"), step.getJSONObject("notify").getString("hex"));
        } else if (step.containsKey("leave")) {
            meters.leave(step.getString("leave"));
        } else if (step.containsKey("ecg")) {
            JSONObject ecg = step.getJSONObject("ecg");
            ecg(ecg.getIntValue("resultCode"), ecg.getJSONObject("extras"));
        } else if (step.containsKey("lifecycle")) {
            lifecycle(step.getString("lifecycle"));
        } else if (step.containsKey("wait")) {
            waitFor(step.getLongValue("wait"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        flush();
    }

    /** The page calls a method that the module marks @UniJSMethod. */
    public void call(String method, JSONObject options) throws Exception {
        Method m = module.getClass().getMethod(method, JSONObject.class, UniJSCallback.class);
        if (!m.isAnnotationPresent(UniJSMethod.class)) {
            throw new NoSuchMethodException(method + " is not a @UniJSMethod");
        }
        UniJSCallback callback = data -> out.accept("callback " + method + " " + json(data));
        m.invoke(module, options == null ? new JSONObject() : options, callback);
    }

    /** The user answers the pending permission request; the runtime forwards the result. */
    private void permission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The ECG app returns; the runtime forwards its result. */
    private void ecg(int resultCode, JSONObject extras) {
        Intent data = new Intent();
        if (extras != null) {
            extras.forEach((key, value) -> {
                if (value instanceof Integer) {
                    data.putExtra(key, (int) (Integer) value);
                } else if (value instanceof BigDecimal) {
                    data.putExtra(key, ((BigDecimal) value).floatValue());
                } else {
                    data.putExtra(key, String.valueOf(value));
                }
            });
        }
        module.onActivityResult(ecgRequestCode, resultCode, data);
    }

    private void lifecycle(String what) {
        switch (what) {
            case "resume":
                module.onActivityResume();
                break;
            case "pause":
                module.onActivityPause();
                break;
            case "destroy":
                module.onActivityDestroy();
                break;
            default:
                throw new IllegalArgumentException("unknown lifecycle " + what);
        }
    }

    /** Time passes: real time for Rx timers, and the main looper's clock. */
    public void waitFor(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= WAIT_SLICE) {
            long slice = Math.min(WAIT_SLICE, left);
            Thread.sleep(slice);
            shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs what is due on the main thread, then reports new toasts and started activities. */
    public void flush() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.accept("toast " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            ecgRequestCode = started.requestCode;
            Map<String, Object> extras = new TreeMap<>();
            Bundle bundle = started.intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    extras.put(key, bundle.get(key));
                }
            }
            Intent intent = started.intent;
            String target = intent.getComponent() == null ? intent.getAction() : intent.getComponent().flattenToShortString();
            out.accept("started " + target + " " + json(extras));
        }
    }

    private static String json(Object data) {
        return JSON.toJSONString(data, SerializerFeature.MapSortField);
    }
}
