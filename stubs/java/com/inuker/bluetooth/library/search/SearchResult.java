/*
 * Stand-in for BluetoothKit's scan result (BluetoothKit is served by no registry here): one
 * advertisement that a scan saw.
 */
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    public int rssi;
    private final String name;
    private final String address;

    public SearchResult(BluetoothDevice device, int rssi) {
        this.rssi = rssi;
        this.name = device.getName();
        this.address = device.getAddress();
    }

    /** The advertised name, or "" for a device that advertises none. */
    public String getName() {
        return name == null ? "" : name;
    }

    public String getAddress() {
        return address;
    }
}
