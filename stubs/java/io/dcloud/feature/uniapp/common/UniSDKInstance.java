/*
 * Stand-in for the app framework's native-plugin runtime (the host): the page instance a module
 * lives on. It gives the page's Context, hands global events to the page, and creates the modules
 * that assets/dcloud_uniplugins.json registers.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> page;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> page) {
        this.context = context;
        this.page = page;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        page.accept(eventName, params);
    }

    /** Creates the module registered under name and puts it on this instance. */
    public UniModule createModule(String name) throws Exception {
        JSONObject registration;
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(in, JSONObject.class);
        }
        for (Object plugin : registration.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) plugin).getJSONArray("plugins")) {
                JSONObject module = (JSONObject) entry;
                if ("module".equals(module.getString("type")) && name.equals(module.getString("name"))) {
                    UniModule instance = (UniModule) Class.forName(module.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    instance.mUniSDKInstance = this;
                    return instance;
                }
            }
        }
        throw new ClassNotFoundException("no module registered as " + name);
    }
}
