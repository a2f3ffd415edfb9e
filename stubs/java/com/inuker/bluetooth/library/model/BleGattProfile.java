/*
 * Stand-in for BluetoothKit's GATT profile (BluetoothKit is served by no registry here): the
 * services that discovery found on a connected device.
 */
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public class BleGattProfile {
    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }
}
