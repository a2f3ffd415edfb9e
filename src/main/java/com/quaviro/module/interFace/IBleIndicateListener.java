package com.quaviro.module.interFace;

/**
 * 打开通知的结果及设备发来的数据
 */
public interface IBleIndicateListener {
    void onIndicateSuccess(String mac);

    void onIndicateFailure(int code, String mac);

    void onCharacteristicChanged(byte[] value, String mac);
}
