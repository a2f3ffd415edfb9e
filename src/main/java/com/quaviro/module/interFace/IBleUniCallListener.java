package com.quaviro.module.interFace;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * JS端调用的方法
 */
public interface IBleUniCallListener {
    void init(JSONObject options, UniJSCallback callback);

    void startBleScan(JSONObject options, UniJSCallback callback);

    void connectDev(JSONObject options, UniJSCallback callback);

    void setDevList(JSONObject options, UniJSCallback callback);

    void removeDev(JSONObject options, UniJSCallback callback);

    void addDev(JSONObject options, UniJSCallback callback);

    void switchBleDev(JSONObject options, UniJSCallback callback);

    void goECGActivity(JSONObject options, UniJSCallback callback);
}
