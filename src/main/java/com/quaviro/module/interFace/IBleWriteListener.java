package com.quaviro.module.interFace;

/**
 * 写入结果
 */
public interface IBleWriteListener {
    void onWriteSuccess(byte[] value);

    void onWriteFailure(int code, byte[] value);
}
