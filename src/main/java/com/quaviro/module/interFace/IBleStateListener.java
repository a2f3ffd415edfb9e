package com.quaviro.module.interFace;

/**
 * 蓝牙已打开
 */
public interface IBleStateListener {
    void onBleOpen();
}
