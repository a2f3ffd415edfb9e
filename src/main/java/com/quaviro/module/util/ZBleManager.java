package com.quaviro.module.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;
import com.quaviro.module.interFace.IBleConnectStatusListener;
import com.quaviro.module.interFace.IBleIndicateListener;
import com.quaviro.module.interFace.IBleScanListener;
import com.quaviro.module.interFace.IBleStateListener;
import com.quaviro.module.interFace.IBleWriteListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 低功耗蓝牙管理: 扫描、连接、打开通知、写入. 所有回调都在主线程执行
 */
public class ZBleManager {
    private static final long SCAN_PERIOD = 10000;
    private static final long CONNECT_TIMEOUT = 10000;
    private static final long OPEN_CHECK_PERIOD = 500;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static ZBleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private ScanCallback scanCallback;
    private IBleScanListener scanListener;
    private final Runnable scanTimeout = () -> {
        IBleScanListener listener = scanListener;
        if (stopScanning()) listener.onScanStop();
    };

    public static synchronized ZBleManager getInstance() {
        if (instance == null) {
            instance = new ZBleManager();
        }
        return instance;
    }

    public void initBle(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueOpen() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 打开蓝牙, 打开后回调 onBleOpen 一次
     */
    public void openBluetooth(IBleStateListener listener) {
        if (!adapter.enable()) {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter.isEnabled()) {
                    listener.onBleOpen();
                } else {
                    handler.postDelayed(this, OPEN_CHECK_PERIOD);
                }
            }
        });
    }

    /**
     * 扫描 SCAN_PERIOD 毫秒; 正在进行的扫描先取消
     */
    public void scan(IBleScanListener listener) {
        cancelScan();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        scanListener = listener;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanCallback == this) {
                    listener.onDeviceFounded(new SearchResult(result.getDevice(), result.getRssi()));
                }
            }
        };
        scanner.startScan(scanCallback);
        listener.onScanStarted();
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    /**
     * 取消扫描, 没有扫描时什么也不做
     */
    public void cancelScan() {
        IBleScanListener listener = scanListener;
        if (stopScanning()) listener.onScanCanceled();
    }

    private boolean stopScanning() {
        if (scanCallback == null) return false;
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
        scanListener = null;
        return true;
    }

    /**
     * 连接设备, CONNECT_TIMEOUT 毫秒内未连上则断开并回调 onConnectFail
     */
    public void connect(String mac, IBleConnectStatusListener listener) {
        listener.onStartConnect(mac);
        Link old = links.remove(mac);
        if (old != null) old.gatt.close();
        Link link = new Link(mac, listener);
        links.put(mac, link);
        link.gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, link);
        handler.postDelayed(() -> {
            if (links.get(mac) == link && !link.connected) link.release();
        }, CONNECT_TIMEOUT);
    }

    public void disConnectDevice(String mac) {
        Link link = links.get(mac);
        if (link != null) link.gatt.disconnect();
    }

    /**
     * 断开并释放连接, 之后不再有回调
     */
    public void destroy(String mac) {
        Link link = links.remove(mac);
        if (link != null) {
            link.gatt.disconnect();
            link.gatt.close();
        }
    }

    /**
     * 打开特征的通知, 结果回调 onIndicateSuccess / onIndicateFailure, 之后每个通知回调 onCharacteristicChanged
     */
    public void indicate(String mac, String service, String characteristic, IBleIndicateListener listener) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic c = link == null ? null : link.find(service, characteristic);
        BluetoothGattDescriptor descriptor = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !link.gatt.setCharacteristicNotification(c, true)) {
            listener.onIndicateFailure(BluetoothGatt.GATT_FAILURE, mac);
            return;
        }
        link.indicateListener = listener;
        descriptor.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) {
            listener.onIndicateFailure(BluetoothGatt.GATT_FAILURE, mac);
        }
    }

    public void write(String mac, String service, String characteristic, byte[] value, IBleWriteListener listener) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic c = link == null ? null : link.find(service, characteristic);
        if (c == null) {
            listener.onWriteFailure(BluetoothGatt.GATT_FAILURE, value);
            return;
        }
        link.writeListener = listener;
        c.setValue(value);
        if (!link.gatt.writeCharacteristic(c)) {
            listener.onWriteFailure(BluetoothGatt.GATT_FAILURE, value);
        }
    }

    /**
     * 一个设备的连接; 系统回调转到主线程, 连接释放后的回调被丢弃
     */
    private class Link extends BluetoothGattCallback {
        final String mac;
        final IBleConnectStatusListener connectListener;
        IBleIndicateListener indicateListener;
        IBleWriteListener writeListener;
        BluetoothGatt gatt;
        boolean connected;

        Link(String mac, IBleConnectStatusListener connectListener) {
            this.mac = mac;
            this.connectListener = connectListener;
        }

        BluetoothGattCharacteristic find(String service, String characteristic) {
            try {
                BluetoothGattService s = gatt.getService(UUID.fromString(service));
                return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private void post(Runnable r) {
            handler.post(() -> {
                if (links.get(mac) == this) r.run();
            });
        }

        private void release() {
            links.remove(mac);
            gatt.close();
            if (connected) {
                connectListener.onDisConnected(mac);
            } else {
                connectListener.onConnectFail(mac);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) release();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    release();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    connectListener.onConnectSuccess(0, new BleGattProfile(g.getServices()), mac);
                } else {
                    g.disconnect();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    indicateListener.onIndicateSuccess(mac);
                } else {
                    indicateListener.onIndicateFailure(status, mac);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            post(() -> indicateListener.onCharacteristicChanged(value, mac));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeListener.onWriteSuccess(value);
                } else {
                    writeListener.onWriteFailure(status, value);
                }
            });
        }
    }
}
