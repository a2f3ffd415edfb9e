/*
 * Bridges a uni-app JavaScript page to Bluetooth LE meters and to an external ECG screen. JS calls
 * init to get location permission and set up the shared ZBleManager, then calls setDevList to name
 * device types and their MACs. bleScan runs scan after scan. A device whose advertised name
 * contains a configured type, and whose MAC matches that type's bean, is connected through
 * autoConnect and connect, which subscribe to its notify characteristic and write a start command.
 * Each notification is routed by type name to a parser, and values, scan steps and connection
 * states go back to JS as global events.
 */
package com.quaviro.module;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaviro.module.bean.BleConnectBean;
import com.quaviro.module.bean.BleValueBean;
import com.quaviro.module.bean.ConnectType;
import com.quaviro.module.bean.ReceiveDevListBean;
import com.quaviro.module.bean.ResultBean;
import com.quaviro.module.bean.UserMsgBean;
import com.quaviro.module.interFace.IBleConnectStatusListener;
import com.quaviro.module.interFace.IBleIndicateListener;
import com.quaviro.module.interFace.IBleScanListener;
import com.quaviro.module.interFace.IBleStateListener;
import com.quaviro.module.interFace.IBleUniCallListener;
import com.quaviro.module.interFace.IBleWriteListener;
import com.quaviro.module.interFace.IPermissionsListener;
import com.quaviro.module.util.ArraysUtils;
import com.quaviro.module.util.ImageUtils;
import com.quaviro.module.util.RxTimer;
import com.quaviro.module.util.StringUtil;
import com.quaviro.module.util.ZBleManager;
import com.quaviro.module.util.ZDataUtil;
import com.quaviro.module.util.ZDigitalTransTool;
import com.quaviro.module.util.ZHexUtil;
import com.quaviro.module.util.ZTimeTool;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchResult;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

public class BluetoothUtilModule extends UniDestroyableModule implements IPermissionsListener, IBleStateListener, IBleIndicateListener, IBleWriteListener, IBleUniCallListener, EasyPermissions.PermissionCallbacks {
    /**
     * Set only by initScan, so it stays null until init has run with permission granted. bleScan
     * checks for null, but startAutoScan, stopScan, inSupportBle, setDevList, write and indicate
     * use it directly.
     */
    private ZBleManager mBleManager;
    private boolean isStart = false;

    /**
     * Guards the bleScan loop: while it is true, bleScan returns at once. A loop scan that starts
     * or is cancelled sets it, and so does stopScan. A loop scan that stops clears it, as do
     * startAutoScan and an activity resume.
     */
    private boolean isScanning = false;

    /**
     * Values may be null: addDev and initBleConnectData store a type with no bean, and only
     * setDevList entries that carry a MAC get a BleConnectBean. getBleConnectBeanForMac skips the
     * null values.
     */
    HashMap<String, BleConnectBean> devConnectMap = new HashMap<>();//选择连接的设备 属性 key是设备类型

    /**
     * Groups the MACs seen during startBleScan by full advertised name, each with a connected
     * flag. The whole map is sent to JS for every device found.
     */
    Map<String, ArrayList<ResultBean>> devTypeMap = new HashMap<>();

    private ArrayList<BleValueBean> bleValueBeanList = new ArrayList<>();
    ArrayList<ResultBean> postList = new ArrayList<>();


    /**
     * Holds the MACs already sent as onDeviceFounded in the current manual scan. startBleScan
     * clears it when it begins, so each device is reported once per scan.
     */
    ArrayList<String> searchResultArrayList = new ArrayList<>();
    /**
     * Lets the handler write the time command only for the first message it handles; nothing here
     * sets it back to true.
     */
    boolean first = true;

    /**
     * Kept from init and reused later to report the permission outcome and the ECG result errors
     * in onActivityResult.
     */
    UniJSCallback initJsCallback;


    /**
     * Configured device types, in order. A scanned device counts as configured when its advertised
     * name contains one of these strings, and the first such string becomes its devType.
     */
    ArrayList<String> devControlArray = new ArrayList<>();

    /**
     * Checked before init starts scanning and on every bleScan call. When missing, they are
     * requested through EasyPermissions with request code 0.
     */
    String[] pPerms = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * When the context is not an Activity, init returns without invoking the callback. If the
     * permissions are already held, it sets up the manager at once and reports success. Otherwise
     * the answer comes back through onRequestPermissionsResult to onPermissionsGranted or
     * onPermissionsDenied, which reply on initJsCallback.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback initJsCallback) {
        UniLogUtils.e("初始化-->" + Build.VERSION.SDK_INT);
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        this.initJsCallback = initJsCallback;
        Context context = mUniSDKInstance.getContext();
        if (EasyPermissions.hasPermissions(context, pPerms)) {
            isStart = true;
            //初始化扫描器
            initScan();
            if (initJsCallback != null) {
                initJsCallback.invoke(getSuccessful("定位权限授权成功,开始搜索"));
            }
        } else {
            //没有权限
            //请求权限
            EasyPermissions.requestPermissions((Activity) context, "定位权限授权失败,请重新授权", 0, pPerms);
        }
    }


    /**
     * Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied on this module.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Puts a null entry for every configured type, replacing any bean already stored under that
     * type.
     */
    private void initBleConnectData() {
        for (String device : devControlArray) {
            devConnectMap.put(device, null);
        }
    }

    /**
     * Gets the shared manager and binds it to the instance context. If Bluetooth is off, it asks
     * to open it, and onBleOpen then starts the scan loop; if Bluetooth is already on, nothing
     * here starts scanning.
     */
    private void initScan() {
        mBleManager = ZBleManager.getInstance();
        mBleManager.initBle(mUniSDKInstance.getContext());
        //判断是否支持
        if (mBleManager.isSupportBle()) {
            //判断蓝牙是否打开
            if (!mBleManager.isBlueOpen()) {
                //请求开启蓝牙
                mBleManager.openBluetooth(this);
            }
        } else {
            toast("当前设备不支持");
        }
    }

    /**
     * 判断当前设备是否支持蓝牙,蓝牙未打开时请求开启
     *
     * @return 不支持蓝牙时返回true
     */
    public boolean inSupportBle(Action action) {
        //判断是否支持
        if (mBleManager.isSupportBle()) {
            //判断蓝牙是否打开
            if (!mBleManager.isBlueOpen()) {
                //请求开启蓝牙
                mBleManager.openBluetooth(new IBleStateListener() {
                    @Override
                    public void onBleOpen() {
                        if (action != null) {
                            try {
                                action.run();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }
                });
            }
            // Returns false even while Bluetooth is still off, so the caller carries on at once;
            // the action runs later, when onBleOpen fires.
            return false;
        } else {
            toast("当前设备不支持");
            return true;
        }
    }


    /**
     * Manual scan that only reports devices to JS and never connects. It posts onceScanType codes:
     * -1 before starting, 0 on start, 1 on cancel, 2 on stop, and 3 for each device found, before
     * any filtering.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void startBleScan(JSONObject options, final UniJSCallback callback) {
        // If the device has no Bluetooth support, the call ends after the toast and the callback
        // is not invoked.
        if (inSupportBle(() -> startBleScan(options, callback))) return;
        if (callback != null) {
            callback.invoke(getSuccessful("开始搜索"));
        }
        sendOnceScan(-1);
        UniLogUtils.e("开始搜索 ");
        // Cancelling any running scan first also leaves isScanning true, so the automatic loop
        // stays paused after this manual scan until startAutoScan or an activity resume clears the
        // flag.
        stopScan(options, callback);
        searchResultArrayList.clear();
        mBleManager.scan(new IBleScanListener() {
            @Override
            public void onScanStarted() {
                Log.e("zdw", "---onScanStarted-------");
                Log.e("zdw", "onScanStarted");
                sendOnceScan(0);
            }

            @Override
            public void onScanCanceled() {
                Log.e("zdw", "---onScanCanceled-------");
                sendOnceScan(1);
            }

            @Override
            public void onScanStop() {
                Log.e("zdw", "---onScanStop-------");
                Log.e("zdw", "onScanFinished");
                sendOnceScan(2);
            }

            @Override
            public void onDeviceFounded(SearchResult result) {
                sendOnceScan(3);
                if (result == null) {
                    return;
                }
                if (result.rssi == 0) { //过滤掉 信号强度为0的设备
                    return;
                }
                // Counts the configured types that the name does not contain; the device is kept
                // only when at least one type matches. Example: with types X and Y, the name X-01
                // leaves total at 1, not 2, so the device is kept. With an empty type list, total
                // and size are both 0 and every device is dropped.
                int total = 0;
                //循环所设置的设备列表判断是否有符合的设备
                for (String s1 : devControlArray) {
                    // getName() gives "" for a device that advertises no name, so such a device
                    // matches no configured type.
                    if (!result.getName().contains(s1)) {
                        total += 1;
                    }
                }
                if (total == devControlArray.size()) { //说明没有在所设置的设备列表中找到此设备=》不上传给JS端
                    return;
                }
                //按设备名称归类附近的设备
                pushSameBleDev(result);
                // Only a MAC not yet reported in this scan fires onDeviceFounded, while
                // pushSameBleDev above runs for every hit.
                if (!searchResultArrayList.contains(result.getAddress())) {
                    searchResultArrayList.add(result.getAddress());
                    //传递给JS端数据
                    //查找对应的名称如果能找到 则获取从设置的设备列表查找
                    String devType = devControlArray.stream().filter(s -> result.getName().contains(s)).findFirst().orElse("");
                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("mac", result.getAddress());
                    paramsMap.put("devType", devType);
                    UniLogUtils.e(paramsMap.toString());
                    mUniSDKInstance.fireGlobalEventCallback("onDeviceFounded", paramsMap);
                }
            }
        });
    }

    /**
     * Automatic scan loop. After a 500 ms timer, it starts a scan on the main thread. When that
     * scan stops, onScanStop clears isScanning and calls bleScan again, so scans repeat until one
     * is cancelled. Devices found here are not reported to JS; they are only handed to
     * autoConnect.
     */
    private void bleScan() {
        if (!EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), pPerms)) return;
        if (isScanning) {
            return;
        }
        if (mBleManager == null) {
            return;
        }
        UniLogUtils.e("bleScan");
        Flowable
                .timer(500, TimeUnit.MILLISECONDS)
                .distinct()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()) //后台线程取出来，主线程同步显示
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object aLong) throws Exception {
                        UniLogUtils.e("进入循环");
                        mBleManager.scan(new IBleScanListener() {
                            @Override
                            public void onScanStarted() {
                                Log.e("zdw", "---onScanStarted-------");
                                isScanning = true;
                                Log.e("zdw", "onScanStarted");
                            }

                            @Override
                            public void onScanCanceled() {
                                Log.e("zdw", "---onScanCanceled-------");
                                // A cancel keeps the flag true, so the loop ends here until
                                // something clears it.
                                isScanning = true;
                            }

                            @Override
                            public void onScanStop() {
                                Log.e("zdw", "---onScanStop-------");
                                // The flag must be cleared before calling bleScan, because bleScan
                                // returns early while isScanning is true.
                                isScanning = false;
                                bleScan();
                                Log.e("zdw", "onScanFinished");
                            }

                            @Override
                            public void onDeviceFounded(SearchResult result) {
                                if (result == null) {
                                    return;
                                }

                                if (result.rssi == 0) { //过滤掉 信号强度为0的设备
                                    return;
                                }

                                int total = 0;
                                for (String s1 : devControlArray) {
                                    if (!result.getName().contains(s1)) {
                                        total += 1;
                                    }
                                }
                                if (total == devControlArray.size()) { //说明没有在所设置的设备列表中找到此设备=》不上传给JS端
                                    return;
                                }
                                //如果是已设置的设备就去尝试连接
                                String devType = devControlArray.stream().filter(s -> result.getName().contains(s)).findFirst().orElse("");
                                // The MAC must already belong to a configured bean. autoConnect
                                // also requires that bean to be stored under the type found from
                                // the name, so a MAC listed under a different type is not
                                // connected.
                                BleConnectBean beanForMac = getBleConnectBeanForMac(result.getAddress());
                                if (beanForMac != null && !devType.equals("")) {
                                    autoConnect(beanForMac.getAddress(), devType);
                                } else {
                                    UniLogUtils.e("bean is " + (beanForMac != null) + "    devControlArray is contains " + (!devType.equals("")));
                                }
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        UniLogUtils.e("throwable =" + throwable.toString());
                    }
                });
    }

    /**
     * The connected flag comes from looking up devConnectMap by the full advertised name. That map
     * is keyed by type, so the flag is true only when the name equals a type key whose bean is
     * connected. A MAC already in its group keeps its first flag.
     */
    private void pushSameBleDev(SearchResult result) {
        BleConnectBean bleConnectBean = devConnectMap.get(result.getName());
        ArrayList<ResultBean> resultBeans = devTypeMap.get(result.getName());
        if (resultBeans == null) {
            resultBeans = new ArrayList<>();
            resultBeans.add(new ResultBean(result.getAddress(), bleConnectBean != null && bleConnectBean.isConnect()));
        } else {
            boolean isContents = resultBeans.stream().filter(it -> it.getMac().equals(result.getAddress())).findFirst().isPresent();
            if (!isContents) {
                //如果列表中没有的重新添加进去
                resultBeans.add(new ResultBean(result.getAddress(), bleConnectBean != null && bleConnectBean.isConnect()));
            }
        }
        // Storing the list matters only for a new group; an existing list was already changed in
        // place.
        devTypeMap.put(result.getName(), resultBeans);
        Map<String, Object> paramsMap = new HashMap<>();
        // Sends the entire map each time, not just the new device.
        paramsMap.put("data", devTypeMap);
        mUniSDKInstance.fireGlobalEventCallback("onDeviceListFounded", paramsMap);
    }

    /**
     * Tells JS which step a startBleScan scan has reached; the codes are listed at startBleScan.
     */
    private void sendOnceScan(int type) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("type", type);
        mUniSDKInstance.fireGlobalEventCallback("onceScanType", paramsMap);
    }

    /**
     * The call is rejected only when mac and devType are both empty or both null, because && binds
     * tighter than ||. Otherwise it goes to autoConnect, and the callback is not invoked on that
     * path.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void connectDev(JSONObject options, UniJSCallback callback) {
        String mac = options.getString("address");
        String devType = options.getString("devType");
        if ("".equals(mac) && "".equals(devType) || devType == null && mac == null) {
            getError("mac and devType is null", callback);
            return;
        }
        autoConnect(mac, devType);
    }

    /**
     * 重新设置设备列表，断开已设置的设备并重新开始自动扫描
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void setDevList(JSONObject options, UniJSCallback callback) {
        JSONArray jsonArray = options.getJSONArray("devList");
        // The old list's meters are dropped before the map that holds them is cleared.
        devConnectMap.forEach((device, it) -> {
            if (it != null) {
                mBleManager.disConnectDevice(it.getAddress());
            }
        });
        devControlArray.clear();
        devConnectMap.clear();
        // A devType given twice is listed twice in devControlArray, and the later mac replaces the
        // earlier bean in the map.
        for (int i = 0; i < jsonArray.size(); i++) {
            ReceiveDevListBean value = jsonArray.getObject(i, ReceiveDevListBean.class);
            UniLogUtils.e("value-->" + value.devName + "  " + value.devType + "  " + "".equals(value.mac));
            devControlArray.add(value.devType);
            if (value.mac != null && !value.mac.equals("")) {
                BleConnectBean bleConnectBean = new BleConnectBean(value.mac);
                bleConnectBean.setTypeName(value.devType);
                setConnectData(value.devType, bleConnectBean);
            }
        }
        // When no entry has a mac, the error is returned and the default types from
        // Contast.BLE_DEVICE are used instead. No scan is started.
        if (devConnectMap.size() > 0) {
            callback.invoke(getSuccessful("初始化成功!"));
            // Each new bean starts not connected and without a result, so autoConnect and the
            // parsers treat its MAC as fresh once startAutoScan restarts the loop.
            devConnectMap.forEach((device, it) -> {
                if (it != null) {
                    it.setConnect(false);
                    it.setGetResult(false);
                    mBleManager.disConnectDevice(it.getAddress());
                }
            });
            startAutoScan(null, callback);
        } else {
            getError("不能设置空的蓝牙列表,自动设置默认列表", callback);
            // By this point devControlArray already holds the types of the entries that had no
            // mac, and the defaults are added after them.
            devControlArray.addAll(Arrays.asList(Contast.BLE_DEVICE));
        }

    }

    /**
     * Cancels any scan and clears isScanning so that bleScan is not blocked, then restarts the
     * loop.
     */
    @UniJSMethod(uiThread = true)
    public void startAutoScan(JSONObject options, UniJSCallback callback) {
        mBleManager.cancelScan();
        isScanning = false;
        bleScan();
    }

    /**
     * Leaves isScanning true, so every later bleScan call returns at once until startAutoScan or
     * an activity resume clears it.
     */
    @UniJSMethod(uiThread = true)
    public void stopScan(JSONObject options, UniJSCallback callback) {
        mBleManager.cancelScan();
        isScanning = true;
    }

    /**
     * Removes the type from both the list and the map. Once its bean is gone,
     * getBleConnectBeanForMac no longer finds its MAC, so connection callbacks for that MAC change
     * no state.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void removeDev(JSONObject options, UniJSCallback callback) {
        String devType = options.getString("devType");
        try {
            devControlArray.remove(devType);
            devConnectMap.remove(devType);
        } catch (Exception e) {
            getError("删除失败" + e.toString(), callback);
        }
        callback.invoke(getSuccessful("删除成功！"));
    }

    @Override
    @UniJSMethod(uiThread = true)
    public void addDev(JSONObject options, UniJSCallback callback) {
        String devType = options.getString("devType");
        // Uses an exact match, unlike the substring match applied to scan results. The new type
        // gets a null bean, so autoConnect cannot connect it until a setDevList call supplies a
        // mac.
        String result = devControlArray.stream().filter(o -> devType.equals(o)).findAny().orElse("");
        if (result.equals("")) {
            devControlArray.add(devType);
            devConnectMap.put(devType, null);
            callback.invoke(getSuccessful("添加成功！"));
        } else {
            getError("已经有相同类型的设备不能再添加", callback);
        }

    }

    /**
     * Connects only when devType has a bean whose address equals mac and which is not already
     * marked connected.
     */
    private void autoConnect(String mac, String devType) {
        if ("".equals(mac) && "".equals(devType)) {
            UniLogUtils.e("mac and devType is null");
            return;
        }
        //判断是否和连接当前设备
        BleConnectBean bleConnectBean = devConnectMap.get(devType);
        // Example: the bean for type X has address A and is not connected. autoConnect(A, X) marks
        // it and connects; a second scan hit on A then finds it marked and does nothing.
        if (bleConnectBean != null && bleConnectBean.getAddress().equals(mac) && !bleConnectBean.isConnect()) {
            // Marking the bean before the attempt stops the scan loop, which sees the same MAC
            // again and again, from starting a second connect. onConnectFail and onDisConnected
            // clear the mark.
            bleConnectBean.setConnect(true);
            setConnectData(bleConnectBean.getTypeName(), bleConnectBean);
            connect(mac, bleConnectBean);
        }
    }

    /**
     * 连接设备
     *
     * @param mac
     * @param connectedBean
     */
    private void connect(String mac, BleConnectBean connectedBean) {
        // Apart from onStartConnect, which updates the bean captured here, each callback looks its
        // bean up again by MAC. A MAC removed from devConnectMap in the meantime therefore changes
        // no state and sends no status.
        mBleManager.connect(mac, new IBleConnectStatusListener() {
            @Override
            public void onStartConnect(String mac) {
                // The status sent to JS is the ConnectType ordinal, so reordering that enum
                // changes the numbers JS receives.
                connectedBean.setConnectStatus(ConnectType.START.ordinal());
                setConnectData(connectedBean.getTypeName(), connectedBean);
                sendDevStatus(mac, ConnectType.START.ordinal(), connectedBean.getTypeName());
                Log.e("zdw", "---onStartConnect");
            }

            @Override
            public void onConnectFail(String mac) {
                Log.e("zdw", "---onConnectFail");
                BleConnectBean beanForMac = getBleConnectBeanForMac(mac);
                if (beanForMac != null) {
                    beanForMac.setConnect(false);
                    beanForMac.setConnectStatus(ConnectType.FAIL.ordinal());
                    setConnectData(beanForMac.getTypeName(), beanForMac);
                    sendDevStatus(mac, ConnectType.FAIL.ordinal(), beanForMac.getTypeName());
                }
            }

            @Override
            public void onConnectSuccess(int code, BleGattProfile data, String mac) {
                Log.e("zdw", "---onConnectSuccess");
                BleConnectBean beanForMac = getBleConnectBeanForMac(mac);
                if (beanForMac != null) {
                    beanForMac.setConnect(true);
                    beanForMac.setConnectStatus(ConnectType.SUCCESS.ordinal());
                    setConnectData(beanForMac.getTypeName(), beanForMac);
                    // Notifications are subscribed before the SUCCESS status is sent;
                    // onIndicateSuccess then writes the type's start command.
                    indicate(beanForMac);
                    sendDevStatus(mac, ConnectType.SUCCESS.ordinal(), beanForMac.getTypeName());
                }
            }

            @Override
            public void onDisConnected(String mac) {
                Log.e("zdw", "---onDisConnected   ====" + connectedBean.getTypeName());
                BleConnectBean beanForMac = getBleConnectBeanForMac(mac);
                if (beanForMac != null) {
                    beanForMac.setConnect(false);
                    beanForMac.setConnectStatus(ConnectType.DISCONNECT.ordinal());
                    setConnectData(beanForMac.getTypeName(), beanForMac);
                    sendDevStatus(mac, ConnectType.DISCONNECT.ordinal(), beanForMac.getTypeName());
                }
                // Restarts the loop so the meter can be reconnected when it is seen again. This
                // returns early while isScanning is still true.
                bleScan();
            }
        });
    }


    /**
     * Fires onConnectStatus with the type, the MAC and the ConnectType ordinal.
     */
    private void sendDevStatus(String mac, int code, String type) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("devType", type);
        paramsMap.put("mac", mac);
        paramsMap.put("status", code);
        UniLogUtils.e(paramsMap.toString());
        mUniSDKInstance.fireGlobalEventCallback("onConnectStatus", paramsMap);
    }

    /**
     * Picks the service and notify characteristic by type name, which is the devType string given
     * to setDevList, so these case labels must match what JS sends. For any other name, both stay
     * empty strings and are still passed to indicate.
     */
    private void indicate(BleConnectBean bean) {
        String service = "", read = "";
        Log.e("bingo", bean.getTypeName());
        switch (bean.getTypeName()) {
            case "Bioland-BGM":
            case "Bioland-BPM":
            case "Bioland-IT":
                service = Contast.GATT_SERVICE_PRIMARY;
                read = Contast.CHARACTERISTIC_READABLE;
                break;
            case "SH":
                service = Contast.SH_SERVICE_PRIMARY;
                read = Contast.SH_CHARACTERISTIC_READABLE;
                break;
            case "EMP-Ui":
                service = Contast.UI_SERVICE_PRIMARY;
                read = Contast.UI_CHARACTERISTIC_READABLE;
                break;
        }
        Log.e("bingo", "service==" + service + "   read" + read);
        mBleManager.indicate(bean.getAddress(), service, read, this);
    }

    /**
     * Uses the same type-to-UUID mapping as indicate, but with the writable characteristic. The
     * outcome arrives in onWriteSuccess or onWriteFailure.
     */
    private void write(String mac, byte[] value) {
        //判断出那种仪器
        BleConnectBean bleConnectBeanForMac = getBleConnectBeanForMac(mac);
        // The bean's type decides the UUIDs, so a MAC with no bean writes nothing.
        if (bleConnectBeanForMac == null) return;
        String service = "", writeUUID = "";
        switch (bleConnectBeanForMac.getTypeName()) {
            case "Bioland-BGM":
            case "Bioland-BPM":
            case "Bioland-IT":
                service = Contast.GATT_SERVICE_PRIMARY;
                writeUUID = Contast.CHARACTERISTIC_WRITEABLE;
                break;
            case "SH":
                service = Contast.SH_SERVICE_PRIMARY;
                writeUUID = Contast.SH_CHARACTERISTIC_WRITEABLE;
                break;
            case "EMP-Ui":
                service = Contast.UI_SERVICE_PRIMARY;
                writeUUID = Contast.UI_CHARACTERISTIC_WRITEABLE;
                break;
        }
        mBleManager.write(mac, service, writeUUID, value, this);
    }


    /**
     * Resets each bean's flags and has the shared manager release its MAC; devConnectMap and
     * devControlArray keep their contents.
     */
    @Override
    public void destroy() {
        UniLogUtils.e("destroy");
        devConnectMap.forEach((device, it) -> {
            if (it != null) {
                it.setConnect(false);
                it.setGetResult(false);
                ZBleManager.getInstance().destroy(it.getAddress());
            }
        });
    }


    @Override
    @UniJSMethod(uiThread = true)
    public void switchBleDev(JSONObject options, UniJSCallback callback) {
        String newMac = options.getString("newDevMac");
        String oldMac = options.getString("oldDevMac");
        String devType = options.getString("devType");
        boolean isConnect = options.getBoolean("isAutoConnect");
        BleConnectBean bleConnectBean = devConnectMap.get(devType);
        // Acts only when devType's bean currently holds oldMac. The bean is changed in place, so
        // it keeps its type key, and later connection callbacks find it under newMac. The callback
        // is answered before the old MAC is disconnected and before any reconnect.
        if (bleConnectBean != null && bleConnectBean.getAddress().equals(oldMac)) {
            bleConnectBean.setAddress(newMac);
            bleConnectBean.setConnect(false);
            if (callback != null) {
                callback.invoke(getSuccessful());
            }
            ZBleManager.getInstance().disConnectDevice(oldMac);
            if (isConnect) {
                // autoConnect can proceed here because setConnect(false) above cleared the mark
                // and the address now equals newMac.
                autoConnect(newMac, devType);
            }
        } else {
            if (callback != null) {
                getError("mac地址 跟设备不匹配", callback);
            }
        }
    }

    /**
     * Answers with the bean's ConnectType ordinal. A type with no bean, or a bean with an empty
     * address, gets the error instead.
     */
    @UniJSMethod(uiThread = true)
    public void getConnectStatus(JSONObject options, UniJSCallback callback) {
        UniLogUtils.e("getConnectStatus");
        String devType = options.getString("devType");
        BleConnectBean bleConnectBean = devConnectMap.get(devType);
        if (bleConnectBean != null) {
            if (!bleConnectBean.getAddress().equals("")) {
                JSONObject successful = new JSONObject();
                successful.put("code", 200);
                successful.put("msg", "success");
                successful.put("connectStatus", bleConnectBean.getConnectStatus());
                callback.invoke(successful);
                return;
            }
        }
        getError("该mac地址 无法查询 设备信息", callback);
    }


    /**
     * Copies userData into extras and opens an explicit activity in another package for a result.
     * Success here means only that the activity was launched; the measurement arrives later in
     * onActivityResult as the onECGAResult event. A missing userData, or a target activity that is
     * not installed, throws inside the try and is reported as a parameter error.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void goECGActivity(JSONObject options, UniJSCallback callback) {
        UniLogUtils.e("跳转 options=" + options);
        try {
            UserMsgBean userMsgBean = options.getObject("userData", UserMsgBean.class);
            Bundle bundle = new Bundle();

            //用户信息数据
            bundle.putString("Patient_Name", userMsgBean.patientName);
            bundle.putString("Patient_ID", userMsgBean.patientID);
            bundle.putString("Patient_Gender", userMsgBean.patientGender);
            bundle.putInt("Patient_Age", userMsgBean.patientAge);
            bundle.putInt("Birth_Year", userMsgBean.birthYear);
            bundle.putInt("Birth_Month", userMsgBean.birthMonth);
            bundle.putInt("Birth_Day", userMsgBean.birthDay);
            bundle.putString("Check_Doctor", userMsgBean.checkDoctor);
            bundle.putString("Audit_Doctor", userMsgBean.auditDoctor);
            bundle.putString("Hospital_Info", userMsgBean.hospitalInfo);
            //基本设置数据
            bundle.putBoolean("StartAD", userMsgBean.startAD);
            bundle.putString("DataFormat", userMsgBean.dataFormat);
            bundle.putString("ImageFormat", userMsgBean.imageFormat);
            bundle.putBoolean("Database_Enable", userMsgBean.databaseEnable);
            bundle.putBoolean("ReAnalysis_Enable", userMsgBean.reAnalysisEnable);
            bundle.putBoolean("AutoAnalysis_Enable", userMsgBean.autoAnalysisEnable);
            bundle.putBoolean("DiagnoseClassify_Enable", userMsgBean.diagnoseClassifyEnable);
            //退出确认设置数据
            bundle.putBoolean("Exit_Confirmation", userMsgBean.exitConfirmation);
            //获取心电信号
            bundle.putInt("ECG_MODE", userMsgBean.ECG_MODE);
            //获取蓝牙Mac
            bundle.putString("BTAddress", userMsgBean.BTAddress);
            //跳转到ecgma界面
            if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
                UniLogUtils.e("跳转失败");
                getError("跳转失败", callback);
                return;
            }
            // The package and class must name an installed activity, or startActivityForResult
            // throws ActivityNotFoundException, which the catch below reports.
            ComponentName componentName = new ComponentName("com.ecgmac.ecgtab", "com.ecgmac.ecgtab.ECG_Main_Activity");
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setComponent(componentName);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            callback.invoke(getSuccessful());
        } catch (Exception e) {
            UniLogUtils.e("参数异常" + e.toString());
            getError("参数异常" + e.toString(), callback);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a result for REQUEST_CODE with RESULT_OK is read; any other result for REQUEST_CODE,
        // such as a cancel, goes to the error branch, and results for other requests are ignored.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Errors here go to initJsCallback, the callback kept from init, because the
            // goECGActivity callback was already answered at launch.
            if (intent == null) {
                getError("data is null ", initJsCallback);
                return;
            }
            //接收数据
            int HeartRate = intent.getExtras().getInt("HeartRate");
            // Bundle.getInt and getFloat return 0 for a missing key, so an absent reading reaches
            // JS as 0.
            int PWidth = intent.getExtras().getInt("PWidth");
            int PRInterval = intent.getExtras().getInt("PR_Interval");
            int QRSDuration = intent.getExtras().getInt("QRS_Duration");
            int QTcInterval = intent.getExtras().getInt("QTc_Interval");
            int QTInterval = intent.getExtras().getInt("QT_Interval");
            int PAxis = intent.getExtras().getInt("P_Axis");
            int QRSAxis = intent.getExtras().getInt("QRS_Axis");
            int TAxis = intent.getExtras().getInt("T_Axis");
            float RV5 = intent.getExtras().getFloat("RV5");
            float SV1 = intent.getExtras().getFloat("SV1");
            float RV5SV1 = intent.getExtras().getFloat("RV5SV1");
            intent.getExtras().getString("DataFileName");
            String imageName = intent.getExtras().getString("ImageName");
            // ImageUtils encodes the image file named in the extras, and the prefix turns the
            // result into a JPEG data URI string.
            String imageToBase64 = "data:image/jpeg;base64," + ImageUtils.imageToBase64(imageName);
            String result = intent.getExtras().getString("DiagnoseResult");
            UniLogUtils.e("imageName=" + imageName);
            toast("result =" + result);
            Map<String, Object> paramsMap = new HashMap<>();
            try {
                paramsMap.put("msg", "success");
                paramsMap.put("HeartRate", HeartRate);
                paramsMap.put("PWidth", PWidth);
                paramsMap.put("PR_Interval", PRInterval);
                paramsMap.put("QRS_Duration", QRSDuration);
                paramsMap.put("QTc_Interval", QTcInterval);
                paramsMap.put("QT_Interval", QTInterval);
                paramsMap.put("P_Axis", PAxis);
                paramsMap.put("QRS_Axis", QRSAxis);
                paramsMap.put("T_Axis", TAxis);
                paramsMap.put("RV5", RV5);
                paramsMap.put("SV1", SV1);
                paramsMap.put("RV5SV1", RV5SV1);
                paramsMap.put("imageName", imageName);
                paramsMap.put("imageBase64", imageToBase64);
                paramsMap.put("result", result);
            } catch (Exception e) {
                paramsMap.put("errMsg", e.toString());
                paramsMap.put("msg", "error");
            }
            // All readings, the image and DiagnoseResult go to JS together in one onECGAResult
            // event.
            mUniSDKInstance.fireGlobalEventCallback("onECGAResult", paramsMap);
        } else if (requestCode == REQUEST_CODE) {
            getError("要测量超过10秒才有数据", initJsCallback);
        }
    }

    /**
     * Each time the host activity resumes, this clears isScanning and restarts the loop;
     * onActivityPause cancels the scan.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("onActivityResume");
        isScanning = false;
        bleScan();
    }

    /**
     * Uses the shared manager directly, so it runs even when this module's mBleManager was never
     * set.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        ZBleManager.getInstance().cancelScan();
    }

    /**
     * When the host is destroyed, destroy releases every configured MAC.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        destroy();

    }

    /**
     * Code 200 marks success for JS. This form carries no message text; the overload below adds it
     * under toast.
     */
    private JSONObject getSuccessful() {
        JSONObject successful = new JSONObject();
        successful.put("code", 200);
        successful.put("msg", "success");
        UniLogUtils.e(successful.toJSONString());
        return successful;
    }

    private JSONObject getSuccessful(String msg) {
        JSONObject successful = new JSONObject();
        successful.put("code", 200);
        successful.put("msg", "success");
        successful.put("toast", msg);
        UniLogUtils.e(successful.toJSONString());
        return successful;
    }

    /**
     * Code 201 marks failure; with a null callback the error is only logged.
     */
    private void getError(String msg, UniJSCallback callback) {
        JSONObject error = new JSONObject();
        error.put("code", 201);
        error.put("msg", msg);
        UniLogUtils.e(error.toJSONString());
        if (callback != null) {
            callback.invoke(error);
        }
    }

    /**
     * 通过mac地址 查找出来连接设备
     *
     * @param mac
     * @return
     */
    private BleConnectBean getBleConnectBeanForMac(String mac) {
        // Linear search over the map that skips null values. If two types hold the same MAC,
        // HashMap iteration order decides which bean is returned.
        for (String s : devConnectMap.keySet()) {
            BleConnectBean value = devConnectMap.get(s);
            if (value != null) {
                if (value.getAddress().equals(mac)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Except in setDevList, callers pass a bean already stored under its own type name and changed
     * in place, so the put writes the same object back.
     */
    private void setConnectData(String devType, BleConnectBean value) {
        devConnectMap.put(devType, value);
    }


    /**
     * Runs the same steps as the granted branch of init, after the user grants the request.
     */
    @Override
    public void onPermissionsSuccess() {
        isStart = true;
        //初始化扫描器
        initScan();
        if (initJsCallback != null) {
            initJsCallback.invoke(getSuccessful("定位权限授权成功"));
        }
    }

    /**
     * Reports the refusal by toast and as an error on initJsCallback. mBleManager stays unset, so
     * scanning cannot start.
     */
    @Override
    public void onPermissionsFail() {
        if (mUniSDKInstance != null) {
            toast("权限拒绝了!");
        }
        if (initJsCallback != null) {
            getError("权限拒绝了", initJsCallback);
        }
    }


    /**
     * Request code shared by the goECGActivity launch and the check in onActivityResult.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * Called when Bluetooth turns on at initScan's request; it starts the automatic scan loop.
     */
    @Override
    public void onBleOpen() {
        UniLogUtils.e("onBleOpen");
        bleScan();
    }


    /**
     * Runs on the main looper. Only the first message ever handled can write. A Message built with
     * new Message() has what set to 0, so the one posted from onCharacteristicChanged qualifies,
     * and after it first stays false.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (first) {
                if (msg.what == 0) {
                    String mac = (String) msg.obj;
                    byte[] timeCommand = getUrineSendHex(2);
                    write(mac, timeCommand);
                }
                first = false;
            }
        }
    };

    /**
     * Builds a command frame by type. Type 2 is built from the current time; 9, 10, 3, 4 and 5 are
     * fixed frames. Any other value, such as the 1 sent from onIndicateSuccess, falls through to
     * the final fixed frame.
     */
    public static byte[] getUrineSendHex(int type) {
        // The time fields come from a yy-MM-dd-HH-mm string split on dashes, so the year has two
        // digits and each field fits in a byte.
        String currentDateTime = ZTimeTool.getCurrentDateTime("yy-MM-dd-HH-mm");
        String[] split = currentDateTime.split("-");
        //年
        byte byteYear = (byte) Integer.parseInt(split[0]);
        //月
        byte byteMonth = (byte) Integer.parseInt(split[1]);
        //日
        byte byteDay = (byte) Integer.parseInt(split[2]);
        //时
        byte byteHour = (byte) Integer.parseInt(split[3]);
        //分
        byte byteMinute = (byte) Integer.parseInt(split[4]);

        // Holds the five time bytes in year, month, day, hour, minute order; in the type 2 frame
        // they follow the six-byte header.
        byte[] dataTime = {byteYear, byteMonth, byteDay, byteHour, byteMinute};
        switch (type) {
            case 9:
                return ZHexUtil.hexStringToBytes("938e0400080915");
            case 2:
                //校验位 = 17 + 指令类型 + 时间各字段之和
                byte checkByte = (byte) (17 + type + byteYear + byteMonth + byteDay + byteHour + byteMinute);
                // The byte cast keeps the sum modulo 256: a total of 300 gives 44, hex 2c. The hex
                // round trip gives back that same byte.
                String checkHex = ZHexUtil.encodeHexStr(new byte[]{checkByte});
                Log.e("bingo", "checkHex->" + checkHex);
                byte[] hexBytes = ZHexUtil.hexStringToBytes(checkHex);
                // Header with the command type in its last byte. The finished frame is 6 header
                // bytes, 5 time bytes and the check byte, 12 bytes in all.
                byte[] idBig = {(byte) 0x93, (byte) 0x8e, 0x09, 0x00, 0x08, (byte) type};
                byte[] sendHex = ArraysUtils.addArrays(idBig, dataTime);
                String sendHexStr = ZHexUtil.encodeHexStr(ArraysUtils.addArrays(sendHex, hexBytes));
                Log.e("bingo", "hexSend->" + sendHexStr);
                return ZHexUtil.hexStringToBytes(sendHexStr);
            case 10:
                return ZHexUtil.hexStringToBytes("938e0500080b0018");
            case 3:
                return ZHexUtil.hexStringToBytes("938e040008030f");
            case 4:
                return ZHexUtil.hexStringToBytes("938e040008" + "04" + "10");
            case 5:
                return ZHexUtil.hexStringToBytes("938e0400080511");
        }
        return ZHexUtil.hexStringToBytes("938E08000801434f4e5445");
    }

    /**
     * Dispatches by type name to getSugarData, getTempData or getPressureData, and each of these
     * checks its own frame codes.
     */
    private void showBiolandContent(byte[] value, BleConnectBean bleConnectBean) {
        switch (bleConnectBean.getTypeName()) {
            case "Bioland-BGM":
                getSugarData(value, bleConnectBean);
                break;
            case "Bioland-IT":
                getTempData(value, bleConnectBean);
                break;
            case "Bioland-BPM":
                getPressureData(value, bleConnectBean);
                break;
        }
    }

    /**
     * Resets the eleven entries with empty values before each parse, so any entry this frame does
     * not set goes to JS as empty text.
     */
    private void initEMPList() {
        bleValueBeanList.clear();
        bleValueBeanList.add(new BleValueBean("白细胞（LEU）", "", "", "LEU"));
        bleValueBeanList.add(new BleValueBean("亚硝酸盐（NIT）", "", "", "NIT"));
        bleValueBeanList.add(new BleValueBean("尿胆原（UBG）", "", "mg/dl", "UBG"));
        bleValueBeanList.add(new BleValueBean("蛋白质（PRO）", "", "", "PRO"));
        bleValueBeanList.add(new BleValueBean("酸碱度（PH）", "", "", "PH"));
        bleValueBeanList.add(new BleValueBean("潜血（BLD）", "", "", "BLD"));
        bleValueBeanList.add(new BleValueBean("比重（SG）", "", "", "SG"));
        bleValueBeanList.add(new BleValueBean("酮体（KET）", "", "", "KET"));
        bleValueBeanList.add(new BleValueBean("胆红素（BIL）", "", "", "BIL"));
        bleValueBeanList.add(new BleValueBean("葡萄糖（GLU）", "", "", "GLU"));
        bleValueBeanList.add(new BleValueBean("维生素C（VC）", "", "", "VC"));
    }

    /**
     * Parses only frames whose byte 5 is 0x04 and whose hex text has at least 36 characters.
     * Frames whose byte 5 is 0x01 are acted on in onCharacteristicChanged instead.
     */
    private void showUrineContent(String mac, byte[] data) {
        if (data == null) return;
        if (data.length <= 5) return;
        byte address = data[5];
        Log.e("bingo", address + "");
        if (address != 0x04) return;
        String s = ZHexUtil.bytes2HexString(data, data.length);
        Log.e("bingo", s + "");
        if (s == null || s.length() < 36) return;
        // Characters 20 to 35 form four 4-character groups that hold the results.
        String substring = s.substring(20, 36);
        Log.e("bingo", substring + "");
        String[] strings = new String[4];
        // Group i is characters 4i to 4i+3 of substring; group 2, for example, is characters 8 to
        // 11. Each group is converted to a bit string and reversed before fields are cut out of
        // it.
        for (int i = 0; i < 4; i++) {
            String s1 = substring.substring((i) * 4, 4 + i * 4);
            String binary = ZDigitalTransTool.hexStringToBinary(s1);
            binary = StringUtil.reverseString(binary);
            strings[i] = binary;
        }
        //将值都设置为空
        initEMPList();
        // Only groups 1 to 3 set values: group 1 gives LEU; group 2 gives NIT, UBG, PRO, PH and
        // BLD; group 3 gives SG, KET, BIL, GLU and VC. Each value is a 3-bit field mapped through
        // getDataMapValue.
        for (int i = 0; i < 4; i++) {
            String leu, bld, vc, ph, pro, idx, ket, bil, glu, sg, ubg, nit;
            switch (i) {
                case 0:
                    idx = strings[i].substring(0, 6);
                    leu = strings[i].substring(7, 10);
                    nit = strings[i].substring(11, 15);
                    break;
                case 1:
                    idx = strings[i].substring(0, 4);
                    ubg = strings[i].substring(5, 10);
                    leu = strings[i].substring(11, 14);
                    setBeanByType("LEU", getDataMapValue("LEU", leu));
                    break;
                case 2:
                    nit = strings[i].substring(0, 3);
                    ubg = strings[i].substring(3, 6);
                    pro = strings[i].substring(6, 9);
                    ph = strings[i].substring(9, 12);
                    bld = strings[i].substring(12, 15);
                    setBeanByType("NIT", getDataMapValue("NIT", nit));
                    setBeanByType("UBG", getDataMapValue("UBG", ubg));
                    setBeanByType("PRO", getDataMapValue("PRO", pro));
                    setBeanByType("PH", getDataMapValue("PH", ph));
                    setBeanByType("BLD", getDataMapValue("BLD", bld));
                    break;
                case 3:
                    sg = strings[i].substring(0, 3);
                    ket = strings[i].substring(3, 6);
                    bil = strings[i].substring(6, 9);
                    glu = strings[i].substring(9, 12);
                    vc = strings[i].substring(12, 15);
                    setBeanByType("SG", getDataMapValue("SG", sg));
                    setBeanByType("KET", getDataMapValue("KET", ket));
                    setBeanByType("BIL", getDataMapValue("BIL", bil));
                    setBeanByType("GLU", getDataMapValue("GLU", glu));
                    setBeanByType("VC", getDataMapValue("VC", vc));
                    break;
            }
        }
        // Each entry's value goes under its value type, and devType and the raw result hex are
        // added, all in one getBleValue event.
        Map<String, Object> paramsMap = new HashMap<>();
        for (BleValueBean bleValueBean : bleValueBeanList) {
            Log.e("bingo", bleValueBean.getValueType() + "=" + bleValueBean.getValue());
            paramsMap.put(bleValueBean.getValueType(), bleValueBean.getValue());
        }
        // The MAC comes from a bean found in onCharacteristicChanged, so this lookup finds it.
        paramsMap.put("devType", getBleConnectBeanForMac(mac).getTypeName());
        paramsMap.put("dataHex", substring);
        sendDataToUi(paramsMap);
    }

    /**
     * Ignores text without a W. For every frame that has one, "$11" is written back before
     * parsing.
     */
    private void showWeightAndHeightContent(String mac, byte[] data) {
        String s = ZDigitalTransTool.bytetoString(data);
        if (!s.contains("W")) return;
        Log.e("bingo", "2222" + s);
        write(mac, "$11".getBytes());
        // Example: "W:065.5 H:170.0" gives groups 065.5 and 170.0, which are trimmed to 65.5 and
        // 170.0, so value is "65.5-170.0". Group 1 is greedy and runs to the last " H:" in the
        // text.
        Pattern pattern = Pattern.compile("W:([0-9].*) H:([0-9].*)");
        try {
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("weight", getWeightAndHighByString(matcher.group(1)));
                paramsMap.put("high", getWeightAndHighByString(matcher.group(2)));
                paramsMap.put("devType", getBleConnectBeanForMac(mac).getTypeName());
                paramsMap.put("value", getWeightAndHighByString(matcher.group(1)) + "-" + getWeightAndHighByString(matcher.group(2)));
                sendDataToUi(paramsMap);
            }
        } catch (Exception e) {
            Log.e("bingo", e.toString());
        }


    }

    /**
     * Contast.dataMap must hold every type passed here, because a missing one throws from
     * requireNonNull. The bit string becomes an index, and an index outside the table gives empty
     * text.
     */
    private String getDataMapValue(String type, String binary) {
        String[] values = Objects.requireNonNull(Contast.dataMap.get(type));
        int index = ZDigitalTransTool.reverseBinaryToAlgorism(binary);
        return index >= 0 && index < values.length ? values[index] : "";
    }

    /**
     * Strips leading zeros: "0070" gives "70" and "0.5" gives ".5". A string of only zeros, or an
     * empty string, is returned unchanged because index stays 0.
     */
    private String getWeightAndHighByString(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '0') {
                index = i;
                break;
            }
        }
        return value.substring(index);
    }

    /**
     * Sets every entry whose value type equals type; an unknown type changes nothing.
     */
    private void setBeanByType(String type, String value) {
        Log.e("bingo", type);
        for (BleValueBean bleValueBean : bleValueBeanList) {
            if (bleValueBean.getValueType().equals(type)) {
                bleValueBean.setValue(value);
            }
        }
    }

    /**
     * Needs 0x55 at byte 0. Code 0x03 carries the reading in bytes 9 and 10, low byte first. Code
     * 0x05 ends the transfer: it clears the sent flag and fires onMeasureStatus false.
     */
    private void getSugarData(byte[] value, BleConnectBean bleConnectBean) {
        if (value == null) return;
        if (value[0] != 0x55) return;
        byte code = value[2];
        if (code == 0x03) { //数据包
            // Byte 10 is read, so the frame needs at least 11 bytes.
            if (value.length <= 10) return;
            // Byte 10 comes first in the hex text, so it is the high byte. Example: byte 9 of 0x6C
            // and byte 10 of 0x00 give "006c", which is 108, and 108 / 18.0 = 6.0.
            String data_0 = ZHexUtil.encodeHexStr(new byte[]{value[10], value[9]});
            Integer mg = Integer.valueOf(data_0, 16);
            double mmol = mg / 18.0;
            String value1 = StringUtil.formatTo1(mmol);
            // Only the first reading per transfer is sent. The flag is set even when nothing is
            // sent, so repeated 0x03 frames are dropped until 0x05 arrives.
            if (!bleConnectBean.isGetResult()) {
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("value", value1);
                paramsMap.put("devType", getBleConnectBeanForMac(bleConnectBean.getAddress()).getTypeName());
                sendDataToUi(paramsMap);
            }
            bleConnectBean.setGetResult(true);
        } else if (code == 0x05) {
            bleConnectBean.setGetResult(false);
            putMeasureStatus(false, bleConnectBean);
        }
    }

    /**
     * The length, the 0x55 header and code 0x00 are checked before bytes 8 to 16 are copied out as
     * text and byte 4 is mapped through getTypeStr.
     */
    private void getBleInfo(byte[] value, BleConnectBean bleConnectBean) {
        if (value == null) return;
        if (value.length != 18 && value.length != 15) {
            return;
        }
        if (value[0] != 0x55) return;
        if (value[2] != 0x00) return;
        byte[] bytes = new byte[9];
        System.arraycopy(value, 8, bytes, 0, 9);
        String s = ZDigitalTransTool.bytetoString(bytes);
        byte type = value[4];
        String typeStr = getTypeStr(type);
    }

    /**
     * Uses the same 0x55 header and codes as getSugarData, but sends every 0x03 frame, with no
     * sent flag.
     */
    private void getTempData(byte[] value, BleConnectBean bleConnectBean) {
        if (value == null) return;
        if (value[0] != 0x55) return;
        byte code = value[2];
        if (code == 0x03) { //数据包
            if (value.length <= 10) return;
            byte[] bytes1 = {value[10], value[9]};
            // Example: byte 9 of 0x6A and byte 10 of 0x0E give "0e6a", which is 3690, and 3690 /
            // 100.0 = 36.9 before formatting to one decimal.
            int value9And10 = Integer.valueOf(ZHexUtil.encodeHexStr(bytes1), 16);
            Log.e("zdw", "value --" + value9And10);
            String temperature = StringUtil.formatTo1ROUNDDOWN(value9And10 / 100.0);
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("value", temperature);
            paramsMap.put("devType", getBleConnectBeanForMac(bleConnectBean.getAddress()).getTypeName());
            sendDataToUi(paramsMap);
        } else if (code == 0x05) { //接收完成
            Log.e("zdw", getString(R.string.receive_finish));
        }
    }

    /**
     * Returns null when the context is not an Activity; callers that concatenate the result then
     * get the text "null".
     */
    private String getString(int resId) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            return mUniSDKInstance.getContext().getString(resId);
        }
        return null;

    }


    /**
     * Bytes 5 and 6 hold the pressure, low byte first; any value above 0 sends onMeasureStatus
     * true.
     */
    private void setPreValue(byte[] value, BleConnectBean bleConnectBean) {
        byte[] bytes = {value[6], value[5]};
        try {
            int pressure = Integer.valueOf(ZHexUtil.encodeHexStr(bytes), 16);
            if (pressure > 0) {
                putMeasureStatus(true, bleConnectBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends onMeasureStatus with the type and a flag. The flag is true after a positive
     * pre-reading, and false when a 14-byte 0x03 frame or the glucose end code 0x05 arrives.
     */
    private void putMeasureStatus(boolean status, BleConnectBean bleConnectBean) {
        Map<String, Object> data = new HashMap<>();
        data.put("devType", bleConnectBean.getTypeName());
        data.put("status", status);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("data", data);
        mUniSDKInstance.fireGlobalEventCallback("onMeasureStatus", paramsMap);
    }

    /**
     * Dispatches on byte 2 and needs an exact length per code: 5 bytes for 0xEE, 8 for 0x02 and 14
     * for 0x03. Any other length or code is ignored.
     */
    private void getPressureData(byte[] value, BleConnectBean bleConnectBean) {
        if (value == null) return;
        if (value.length < 3) return;
        byte code = value[2];
        switch (code) { //功能码
            // The cast is needed because 0xEE is outside the byte range, and without it the case
            // label would not compile.
            case (byte) 0xEE: //发生错误
                if (value.length != 5) return;
                Toast.makeText(mUniSDKInstance.getContext(), R.string.error_hint, Toast.LENGTH_SHORT).show();
                // Marks a result as received, so a later 0x03 frame on this connection is not
                // sent.
                bleConnectBean.setGetResult(true);
                setConnectData(bleConnectBean.getTypeName(), bleConnectBean);
                break;
            case 0x02: //初测值
                if (value.length != 8) return;
                setPreValue(value, bleConnectBean);
                break;
            case 0x03: //测量结果
                if (value.length != 14) return;
                try {
                    // The measuring flag goes false for every 14-byte result frame, history
                    // included, before the reading is parsed.
                    putMeasureStatus(false, bleConnectBean);

                    byte value8 = value[8];
                    byte[] bytes1 = {value[10], value[9]};
                    // Example: bytes 9, 10, 11 and 12 of 0x78, 0x00, 0x50 and 0x48 give 120, 80
                    // and 72, sent as value "72-120-80" in heart-high-low order.
                    String value9And10 = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(bytes1), 16));//高压 收缩压
                    String value11 = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(new byte[]{value[11]}), 16));//低压 舒张压
                    String value12 = String.valueOf(Integer.valueOf(ZHexUtil.encodeHexStr(new byte[]{value[12]}), 16));//心跳
                    // Byte 8 of 0x00 or 0x01 marks a current reading; other values are only
                    // logged.
                    if (value8 == 0x00 || value8 == 0x01) {
                        if (!bleConnectBean.isGetResult()) {//防止重复收取
                            // The flag is cleared again only in onIndicateSuccess, setDevList or
                            // destroy, so one result is sent per connection.
                            bleConnectBean.setGetResult(true);
                            Map<String, Object> paramsMap = new HashMap<>();
                            paramsMap.put("heart", value12);
                            paramsMap.put("highPressure", value9And10);
                            paramsMap.put("lowPressure", value11);
                            paramsMap.put("value", value12 + "-" + value9And10 + "-" + value11);
                            paramsMap.put("devType", getBleConnectBeanForMac(bleConnectBean.getAddress()).getTypeName());
                            sendDataToUi(paramsMap);
                        }
                    } else {
                        Log.e("zdw007", "历史记录");
                    }
                } catch (Exception e) {
                    Log.e("zdw007", e.toString());
                }
                break;
        }

    }


    /**
     * Maps the type byte to a string resource or a literal. 0x01 and 0x03 share one, and any other
     * byte gives empty text.
     */
    private String getTypeStr(byte value4) {
        switch (value4) {
            case 0x00:
                return getString(R.string.apple);
            case 0x01:
            case 0x03:
                return getString(R.string.bioland);
            case 0x02:
                return getString(R.string.haier);
            case 0x04:
                return getString(R.string.xiaomi);
            case 0x05:
                return getString(R.string.daotong);
            case 0x06:
                return "KANWEI";
            default:
                return "";
        }
    }

    /**
     * Clears the sent flag for the new subscription, waits 500 ms on the calling thread, then
     * writes the type's start command. For the type handled by showUrineContent, a 5 s timer then
     * reports SEND_FAIL unless onCharacteristicChanged cancels it on a reply whose byte 5 is 0x01.
     */
    @Override
    public void onIndicateSuccess(String mac) {
        BleConnectBean bleConnectBeanForMac = getBleConnectBeanForMac(mac);
        bleConnectBeanForMac.setGetResult(false);
        setConnectData(bleConnectBeanForMac.getTypeName(), bleConnectBeanForMac);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        switch (bleConnectBeanForMac.getTypeName()) {
            case "Bioland-BGM":
            case "Bioland-BPM":
            case "Bioland-IT":
                // The three types that share the first service UUID also share ZDataUtil's command
                // 0; the log line only prints it.
                byte[] bytes_00 = ZHexUtil.hexStringToBytes(ZDataUtil.getSendHex(0));
                Log.e("zdw", "ZDataUtil.getSendHex  data_00->" + Arrays.toString(ZHexUtil.setStr(ZHexUtil.bytes2HexString(bytes_00, bytes_00.length))));
                write(bleConnectBeanForMac.getAddress(), bytes_00);
                break;
            case "SH":
                write(bleConnectBeanForMac.getAddress(), "$11".getBytes());
                break;
            case "EMP-Ui":
                write(bleConnectBeanForMac.getAddress(), getUrineSendHex(1));
                RxTimer.timer(5000, aLong -> {
                    bleConnectBeanForMac.setConnectStatus(ConnectType.SEND_FAIL.ordinal());
                    setConnectData(bleConnectBeanForMac.getTypeName(), bleConnectBeanForMac);
                    sendDevStatus(mac, ConnectType.SEND_FAIL.ordinal(), bleConnectBeanForMac.getTypeName());
                });
                break;
        }
    }

    @Override
    public void onIndicateFailure(int code, String mac) {
    }


    /**
     * Routes each notification by the bean's type name. Frames from the three shared-service types
     * must be longer than 3 bytes; they go to getBleInfo when byte 2 is 0 and to the value parsers
     * otherwise. The other two types go to showUrineContent and showWeightAndHeightContent.
     */
    @Override
    public void onCharacteristicChanged(byte[] value, String mac) {
        // Frames from a MAC that is no longer in devConnectMap are ignored.
        BleConnectBean beanForMac = getBleConnectBeanForMac(mac);
        if (beanForMac == null) return;
        switch (beanForMac.getTypeName()) {
            case "Bioland-BPM":
            case "Bioland-BGM":
            case "Bioland-IT":
                if (value.length <= 3) return;
                if (value[2] == 0) { //正常  后面是获取编号
                    getBleInfo(value, beanForMac);
                    return;
                }
                showBiolandContent(value, beanForMac);
                break;
            case "EMP-Ui":
                if (value.length > 5) {
                    // A reply with byte 5 of 0x01 answers the first command: it stops the
                    // SEND_FAIL timer, and 3 s later the handler writes the time command.
                    if (value[5] == 0x01) {
                        RxTimer.cancel();
                        Log.e("bingo", "准备写入2指令");
                        Message message = new Message();
                        message.obj = beanForMac.getAddress();
                        handler.sendMessageDelayed(message, 3000);
                    }
                }
                // Called for every frame of this type, including the 0x01 reply; showUrineContent
                // drops all but result frames.
                showUrineContent(beanForMac.getAddress(), value);
                break;
            case "SH":
                showWeightAndHeightContent(beanForMac.getAddress(), value);
                break;
        }
    }

    /**
     * Shows every parsed result as a toast and sends it to JS, wrapped under data, in a
     * getBleValue event.
     */
    private void sendDataToUi(Object data) {
        UniLogUtils.e("value=" + data.toString());
        toast(data.toString());
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("data", data);
        mUniSDKInstance.fireGlobalEventCallback("getBleValue", paramsMap);
    }


    /**
     * Needs mUniSDKInstance to be set, because the toast uses its context.
     */
    private void toast(String toast) {
        Toast.makeText(mUniSDKInstance.getContext(), toast, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onWriteSuccess(byte[] value) {
        Log.e("zdw", getString(R.string.write_data_ok) + Arrays.toString(value));
    }

    /**
     * Shows the failure code and the bytes that failed to write.
     */
    @Override
    public void onWriteFailure(int code, byte[] value) {
        Log.e("zdw", getString(R.string.write_data_error) + Arrays.toString(value));
        toast(getString(R.string.write_data_error) + "code=" + code + "  " + Arrays.toString(value));
    }


    /**
     * A grant reported by EasyPermissions runs the same setup as onPermissionsSuccess.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        UniLogUtils.e("onPermissionsGranted");
        onPermissionsSuccess();

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denials with a non-Activity context are ignored, so initJsCallback gets no answer in
        // that case.
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        toast("没有授权定位 无法开启蓝牙搜索,请重新授权!");
        onPermissionsFail();
    }

}
