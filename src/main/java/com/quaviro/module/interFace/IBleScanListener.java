package com.quaviro.module.interFace;

import com.inuker.bluetooth.library.search.SearchResult;

/**
 * 扫描回调
 */
public interface IBleScanListener {
    void onScanStarted();

    void onScanCanceled();

    void onScanStop();

    void onDeviceFounded(SearchResult result);
}
