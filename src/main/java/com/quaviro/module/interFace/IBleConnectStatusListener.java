package com.quaviro.module.interFace;

import com.inuker.bluetooth.library.model.BleGattProfile;

/**
 * 连接状态回调
 */
public interface IBleConnectStatusListener {
    void onStartConnect(String mac);

    void onConnectFail(String mac);

    void onConnectSuccess(int code, BleGattProfile data, String mac);

    void onDisConnected(String mac);
}
