/*
 * Stand-in for the BLE meters (devices) and the phone's Bluetooth LE radio: it drives Robolectric's
 * Bluetooth shadows. A meter advertises to every running LE scan while it is in range and not
 * connected; when the app connects it offers the service and characteristics that Contast names for
 * its type, reports each write it receives, and sends only the frames it is given.
 * Compiled with the tests and the example, not with the main code.
 */
package com.quaviro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quaviro.module.Contast;
import com.quaviro.module.util.ZHexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class BleMeterSimulator {
    private static final long ADVERTISING_PERIOD = 1000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final Consumer<String> out;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Meter> meters = new HashMap<>();

    /** The phone has a Bluetooth LE radio, switched on; out receives "write <mac> <hex>" lines. */
    public BleMeterSimulator(Context context, Consumer<String> out) {
        this.out = out;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    public void bluetoothOff() {
        shadowOf(adapter).setEnabled(false);
    }

    /** A meter comes into range and advertises, now and every second, until it is connected. */
    public void comeIntoRange(String name, String mac, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        Meter meter = new Meter(device, rssi, serviceFor(name));
        meters.put(mac, meter);
        shadowOf(device).setGattConnectionInterceptor(meter::accept);
        handler.post(meter);
    }

    /** A connected meter sends a frame, if the app enabled its notifications. */
    public void notify(String mac, String hex) {
        Meter meter = meters.get(mac);
        if (meter == null || !meter.isConnected()) return;
        BluetoothGattCharacteristic c = meter.notifyCharacteristic();
        if (!Arrays.equals(c.getDescriptor(CLIENT_CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        c.setValue(ZHexUtil.hexStringToBytes(hex));
        shadowOf(meter.gatt).getGattCallback().onCharacteristicChanged(meter.gatt, c);
    }

    /** A connected meter drops the link; it stays in range and advertises again. */
    public void leave(String mac) {
        Meter meter = meters.get(mac);
        if (meter != null && meter.isConnected()) {
            shadowOf(meter.gatt).notifyDisconnection(mac);
        }
    }

    /** The service of the meter's type: {service, notify, write} UUIDs, the notify one with its CCCD. */
    private static String[] serviceFor(String name) {
        if (name.contains("SH")) {
            return new String[]{Contast.SH_SERVICE_PRIMARY, Contast.SH_CHARACTERISTIC_READABLE, Contast.SH_CHARACTERISTIC_WRITEABLE};
        }
        if (name.contains("EMP-Ui")) {
            return new String[]{Contast.UI_SERVICE_PRIMARY, Contast.UI_CHARACTERISTIC_READABLE, Contast.UI_CHARACTERISTIC_WRITEABLE};
        }
        return new String[]{Contast.GATT_SERVICE_PRIMARY, Contast.CHARACTERISTIC_READABLE, Contast.CHARACTERISTIC_WRITEABLE};
    }

    private class Meter implements Runnable {
        final BluetoothDevice device;
        final int rssi;
        final BluetoothGattService service;
        BluetoothGatt gatt;

        Meter(BluetoothDevice device, int rssi, String[] uuids) {
            this.device = device;
            this.rssi = rssi;
            service = new BluetoothGattService(UUID.fromString(uuids[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            boolean shared = uuids[2].equals(uuids[1]);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(uuids[1]),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | (shared ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            if (!shared) {
                service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuids[2]),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
        }

        BluetoothGattCharacteristic notifyCharacteristic() {
            return service.getCharacteristics().get(0);
        }

        boolean isConnected() {
            return gatt != null && shadowOf(gatt).isConnected();
        }

        /** Advertising: once to each running scan, again a second later while not connected. */
        @Override
        public void run() {
            if (meters.get(device.getAddress()) != this) return;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null && !isConnected()) {
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
                }
            }
            handler.postDelayed(this, ADVERTISING_PERIOD);
        }

        /** The app called connectGatt: offer the service, watch the writes, then connect. */
        void accept(BluetoothGatt newGatt) {
            gatt = newGatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic());
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    out.accept("write " + device.getAddress() + " " + ZHexUtil.encodeHexStr(c.getValue()));
                    app.onCharacteristicWrite(g, c, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                    app.onCharacteristicChanged(g, c);
                }
            });
            BluetoothGatt connecting = gatt;
            handler.post(() -> shadowOf(connecting).notifyConnection(device.getAddress()));
        }
    }
}
