/*
 * Bridges a uni-app page to Bluetooth LE measuring devices and to an external ECG activity, with
 * results sent back through global events and JS callbacks. JS configures device types and MAC
 * addresses, which are kept in devControlArray and devConnectMap. A repeating scan loop connects
 * any seen device whose address and advertised name match a configured bean. Each connection
 * subscribes to one characteristic and writes an opening command, and incoming frames are routed
 * by devType to parsers that fire "getBleValue". Location permission must be granted and initScan
 * must have created mBleManager before the scan, connect or write paths run.
 */
package com.example.test2;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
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
import com.example.test2.bean.BleConnectBean;
import com.example.test2.bean.BleValueBean;
import com.example.test2.bean.ConnectType;
import com.example.test2.bean.ReceiveDevListBean;
import com.example.test2.bean.ResultBean;
import com.example.test2.bean.UserMsgBean;
import com.example.test2.interFace.IBleConnectStatusListener;
import com.example.test2.interFace.IBleIndicateListener;
import com.example.test2.interFace.IBleScanListener;
import com.example.test2.interFace.IBleStateListener;
import com.example.test2.interFace.IBleUniCallListener;
import com.example.test2.interFace.IBleWriteListener;
import com.example.test2.interFace.IPermissionsListener;
import com.example.test2.util.ArraysUtils;
import com.example.test2.util.FileUtils;
import com.example.test2.util.ImageUtils;
import com.example.test2.util.RxTimer;
import com.example.test2.util.StringUtil;
import com.example.test2.util.ZBleManager;
import com.example.test2.util.ZDataUtil;
import com.example.test2.util.ZDigitalTransTool;
import com.example.test2.util.ZHexUtil;
import com.example.test2.util.ZTimeTool;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The class implements the Bluetooth listener interfaces so it can pass itself as the callback to
 * ZBleManager in openBluetooth, indicate and write. It also implements
 * EasyPermissions.PermissionCallbacks so permission results come back to it.
 */
public class BluetoothUtilModule extends UniDestroyableModule implements IPermissionsListener, IBleStateListener, IBleIndicateListener, IBleWriteListener, IBleUniCallListener, EasyPermissions.PermissionCallbacks {
    /**
     * Keeps the callback in initJsCallback so a later permission result can still reply to this
     * call. If the permissions are already held, it initialises Bluetooth and replies at once.
     * Otherwise it asks for them with request code 0, and the answer arrives through
     * onRequestPermissionsResult and then onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, final UniJSCallback Callback) {
        UniLogUtils.e("初始化-->" + Build.VERSION.SDK_INT);
        initJsCallback = Callback;

        if (EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), pPerms)) {
            isStart = true;
            initScan();
            if (Callback != null) {
                Callback.invoke(getSuccessful("定位权限授权成功,开始搜索"));
            }
        } else {
            EasyPermissions.requestPermissions((Activity) mUniSDKInstance.getContext(), "定位权限授权失败,请重新授权", 0, pPerms);
        }
    }

    /**
     * Hands the system result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this object.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Runs the same permission check as init when the host activity is created, but has no JS
     * callback to answer. A granted result still reaches JS through initJsCallback, if init has
     * set it.
     */
    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        toast("onActivityCreate");
        if (EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), pPerms)) {
            isStart = true;
            initScan();
        } else {
            EasyPermissions.requestPermissions((Activity) mUniSDKInstance.getContext(), "定位权限授权失败,请重新授权", 0, pPerms);
        }
    }

    /**
     * Stays null until initScan runs. bleScan checks it for null, but startBleScan, stopScan,
     * startAutoScan and disConnectAll call it directly, so initScan must have run first.
     */
    private ZBleManager mBleManager;
    private boolean isStart = false;
    /**
     * Guards bleScan: while this is true, bleScan returns at once. The scan callbacks and stopScan
     * set it to true; onScanStop, startAutoScan and onActivityResume set it back to false.
     */
    private boolean isScanning = false;

    /**
     * Maps each configured devType to its bean. A null value means the type is known but has no
     * MAC address yet, so it is skipped by every loop over the map and by every MAC lookup.
     */
    HashMap<String, BleConnectBean> devConnectMap = new HashMap<>();

    /**
     * Read and written only by pushSameBleDev, which groups found devices by their advertised
     * name.
     */
    Map<String, ArrayList<ResultBean>> devTypeMap = new HashMap<>();


    /**
     * Rebuilt by initEMPList for each urine-result frame and filled by setBeanByType before the
     * values are sent to JS.
     */
    private ArrayList<BleValueBean> bleValueBeanList = new ArrayList<>();

    /**
     * Writes a null bean for every configured type, so any existing bean for those types is
     * replaced by null.
     */
    private void initBleConnectData() {
        for (String devType : devControlArray) {
            devConnectMap.put(devType, null);
        }
    }

    /**
     * Creates the singleton manager and binds it to the page context. If Bluetooth is supported
     * but off, it asks to turn it on with this object as the listener, so onBleOpen later starts
     * the scan loop. If Bluetooth is already on, no scan is started here.
     */
    private void initScan() {
        mBleManager = ZBleManager.getInstance();
        mBleManager.initBle(mUniSDKInstance.getContext());
        if (mBleManager.isSupportBle()) {
            if (!mBleManager.isBlueOpen()) {
                mBleManager.openBluetooth(this);
            }
        } else {
            toast("当前设备不支持");
        }
    }

    /**
     * Returns true only when the device has no BLE support, after showing a toast. When BLE is
     * supported it returns false whether or not Bluetooth is on. If Bluetooth is off, it also asks
     * to turn it on and runs action once the onBleOpen callback fires.
     */
    public boolean inSupportBle(Action action) {
        if (mBleManager.isSupportBle()) {
            if (!mBleManager.isBlueOpen()) {
                mBleManager.openBluetooth(new IBleStateListener() {
                    @Override
                    public void onBleOpen() {
                        try {
                            if (action != null) {
                                action.run();
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
            }
            return false;
        } else {
            toast("当前设备不支持");
        }
        return true;
    }

    /**
     * Runs a manual discovery scan, separate from the automatic connect loop. It first stops that
     * loop and drops all connections, then reports each new matching address through
     * "onDeviceFounded". Scan progress goes out through sendOnceScan.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void startBleScan(JSONObject options, final UniJSCallback Callback) {
        // If Bluetooth had to be switched on, this lambda runs startBleScan again with the same
        // arguments once it is on. The current call also continues, because inSupportBle returns
        // false in that case.
        if (inSupportBle(() -> {
            startBleScan(options, Callback);
        })) {
            return;
        }
        if (Callback != null) {
            Callback.invoke(getSuccessful("开始搜索"));
        }
        // Entries in the caller's "list" count as already reported, so those addresses never fire
        // "onDeviceFounded" in this run. options must hold a "list" array, because its size is
        // read without a null check.
        searchResultArrayList.clear();
        JSONArray jsonArray = options.getJSONArray("list");
        for (int i = 0; i < jsonArray.size(); i++) {
            String str = jsonArray.getString(i);
            if (!str.equals("")) {
                searchResultArrayList.add(str);
            }
        }

        // -1 is sent before the scan starts, so JS gets a marker ahead of the 0, 1, 2 and 3 codes
        // sent by the scan callbacks.
        sendOnceScan(-1);
        UniLogUtils.e("开始搜索 ");
        // Cancelling here also leaves isScanning true, so bleScan's loop does not start again
        // while this manual scan runs.
        stopScan(options, Callback);
        disConnectAll();
        mBleManager.scan(new IBleScanListener() {
            @Override
            public void onScanStarted() {
                Log.e("devlog", "---onScanStarted-------");
                Log.e("devlog", "onScanStarted");
                sendOnceScan(0);
            }

            @Override
            public void onScanCanceled() {
                Log.e("devlog", "---onScanCanceled-------");
                sendOnceScan(1);
            }

            @Override
            public void onScanStop() {
                Log.e("devlog", "---onScanStop-------");
                Log.e("devlog", "onScanFinished");
                sendOnceScan(2);
            }

            @Override
            public void onDeviceFounded(SearchResult result) {
                // Code 3 is sent for every result, before the null, signal-strength and name
                // filters below.
                sendOnceScan(3);

                if (result == null) {
                    return;
                }
                // A result with rssi 0 is dropped without further checks.
                if (result.rssi == 0) {
                    return;
                }
                // s counts the configured types that do not appear in the advertised name. The
                // result is kept only if at least one type is a substring of the name. For
                // example, with ["SH","EMP-Ui"] and the name "SH-01", s is 1, not 2, so the result
                // is kept. An empty type list gives s = 0 = size, which drops every result.
                int s = 0;
                for (String devType : devControlArray) {
                    if (!result.getName().contains(devType))
                        s++;
                }
                if (s == devControlArray.size()) {
                    return;
                }
                UniLogUtils.e("onDeviceFounded---> devType:" + result.getName() + "  mac:" + result.getAddress());
                // Each address is reported at most once per startBleScan call. devType is the
                // first configured type, in list order, that appears in the name.
                if (!searchResultArrayList.contains(result.getAddress())) {
                    searchResultArrayList.add(result.getAddress());
                    String devType = devControlArray.stream().filter(o -> result.getName().contains(o)).findFirst().orElse("");
                    Map<String, Object> map = new HashMap<>();
                    map.put("mac", result.getAddress());
                    map.put("devType", devType);
                    UniLogUtils.e(map.toString());
                    mUniSDKInstance.fireGlobalEventCallback("onDeviceFounded", map);
                }
            }
        });
    }

    /**
     * Read and cleared by the handler, which acts only on the first message it ever receives.
     * Nothing in this class sets it back to true.
     */
    boolean first = true;


    /**
     * Runs the automatic connect loop. It does nothing without the location permissions, while
     * isScanning is true, or before mBleManager exists. Each pass waits 500 ms and then starts a
     * scan. When that scan stops, onScanStop clears isScanning and calls bleScan again, so scans
     * repeat until something leaves isScanning set.
     */
    private void bleScan() {
        if (!EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), pPerms)) {
            return;
        }
        if (isScanning) {
            return;
        }
        if (mBleManager == null)
            return;
        UniLogUtils.e("bleScan");
        // The timer fires once after 500 ms. The subscriber runs on the main thread, so
        // mBleManager.scan is always called from there.
        Flowable.timer(500, TimeUnit.MILLISECONDS).distinct().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                UniLogUtils.e("进入循环");
                mBleManager.scan(new IBleScanListener() {
                    @Override
                    public void onScanStarted() {
                        Log.e("devlog", "---onScanStarted-------");
                        isScanning = true;
                        Log.e("devlog", "onScanStarted");
                    }

                    @Override
                    public void onScanCanceled() {
                        Log.e("devlog", "---onScanCanceled-------");
                        // A cancelled scan also sets isScanning to true, so the loop does not
                        // restart from here. Only onScanStop schedules the next pass.
                        isScanning = true;
                    }

                    @Override
                    public void onScanStop() {
                        Log.e("devlog", "---onScanStop-------");
                        isScanning = false;
                        // Starts the next pass of the loop. The 500 ms delay inside bleScan spaces
                        // successive scans apart.
                        bleScan();
                        Log.e("devlog", "onScanFinished");
                    }

                    @Override
                    public void onDeviceFounded(SearchResult result) {
                        if (result == null) {
                            return;
                        }
                        if (result.rssi == 0) {
                            return;
                        }
                        int s = 0;
                        for (String devType : devControlArray) {
                            if (!result.getName().contains(devType))
                                s++;
                        }
                        if (s == devControlArray.size()) {
                            return;
                        }
                        String devType = devControlArray.stream().filter(o -> result.getName().contains(o)).findFirst().orElse("");
                        // The device is connected only if its address already belongs to a
                        // configured bean, set by setDevList or switchBleDev. autoConnect then
                        // also needs the bean stored under the type taken from the name to hold
                        // that same address. For example, "SH" set to address A, found as "SH-x"
                        // at A, leads to autoConnect(A, "SH").
                        BleConnectBean bean = getBleConnectBeanForMac(result.getAddress());
                        if (bean != null && !devType.equals("")) {
                            autoConnect(bean.getAddress(), devType);
                        } else {
                            UniLogUtils.e("bean is " + (bean != null) + "    devControlArray is contains " + !devType.equals(""));

                        }
                    }
                });
            }
        }, e -> {
            UniLogUtils.e("throwable =" + e.toString());
        });
    }

    /**
     * Groups found devices by advertised name, adding a ResultBean only for an address not yet in
     * that name's list. The connect flag is read from devConnectMap by the name, so it is true
     * only when the name equals a configured type exactly. The whole map is sent to JS on every
     * call.
     */
    private void pushSameBleDev(SearchResult result) {
        BleConnectBean bean = devConnectMap.get(result.getName());
        ArrayList<ResultBean> list = devTypeMap.get(result.getName());
        if (list == null) {
            list = new ArrayList<>();
            list.add(new ResultBean(result.getAddress(), bean != null ? bean.isConnect() : false));
        } else {
            if (!list.stream().filter(o -> o.getMac().equals(result.getAddress())).findFirst().isPresent()) {
                list.add(new ResultBean(result.getAddress(), bean != null ? bean.isConnect() : false));
            }
        }
        devTypeMap.put(result.getName(), list);
        Map<String, Object> map = new HashMap<>();
        map.put("data", devTypeMap);
        mUniSDKInstance.fireGlobalEventCallback("onDeviceListFounded", map);
    }

    /**
     * Sends JS the scan phase as "type": -1 before starting, 0 started, 1 cancelled, 2 stopped,
     * and 3 for each device result.
     */
    private void sendOnceScan(int type) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        mUniSDKInstance.fireGlobalEventCallback("onceScanType", map);
    }

    /**
     * Rejects the request only when both values are empty strings or both are null, then defers to
     * autoConnect. autoConnect silently ignores a pair with no matching bean, and the callback is
     * invoked only on rejection.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void connectDev(JSONObject options, final UniJSCallback Callback) {
        String mac = options.getString("address");
        String devType = options.getString("devType");
        if ("".equals(mac) && "".equals(devType) || (devType == null && mac == null)) {
            getError("mac and devType is null", Callback);
            return;
        }
        autoConnect(mac, devType);


    }

    /**
     * Each entry is read as a ReceiveDevListBean. Every entry's devType goes into devControlArray,
     * even one with no MAC address. Callback must not be null, because both outcomes invoke it.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void setDevList(JSONObject options, final UniJSCallback Callback) {
        JSONArray devList = options.getJSONArray("devList");
        UniLogUtils.e("devList" + devList.toJSONString());
        // Both maps are rebuilt from scratch, after the old list's meters are dropped. Only entries
        // with a non-empty mac get a bean, and a repeated devType keeps the last one.
        disConnectAll();
        devControlArray.clear();
        devConnectMap.clear();
        for (int i = 0; i < devList.size(); i++) {
            ReceiveDevListBean value = devList.getObject(i, ReceiveDevListBean.class);
            UniLogUtils.e("value-->" + value.devName + "  " + value.devType + "  " + "".equals(value.mac));
            devControlArray.add(value.devType);
            if (value.mac != null && !value.mac.equals("")) {
                BleConnectBean bean = new BleConnectBean(value.mac);
                bean.setTypeName(value.devType);
                setConnectData(value.devType, bean);
            }
        }

        // Success is reported before the connections are dropped and the automatic loop restarts.
        // startAutoScan cancels any scan and clears isScanning, so bleScan is sure to run.
        if (devConnectMap.size() > 0) {
            Callback.invoke(getSuccessful("初始化成功!"));
            disConnectAll();
            startAutoScan(null, Callback);
        } else {
            getError("不能设置空的蓝牙列表,自动设置默认列表", Callback);
            // The default types are appended to the types just added from devList. devConnectMap
            // stays empty, so none of them can connect until a MAC address is set.
            devControlArray.addAll(Arrays.asList(Contast.BLE_DEVICE));
        }
    }

    /**
     * Clears both flags on each bean before asking the manager to disconnect. Clearing the connect
     * flag lets autoConnect connect the same device again later, and clearing the result flag lets
     * the next reading be sent.
     */
    private void disConnectAll() {
        if (devConnectMap.size() > 0) {
            devConnectMap.forEach((s, bean) -> {
                if (bean != null) {
                    bean.setConnect(false);
                    bean.setGetResult(false);
                    mBleManager.disConnectDevice(bean.getAddress());
                }
            });
        }
    }

    /**
     * Cancels any running scan and clears isScanning, so bleScan's guard lets the loop start again
     * even after stopScan.
     */
    @UniJSMethod(uiThread = true)
    public void startAutoScan(JSONObject options, final UniJSCallback Callback) {
        mBleManager.cancelScan();
        isScanning = false;
        bleScan();
    }

    /**
     * Leaves isScanning true after cancelling, which makes bleScan return early until
     * startAutoScan or onActivityResume clears it.
     */
    @UniJSMethod(uiThread = true)
    public void stopScan(JSONObject options, final UniJSCallback Callback) {
        mBleManager.cancelScan();
        isScanning = true;
    }

    /**
     * Holds the callback from the most recent init call. Permission results and ECG-activity
     * errors are reported through it, and nothing is reported if init was never called.
     */
    UniJSCallback initJsCallback;
    /**
     * onActivityResult compares requestCode against this value to pick out results from the ECG
     * activity.
     */
    public static int REQUEST_CODE = 1000;
    ArrayList<ResultBean> postList = new ArrayList<>();
    /**
     * Addresses already reported during the current startBleScan run. Each run clears it and seeds
     * it from the caller's list.
     */
    ArrayList<String> searchResultArrayList = new ArrayList<>();

    /**
     * ArrayList.remove and HashMap.remove do not throw for a missing key, so an unknown devType is
     * also reported as removed. The bean's device is not disconnected here.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void removeDev(JSONObject options, final UniJSCallback Callback) {
        String str = options.getString("devType");
        try {
            devControlArray.remove(str);
            devConnectMap.remove(str);
        } catch (Exception e) {
            getError("删除失败" + e.toString(), Callback);
        }
        Callback.invoke(getSuccessful("删除成功！"));
    }

    /**
     * Accepts only a type that is not already configured, compared by exact string equality. The
     * new type gets a null bean, so the scan loop does not connect it until a MAC address is set
     * through setDevList or switchBleDev.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void addDev(JSONObject options, final UniJSCallback Callback) {
        String str = options.getString("devType");
        String devType = devControlArray.stream().filter(o -> str.equals(o)).findAny().orElse("");
        if (devType.equals("")) {
            devControlArray.add(str);
            devConnectMap.put(str, null);
            Callback.invoke(getSuccessful("添加成功！"));
        } else {
            getError("已经有相同类型的设备不能再添加", Callback);
        }

    }

    /**
     * init, onActivityCreate and bleScan require both location permissions before scanning.
     */
    String[] pPerms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * An ordered list of type strings, each matched as a substring of advertised names. When
     * several match, the earlier entry wins.
     */
    ArrayList<String> devControlArray = new ArrayList<>();

    /**
     * Connects only when the bean stored for devType holds exactly this MAC address and is not
     * already flagged as connected. If either value is null, the call falls through to the bean
     * lookup and either finds no bean or fails the address comparison, so it does nothing.
     */
    private void autoConnect(String mac, String devType) {
        if ("".equals(mac) && "".equals(devType)) {
            UniLogUtils.e("mac and devType is null");
            return;
        }
        BleConnectBean bean = devConnectMap.get(devType);
        if (bean != null && bean.getAddress().equals(mac)) {
            if (bean.isConnect()) {
                return;
            }
            // The flag is set before the connection attempt, so repeated scan hits for the same
            // device do not start a second attempt. onConnectFail, onDisConnected, disConnectAll
            // and switchBleDev clear it.
            bean.setConnect(true);
            setConnectData(bean.getTypeName(), bean);
            connect(mac, bean);
        }
    }


    /**
     * onStartConnect updates the captured bean directly. The other callbacks look the bean up by
     * MAC address, so a result for an address no longer held by any bean changes nothing.
     */
    private void connect(String mac, BleConnectBean connectedBean) {
        mBleManager.connect(mac, new IBleConnectStatusListener() {
            @Override
            public void onStartConnect(String mac) {
                connectedBean.setConnectStatus(ConnectType.START.ordinal());
                setConnectData(connectedBean.getTypeName(), connectedBean);
                sendDevStatus(mac, ConnectType.START.ordinal(), connectedBean.getTypeName());
                Log.e("devlog", "---onStartConnect");
            }

            @Override
            public void onConnectFail(String mac) {
                Log.e("devlog", "---onConnectFail");
                BleConnectBean bean = getBleConnectBeanForMac(mac);
                if (bean != null) {
                    bean.setConnect(false);
                    bean.setConnectStatus(ConnectType.FAIL.ordinal());
                    setConnectData(bean.getTypeName(), bean);
                    sendDevStatus(mac, ConnectType.FAIL.ordinal(), bean.getTypeName());
                }
            }

            @Override
            public void onConnectSuccess(int code, BleGattProfile data, String mac) {
                Log.e("devlog", "---onConnectSuccess");
                BleConnectBean bean = getBleConnectBeanForMac(mac);
                if (bean != null) {
                    bean.setConnect(true);
                    bean.setConnectStatus(ConnectType.SUCCESS.ordinal());
                    setConnectData(bean.getTypeName(), bean);
                    // The characteristic subscription is requested before JS hears SUCCESS, and
                    // its result arrives later in onIndicateSuccess.
                    indicate(bean);
                    sendDevStatus(mac, ConnectType.SUCCESS.ordinal(), bean.getTypeName());
                }
            }

            @Override
            public void onDisConnected(String mac) {
                Log.e("devlog", "---onDisConnected   ====" + connectedBean.getTypeName());
                BleConnectBean bean = getBleConnectBeanForMac(mac);
                if (bean != null) {
                    bean.setConnect(false);
                    bean.setConnectStatus(ConnectType.DISCONNECT.ordinal());
                    setConnectData(bean.getTypeName(), bean);
                    sendDevStatus(mac, ConnectType.DISCONNECT.ordinal(), bean.getTypeName());
                }
                // After a disconnect the loop is restarted, so the device connects again when it
                // is next seen. This happens only if isScanning is false at this point.
                bleScan();
            }
        });
    }

    /**
     * status is a ConnectType ordinal, so reordering that enum changes the numbers JS receives in
     * "onConnectStatus".
     */
    private void sendDevStatus(String mac, int type, String devType) {
        Map<String, Object> map = new HashMap<>();
        map.put("devType", devType);
        map.put("mac", mac);
        map.put("status", type);
        UniLogUtils.e(map.toString());
        mUniSDKInstance.fireGlobalEventCallback("onConnectStatus", map);
    }


    /**
     * Picks the service and characteristic from the bean's type name. A type not listed keeps
     * empty strings, which are still passed to the manager. The result comes back to
     * onIndicateSuccess or onIndicateFailure on this object.
     */
    private void indicate(BleConnectBean bean) {
        String service = "";
        String read = "";
        Log.e("bingo", bean.getTypeName());
        switch (bean.getTypeName()) {
            case "SH":
                service = Contast.SH_SERVICE_PRIMARY;
                read = Contast.SH_CHARACTERISTIC_READABLE;
                break;
            case "EMP-Ui":
                service = Contast.UI_SERVICE_PRIMARY;
                read = Contast.UI_CHARACTERISTIC_READABLE;
                break;
            case "Bioland-IT":
            case "Bioland-BGM":
            case "Bioland-BPM":
                service = Contast.GATT_SERVICE_PRIMARY;
                read = Contast.CHARACTERISTIC_READABLE;
                break;
        }
        Log.e("bingo", "service==" + service + "   read" + read);
        mBleManager.indicate(bean.getAddress(), service, read, this);
    }

    /**
     * Uses the same type-to-service mapping as indicate, with the writable characteristic. It does
     * nothing when no bean holds this MAC address, and the result arrives at onWriteSuccess or
     * onWriteFailure.
     */
    private void write(String mac, byte[] data) {
        BleConnectBean bean = getBleConnectBeanForMac(mac);
        String service = "";
        String write = "";
        if (bean != null) {

            switch (bean.getTypeName()) {
                case "SH":
                    service = Contast.SH_SERVICE_PRIMARY;
                    write = Contast.SH_CHARACTERISTIC_WRITEABLE;

                    break;
                case "EMP-Ui":
                    service = Contast.UI_SERVICE_PRIMARY;
                    write = Contast.UI_CHARACTERISTIC_WRITEABLE;

                    break;
                case "Bioland-IT":
                case "Bioland-BGM":
                case "Bioland-BPM":
                    service = Contast.GATT_SERVICE_PRIMARY;
                    write = Contast.CHARACTERISTIC_WRITEABLE;

                    break;
            }
            mBleManager.write(mac, service, write, data, this);
        }
    }

    /**
     * Resets the flags and releases each configured device through the manager. devConnectMap and
     * devControlArray keep their entries.
     */
    @Override
    public void destroy() {
        UniLogUtils.e("destroy");
        devConnectMap.forEach((s, bean) -> {
            if (bean != null) {
                bean.setConnect(false);
                bean.setGetResult(false);
                ZBleManager.getInstance().destroy(bean.getAddress());
            }
        });
    }


    /**
     * Changes the address only on the bean stored for devType, and only when that bean still holds
     * oldDevMac. Success is reported before the old device is disconnected. isAutoConnect must be
     * present in options, because the Boolean it returns is unboxed.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void switchBleDev(JSONObject options, final UniJSCallback Callback) {
        String newMac = options.getString("newDevMac");
        String oldMac = options.getString("oldDevMac");
        String devType = options.getString("devType");
        boolean isAutoConnect = options.getBoolean("isAutoConnect");
        BleConnectBean bean = devConnectMap.get(devType);
        if (bean != null && bean.getAddress().equals(oldMac)) {
            bean.setAddress(newMac);
            // Clearing the flag lets autoConnect, here or from the scan loop, connect the new
            // address.
            bean.setConnect(false);
            if (Callback != null) {
                Callback.invoke(getSuccessful());
            }
            ZBleManager.getInstance().disConnectDevice(oldMac);
            if (isAutoConnect) {
                autoConnect(newMac, devType);
            }
        } else {
            if (Callback != null) {
                getError("mac地址 跟设备不匹配", Callback);
            }
        }
    }

    /**
     * Returns the bean's ConnectType ordinal as "connectStatus". It answers with an error when the
     * type has no bean or the bean's address is empty.
     */
    @UniJSMethod(uiThread = true)
    public void getConnectStatus(JSONObject options, final UniJSCallback Callback) {
        UniLogUtils.e("getConnectStatus");
        String devType = options.getString("devType");
        BleConnectBean bean = devConnectMap.get(devType);
        if (bean == null || bean.getAddress().equals("")) {
            getError("该mac地址 无法查询 设备信息", Callback);
            return;
        }
        JSONObject object = new JSONObject();
        object.put("code", 200);
        object.put("msg", "success");
        object.put("connectStatus", bean.getConnectStatus());
        Callback.invoke(object);
    }

    /**
     * Copies the caller's userData into the extras that the external ECG activity reads, then
     * starts it with REQUEST_CODE. Success only means the activity was started, because the
     * measurement itself arrives later as the "onECGAResult" event. Any exception, including
     * missing userData, is returned to JS as an error.
     */
    @Override
    @UniJSMethod(uiThread = true)
    public void goECGActivity(JSONObject options, final UniJSCallback Callback) {
        UniLogUtils.e("跳转 options=" + options);

        try {
            UserMsgBean userMsgBean = options.getObject("userData", UserMsgBean.class);
            Bundle bundle = new Bundle();
            bundle.putString("Patient_Name", userMsgBean.patientName);//姓名
            bundle.putString("Patient_ID", userMsgBean.patientID);//id
            bundle.putString("Patient_Gender", userMsgBean.patientGender);//性别
            bundle.putInt("Patient_Age", userMsgBean.patientAge);//年龄
            bundle.putInt("Birth_Year", userMsgBean.birthYear);//出生年份
            bundle.putInt("Birth_Month", userMsgBean.birthMonth);//出生月份
            bundle.putInt("Birth_Day", userMsgBean.birthDay);//出生日
            bundle.putString("Check_Doctor", userMsgBean.checkDoctor);//检查医生
            bundle.putString("Audit_Doctor", userMsgBean.auditDoctor);//审核医生
            bundle.putString("Hospital_Info", userMsgBean.hospitalInfo);//医院
            bundle.putBoolean("StartAD", userMsgBean.startAD);
            bundle.putString("DataFormat", userMsgBean.dataFormat);//保存原始文件格式
            bundle.putString("ImageFormat", userMsgBean.imageFormat);//保存图片格式
            bundle.putBoolean("Database_Enable", userMsgBean.databaseEnable);//存入自带的数据库
            bundle.putBoolean("ReAnalysis_Enable", userMsgBean.reAnalysisEnable);//开启重新分析
            bundle.putBoolean("AutoAnalysis_Enable", userMsgBean.autoAnalysisEnable);//自动分析
            bundle.putBoolean("DiagnoseClassify_Enable", userMsgBean.diagnoseClassifyEnable);//诊断分类
            bundle.putBoolean("Exit_Confirmation", userMsgBean.exitConfirmation);//确认退出
            bundle.putInt("ECG_MODE", userMsgBean.ECG_MODE);//信号来源
            bundle.putString("BTAddress", userMsgBean.BTAddress);//蓝牙Mac地址
            // Starting an activity for a result needs an Activity context. With any other context,
            // the call fails with "跳转失败".
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                ComponentName componentName = new ComponentName("com.ecgmac.ecgtab", "com.ecgmac.ecgtab.ECG_Main_Activity");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setComponent(componentName);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
                Callback.invoke(getSuccessful());
            } else {
                UniLogUtils.e("跳转失败");
                getError("跳转失败", Callback);
            }
        } catch (Exception e) {
            UniLogUtils.e("参数异常" + e.toString());
            getError("参数异常" + e.toString(), Callback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the activity started with REQUEST_CODE are handled. A cancelled
        // activity is reported as the too-short-measurement error; other requests are ignored.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Each of these is filled from the result extras, and together they make up the
            // "onECGAResult" payload.
            int HeartRate, PWidth, PR_Interval, QRS_Duration, QTc_Interval, QT_Interval, P_Axis, QRS_Axis, T_Axis;
            float RV5, SV1, RV5SV1;
            String DataFileName, ImageName, arrhythmia_content;
            String base64Str;

            if (data != null) {
                HeartRate = data.getExtras().getInt("HeartRate");//心率
                PWidth = data.getExtras().getInt("PWidth");//P波宽度
                PR_Interval = data.getExtras().getInt("PR_Interval");//PR间期
                QRS_Duration = data.getExtras().getInt("QRS_Duration");//QRS波宽度
                QTc_Interval = data.getExtras().getInt("QTc_Interval");//QTc间期
                QT_Interval = data.getExtras().getInt("QT_Interval");//QT间期
                P_Axis = data.getExtras().getInt("P_Axis");//P电轴
                QRS_Axis = data.getExtras().getInt("QRS_Axis");//QRS电轴
                T_Axis = data.getExtras().getInt("T_Axis");//T电轴
                RV5 = data.getExtras().getFloat("RV5");//RV5振幅
                SV1 = data.getExtras().getFloat("SV1");//SV1振幅
                RV5SV1 = data.getExtras().getFloat("RV5SV1");//RV5+SV1振幅
                DataFileName = data.getExtras().getString("DataFileName");//原始数据文件
                ImageName = data.getExtras().getString("ImageName");//图片文件名
                // The image at the returned path is converted to Base64 so JS receives the picture
                // data, not only its file name.
                base64Str = ImageUtils.imageToBase64(ImageName);
                arrhythmia_content = data.getExtras().getString("DiagnoseResult"); //判定结果
                try {
                    // A failure to write this copy is only logged, and the event is still sent.
                    FileUtils.writeTxtToFile(base64Str, "/storage/emulated/0/ECGDATA/RETURN/", "base64.text");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, Object> map = new HashMap<>();
                try {

                    map.put("msg", "success");
                    map.put("HeartRate", HeartRate);
                    map.put("PWidth", PWidth);
                    map.put("PR_Interval", PR_Interval);
                    map.put("QRS_Duration", QRS_Duration);
                    map.put("QTc_Interval", QTc_Interval);
                    map.put("QT_Interval", QT_Interval);
                    map.put("P_Axis", P_Axis);
                    map.put("QRS_Axis", QRS_Axis);
                    map.put("T_Axis", T_Axis);
                    map.put("RV5", RV5);
                    map.put("SV1", SV1);
                    map.put("RV5SV1", RV5SV1);
                    map.put("imageName", ImageName);
                    // The log is written before the Base64 text is added, so the image data stays
                    // out of the log line.
                    UniLogUtils.e("params=" + map.toString());
                    map.put("imageBase64", base64Str);
                    map.put("result", arrhythmia_content);
                } catch (Exception e) {
                    map.put("errMsg", e.toString());
                    map.put("msg", "error");
                }
                // ECG results reach JS only through this global event. initJsCallback is used only
                // for the two error cases.
                mUniSDKInstance.fireGlobalEventCallback("onECGAResult", map);

            } else {
                // Errors go to the callback from init, because this method has no JS callback of
                // its own.
                getError("data is null ", initJsCallback);
            }
        } else if (requestCode == REQUEST_CODE) {
            getError("要测量超过10秒才有数据", initJsCallback);
        }
    }


    /**
     * isScanning is cleared before bleScan so the loop restarts on every resume, even after
     * stopScan or a cancelled scan.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("onActivityResume");
        isScanning = false;
        bleScan();
    }

    /**
     * Only the scan is cancelled. Connections stay up and isScanning is left unchanged until
     * onActivityResume clears it.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        ZBleManager.getInstance().cancelScan();
    }


    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        destroy();
    }


    /**
     * Code 200 marks success for JS, and getError uses 201.
     */
    private JSONObject getSuccessful() {
        JSONObject object = new JSONObject();
        object.put("code", 200);
        object.put("msg", "success");
        UniLogUtils.e(object.toJSONString());
        return object;
    }

    /**
     * The message goes under "toast", while "msg" stays "success".
     */
    private JSONObject getSuccessful(String msg) {
        JSONObject object = new JSONObject();
        object.put("code", 200);
        object.put("msg", "success");
        object.put("toast", msg);
        UniLogUtils.e(object.toJSONString());
        return object;
    }


    /**
     * Tolerates a null callback, in which case the error is only logged.
     */
    private void getError(String error, final UniJSCallback Callback) {
        JSONObject object = new JSONObject();
        object.put("code", 201);
        object.put("msg", error);
        UniLogUtils.e(object.toJSONString());
        if (Callback != null) {
            Callback.invoke(object);
        }
    }

    /**
     * Searches all beans in turn and returns the first one whose address equals mac. It returns
     * null when there is no match or every value is null. If two types share an address, HashMap
     * iteration order decides which bean is returned.
     */
    private BleConnectBean getBleConnectBeanForMac(String mac) {
        Iterator<String> iterator = devConnectMap.keySet().iterator();
        while (iterator.hasNext()) {
            BleConnectBean bean = devConnectMap.get(iterator.next());
            if (bean != null) {
                if (bean.getAddress().equals(mac)) {
                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * Beans are changed in place, so most calls store the same object again. The put matters only
     * when the key or the bean is new.
     */
    private void setConnectData(String devType, BleConnectBean bean) {
        devConnectMap.put(devType, bean);
    }

    /**
     * Called from onPermissionsGranted. It initialises Bluetooth and answers through the callback
     * saved by init.
     */
    @Override
    public void onPermissionsSuccess() {
        isStart = true;
        initScan();
        if (initJsCallback != null) {
            initJsCallback.invoke(getSuccessful("定位权限授权成功"));
        }
    }

    /**
     * Called from onPermissionsDenied. It shows a toast and sends an error to the callback saved
     * by init.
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
     * Called when Bluetooth is switched on after initScan asked for it, and it starts the
     * automatic loop.
     */
    @Override
    public void onBleOpen() {
        UniLogUtils.e("onBleOpen");
        bleScan();
    }

    /**
     * 按功能码生成发送给设备的指令，功能码 2 为带当前时间和校验字节的对时指令
     */

    public static byte[] getUrineSendHex(int code) {
        // The time is split into five two-digit fields: year, month, day, hour and minute.
        String curDateTime = ZTimeTool.getCurrentDateTime("yy-MM-dd-HH-mm");
        String[] split = curDateTime.split("-");
        byte head = (byte) 0x93;
        byte address = (byte) 0x8E;
        byte length = 0x09;
        byte size1 = 0x00;
        byte size2 = 0x08;
        byte numCode = (byte) code;
        String value;
        switch (code) {
            case 2:
                int year = Integer.parseInt(split[0]); //年
                int month = Integer.parseInt(split[1]); //月
                int day = Integer.parseInt(split[2]); //日
                int hour = Integer.parseInt(split[3]); //小时
                int minute = Integer.parseInt(split[4]); //分钟
                int hexTime = 0x11;
                // The checksum adds 0x11, the code and the five time fields, and keeps only the
                // low 8 bits. For example, if the fields add up to 100, then 17 + 2 + 100 = 119,
                // sent as 0x77. A total of 300 becomes 0x2C.
                int checkSum = hexTime + code + year + month + day + hour + minute;

                byte[] timeArray = new byte[5];
                timeArray[0] = (byte) year;
                timeArray[1] = (byte) month;
                timeArray[2] = (byte) day;
                timeArray[3] = (byte) hour;
                timeArray[4] = (byte) minute;

                // The byte is turned into hex text and back, which gives the same single byte.
                String checkHex = ZHexUtil.encodeHexStr(new byte[]{(byte) checkSum});
                Log.e("bingo", "checkHex->" + checkHex);
                byte[] hexSendByte = ZHexUtil.hexStringToBytes(checkHex);
                // The frame is the six header bytes, then the five time bytes, then the checksum
                // byte, 12 bytes in all.
                byte[] bytes = ArraysUtils.addArrays(new byte[]{head, address, length, size1, size2, numCode}, timeArray);
                byte[] bytes2 = ArraysUtils.addArrays(bytes, hexSendByte);
                String value2 = ZHexUtil.encodeHexStr(bytes2);
                Log.e("bingo", "hexSend->" + value2);

                return ZHexUtil.hexStringToBytes(value2);
            // The other codes send fixed frames. Any code not listed, including 1, which
            // onIndicateSuccess uses, falls through to the default frame.
            case 3:
                value = "938e040008030f";
                break;
            case 4:
                value = "938e0400080410";
                break;
            case 5:
                value = "938e0400080511";
                break;
            case 9:
                value = "938e0400080915";
                break;
            case 10:
                value = "938e0500080b0018";
                break;
            default:
                value = "938E08000801434f4e5445";
                break;

        }
        return ZHexUtil.hexStringToBytes(value);


    }

    /**
     * Sends a frame to the parser for its type. Type names not listed are ignored.
     */
    private void showBiolandContent(byte[] value, BleConnectBean bean) {
        switch (bean.getTypeName()) {
            case "Bioland-IT":
                getTempData(value, bean);
                break;
            case "Bioland-BGM":
                getSugarData(value, bean);
                break;
            case "Bioland-BPM":
                getPressureData(value, bean);
                break;
        }
    }

    /**
     * Starts each of the eleven items with an empty value. The last field of each entry is the key
     * that setBeanByType matches and that becomes the key in the map sent to JS.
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
     * Only frames whose byte 5 is 0x04 and that are at least 18 bytes long are decoded. Each byte
     * becomes two hex characters, so characters 20 to 35 cover the eight data bytes.
     */
    private void showUrineContent(String mac, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        if (bytes.length <= 5) {
            return;
        }
        byte code = bytes[5];
        Log.e("bingo", "" + code);
        if (code == 0x04) {
            if (bytes.length < 18) {
                return;
            }
            String hexString = ZHexUtil.bytes2HexString(bytes, bytes.length);
            Log.e("bingo", "" + hexString);
            // 取第 10 到第 17 字节的数据段
            String data = hexString.substring(20, 36);
            Log.e("bingo", "" + data);

            String[] splitString = new String[4];

            // The 16 hex characters are split into four groups of four. Each group is turned into
            // a binary string and reversed, and the substring calls below need at least 15
            // characters in each result.
            for (int i = 0; i < 4; i++) {
                String str = data.substring(i * 4, i * 4 + 4);
                str = StringUtil.reverseString(ZDigitalTransTool.hexStringToBinary(str));
                splitString[i] = str;
            }

            initEMPList();

            for (int i = 0; i < splitString.length; i++) {
                String idx, leu, nit, ubg, pro, ph, bld, sg, ket, bil, glu, vc;
                switch (i) {
                    case 0:
                        idx = splitString[i].substring(0, 6);

                        leu = splitString[i].substring(7, 10);

                        nit = splitString[i].substring(11, 15);

                        break;
                    // In the second group, bits 11 to 13 are looked up as the LEU value.
                    case 1:
                        idx = splitString[i].substring(0, 4);

                        ubg = splitString[i].substring(5, 10);

                        leu = splitString[i].substring(11, 14);

                        setBeanByType("LEU", getDataMapValue("LEU", leu));

                        break;

                    // The third group holds five three-bit fields, one each for NIT, UBG, PRO, PH
                    // and BLD.
                    case 2:
                        nit = splitString[i].substring(0, 3);
                        ubg = splitString[i].substring(3, 6);
                        pro = splitString[i].substring(6, 9);
                        ph = splitString[i].substring(9, 12);
                        bld = splitString[i].substring(12, 15);
                        setBeanByType("NIT", getDataMapValue("NIT", nit));
                        setBeanByType("UBG", getDataMapValue("UBG", ubg));
                        setBeanByType("PRO", getDataMapValue("PRO", pro));
                        setBeanByType("PH", getDataMapValue("PH", ph));
                        setBeanByType("BLD", getDataMapValue("BLD", bld));
                        break;
                    // The fourth group holds five three-bit fields, one each for SG, KET, BIL, GLU
                    // and VC.
                    case 3:
                        sg = splitString[i].substring(0, 3);

                        ket = splitString[i].substring(3, 6);

                        bil = splitString[i].substring(6, 9);

                        glu = splitString[i].substring(9, 12);

                        vc = splitString[i].substring(12, 15);
                        setBeanByType("SG", getDataMapValue("SG", sg));
                        setBeanByType("KET", getDataMapValue("KET", ket));
                        setBeanByType("BIL", getDataMapValue("BIL", bil));
                        setBeanByType("GLU", getDataMapValue("GLU", glu));
                        setBeanByType("VC", getDataMapValue("VC", vc));
                        break;
                    default:
                        break;
                }
            }
            Map<String, Object> map = new HashMap<>();
            for (BleValueBean bean : bleValueBeanList) {
                Log.e("bingo", bean.getValueType() + "=" + bean.getValue());
                map.put(bean.getValueType(), bean.getValue());
            }
            // The bean exists here, because onCharacteristicChanged found it by the same address
            // before calling this method.
            map.put("devType", getBleConnectBeanForMac(mac).getTypeName());
            map.put("dataHex", data);
            sendDataToUi(map);
        }
    }


    /**
     * Decodes the frame as text and parses only text containing "W". The .* in the first group is
     * greedy, so the weight runs up to the last " H:". For example, "W:0650 H:1700" gives weight
     * "650", high "1700" and value "650-1700".
     */
    private void showWeightAndHeightContent(String mac, byte[] data) {


        String str = ZDigitalTransTool.bytetoString(data);
        if (str.contains("W")) {
            Log.e("bingo", "2222" + str);

            try {
                Pattern pattern = Pattern.compile("W:([0-9].*) H:([0-9].*)");
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("weight", getWeightAndHighByString(matcher.group(1)));
                    map.put("high", getWeightAndHighByString(matcher.group(2)));
                    map.put("devType", getBleConnectBeanForMac(mac).getTypeName());
                    map.put("value", getWeightAndHighByString(matcher.group(1)) + "-" + getWeightAndHighByString(matcher.group(2)));
                    sendDataToUi(map);
                }
                // A frame containing "W" that does not match the pattern is dropped without a log
                // entry.
                return;

            } catch (Exception e) {
                Log.e("bingo", e.toString());

            }
        }

    }

    /**
     * Removes leading '0' characters by finding the first other character. "0650" gives "650", and
     * "0.5" gives ".5". An all-zero string such as "000" keeps index 0 and is returned unchanged.
     */
    private String getWeightAndHighByString(String s) {
        char[] chars = s.toCharArray();
        int index = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '0') {
                index = i;
                break;
            }
        }
        return s.substring(index);
    }

    /**
     * Turns the bit string into an index into that type's table in Contast.dataMap. It returns an
     * empty string for an unknown type or an index outside the table.
     */
    private String getDataMapValue(String type, String bits) {
        String[] values = Contast.dataMap.get(type);
        int index = ZDigitalTransTool.reverseBinaryToAlgorism(bits);
        if (values == null || index < 0 || index >= values.length) {
            return "";
        }
        return values[index];
    }

    /**
     * Sets the value on every item with this key, and does nothing when no item matches.
     */
    private void setBeanByType(String type, String value) {
        Log.e("bingo", type);
        for (BleValueBean bean : bleValueBeanList) {
            if (bean.getValueType().equals(type)) {
                bean.setValue(value);
            }
        }
    }


    /**
     * Reads frames that start with 0x55, with the command in byte 2. For a result frame (0x3),
     * bytes 10 and 9 form the number with byte 10 as the high byte, which is then divided by 18.
     * For example, 0x00 and 0x5A give 90, and 90 / 18.0 = 5.0.
     */
    private void getSugarData(byte[] value, BleConnectBean bean) {
        if (value != null) {
            if (value[0] == 0x55) {
                byte cmd2 = value[2];
                if (cmd2 == 0x3) {
                    if (value.length <= 10) {
                        return;
                    }
                    String hex2;
                    byte[] hexByte2 = new byte[]{value[10], value[9]};
                    hex2 = ZHexUtil.encodeHexStr(hexByte2);
                    // Parsing the hex text gives an unsigned 0..65535 value.
                    int sum = Integer.valueOf(hex2, 16);

                    String valueShow = StringUtil.formatTo1(sum / 18.0);
                    // Only the first result after the flag is reset is sent. onIndicateSuccess,
                    // disConnectAll and a 0x5 frame reset it.
                    if (!bean.isGetResult()) {
                        Map<String, Object> map_data = new HashMap<>();
                        map_data.put("value", valueShow);
                        map_data.put("devType", getBleConnectBeanForMac(bean.getAddress()).getTypeName());
                        sendDataToUi(map_data);
                    }
                    bean.setGetResult(true);
                } else if (cmd2 == 0x5) {
                    bean.setGetResult(false);
                    putMeasureStatus(false, bean);
                }
            }
        }
    }

    /**
     * Handles frames whose byte 2 is 0 and whose length is 15 or 18. It reads 9 bytes from offset
     * 8 as serial text and passes byte 4 to getTypeStr.
     */
    private void getBleInfo(byte[] value, BleConnectBean bean) {
        if (value != null) {
            if (value.length != 18 && value.length != 15) {
                return;
            } else {
                if (value[0] == 0x55) {
                    if (value[2] == 0) {
                        int size = 9;
                        byte[] serialBytes = new byte[size];
                        System.arraycopy(value, 8, serialBytes, 0, size);
                        String serial = ZDigitalTransTool.bytetoString(serialBytes);
                        String type = getTypeStr(value[4]);
                    }
                }
            }
        }
    }

    /**
     * Reads the same frame layout as getSugarData, but the two-byte number is in hundredths. For
     * example, 0x0E42 is 3650, which gives 36.5 before StringUtil.formatTo1ROUNDDOWN formats it.
     * Unlike sugar results, each 0x3 frame is sent, because no result flag is checked.
     */
    private void getTempData(byte[] value, BleConnectBean bean) {
        if (value != null) {
            if (value[0] == 0x55) {
                byte cmd2 = value[2];
                if (cmd2 == 0x3) {
                    if (value.length <= 10) {
                        return;
                    }
                    byte[] hexByte1 = new byte[]{value[10], value[9]};
                    String hex = ZHexUtil.encodeHexStr(hexByte1);
                    int sum = Integer.valueOf(hex, 16);
                    Log.e("devlog", "value --" + sum);
                    String valueShow = StringUtil.formatTo1ROUNDDOWN(sum / 100.0);
                    Map<String, Object> map = new HashMap<>();
                    map.put("value", valueShow);
                    map.put("devType", getBleConnectBeanForMac(bean.getAddress()).getTypeName());
                    sendDataToUi(map);
                } else if (cmd2 == 0x5) {
                    Log.e("devlog", getString(R.string.receive_finish));
                }
            }
        }
    }

    /**
     * Returns null when the context is not an Activity, so callers that join strings show "null".
     */
    private String getString(int resid) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            return mUniSDKInstance.getContext().getString(resid);
        }
        return null;
    }

    /**
     * Reads a two-byte number from bytes 6 and 5, with byte 6 as the high byte. Any value above
     * zero tells JS that a measurement is in progress, and this repeats for every progress frame.
     */
    private void setPreValue(byte[] value, BleConnectBean bean) {

        byte[] bytes = new byte[]{value[6], value[5]};

        try {
            String hex = ZHexUtil.encodeHexStr(bytes);
            int pressure = Integer.valueOf(hex, 16);

            if (pressure > 0) {
                putMeasureStatus(true, bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type and status are wrapped under "data" in the "onMeasureStatus" event.
     */
    private void putMeasureStatus(boolean isData, BleConnectBean bean) {
        Map<String, Object> map = new HashMap<>();
        map.put("devType", bean.getTypeName());
        map.put("status", isData);

        Map<String, Object> map_data = new HashMap<>();
        map_data.put("data", map);

        mUniSDKInstance.fireGlobalEventCallback("onMeasureStatus", map_data);
    }

    /**
     * Command 2 frames must be exactly 8 bytes and report progress. Command 3 frames must be
     * exactly 14 bytes and carry the result. Systolic comes from bytes 10 and 9, diastolic from
     * byte 11 and heart rate from byte 12. For example, 00 78, 50 and 48 give "72-120-80".
     */
    private void getPressureData(byte[] value, BleConnectBean bean) {
        if (value == null || value.length < 3) {
            return;
        }
        byte cmd2 = value[2];
        byte cmd8 = 0;
        switch (cmd2) {
            case 2:
                //测量过程数据
                if (value == null || value.length != 8) {
                    return;
                }
                setPreValue(value, bean);
                break;

            case 3:
                //测量结果
                if (value == null || value.length != 14) {

                    return;
                }
                try {
                    // The in-progress status is cleared before parsing, so JS sees that the
                    // measurement ended even if parsing then fails.
                    putMeasureStatus(false, bean);
                    cmd8 = value[8];
                    int sys, dia, hr;
                    byte[] hexByte5 = new byte[]{value[10], value[9]};
                    byte[] hexByte6 = new byte[]{value[11]};

                    byte[] hexByte7 = new byte[]{value[12]};
                    String sysHex = ZHexUtil.encodeHexStr(hexByte5);
                    sys = Integer.valueOf(sysHex, 16);
                    String diaHex = ZHexUtil.encodeHexStr(hexByte6);
                    dia = Integer.valueOf(diaHex, 16);
                    String hrHex = ZHexUtil.encodeHexStr(hexByte7);
                    hr = Integer.valueOf(hrHex, 16);
                    String heartStr = String.valueOf(hr);
                    String sysStr = String.valueOf(sys);
                    String diaStr = String.valueOf(dia);
                    // Only when byte 8 is 0 or 1 is the result sent, and only the first one after
                    // a reset. Other values are only logged.
                    if (cmd8 == (byte) 0x01 || cmd8 == (byte) 0x00) {
                        if (!bean.isGetResult()) {

                            bean.setGetResult(true);

                            Map<String, Object> map = new HashMap<>();
                            map.put("heart", heartStr);
                            map.put("highPressure", sysStr);
                            map.put("lowPressure", diaStr);
                            map.put("value", heartStr + "-" + sysStr + "-" + diaStr);
                            map.put("devType", getBleConnectBeanForMac(bean.getAddress()).getTypeName());
                            sendDataToUi(map);
                        }

                    } else {
                        Log.e("devlog007", "历史记录");
                    }
                } catch (Exception e) {
                    Log.e("devlog007", e.toString());
                    return;
                }
                break;
            // Error frames are only acted on when they are exactly 5 bytes long.
            case (byte) 0xEE:

                //错误码
                if (value.length == 5) {
                    Toast.makeText(mUniSDKInstance.getContext(), R.string.error_hint, Toast.LENGTH_SHORT).show();
                    // Setting the flag here also blocks the next result frame until
                    // onIndicateSuccess or disConnectAll clears it.
                    bean.setGetResult(true);
                    setConnectData(bean.getTypeName(), bean);

                }
                break;
        }
    }

    /**
     * Maps codes 0 to 6 to resource strings or a fixed name. Any other code gives an empty string,
     * and getString can give null when the context is not an Activity.
     */
    private String getTypeStr(byte type) {
        String value = "";
        switch (type) {
            case 0x0:
                value = getString(R.string.apple);
                break;
            case 0x01:
                value = getString(R.string.bioland);
                break;
            case 0x02:
                value = getString(R.string.haier);
                break;
            case 0x03:
                value = getString(R.string.bioland);
                break;
            case 0x04:
                value = getString(R.string.xiaomi);
                break;
            case 0x05:
                value = getString(R.string.daotong);
                break;
            case 0x06:
                value = "KANWEI";
                break;
        }
        return value;
    }

    /**
     * The bean must exist, because it is used without a null check. The result flag is cleared and
     * the thread waits 500 ms before the opening command is written. After this command, a
     * 5-second timer reports SEND_FAIL for EMP-Ui unless onCharacteristicChanged cancels it first.
     */
    @Override
    public void onIndicateSuccess(String mac) {
        BleConnectBean bleConnectBean = getBleConnectBeanForMac(mac);
        bleConnectBean.setGetResult(false);
        setConnectData(bleConnectBean.getTypeName(), bleConnectBean);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String data = "";
        byte[] send_s;
        switch (bleConnectBean.getTypeName()) {
            case "Bioland-IT":
            case "Bioland-BGM":
            case "Bioland-BPM":
                // The three types that share the GATT_SERVICE_PRIMARY constants all start with
                // ZDataUtil.getSendHex(0).
                data = ZDataUtil.getSendHex(0);
                send_s = ZHexUtil.hexStringToBytes(data);
                Log.e("devlog", "ZDataUtil.getSendHex  data_00->" + Arrays.toString(ZHexUtil.setStr(ZHexUtil.bytes2HexString(send_s, send_s.length))));
                write(bleConnectBean.getAddress(), send_s);
                break;

            case "SH":
                write(bleConnectBean.getAddress(), "$11".getBytes());

                break;
            case "EMP-Ui":
                // Code 1 takes the default frame from getUrineSendHex.
                write(bleConnectBean.getAddress(), getUrineSendHex(1));
                RxTimer.timer(5000L, (t) -> {
                    bleConnectBean.setConnectStatus(ConnectType.SEND_FAIL.ordinal());
                    setConnectData(bleConnectBean.getTypeName(), bleConnectBean);
                    sendDevStatus(mac, ConnectType.SEND_FAIL.ordinal(), bleConnectBean.getTypeName());
                });
                break;

            default:
                break;
        }
    }

    @Override
    public void onIndicateFailure(int code, String mac) {

    }

    /**
     * Ignores frames from an address with no bean, and otherwise sends each frame to the parser
     * for its type.
     */
    @Override
    public void onCharacteristicChanged(byte[] value, String mac) {
        BleConnectBean bean = getBleConnectBeanForMac(mac);
        if (bean == null) return;
        switch (bean.getTypeName()) {
            case "Bioland-IT":
            case "Bioland-BGM":
            case "Bioland-BPM":
                // Frames of three bytes or fewer are dropped. When byte 2 is 0, the frame goes to
                // getBleInfo, and otherwise to the type's value parser.
                if (value.length > 3) {
                    if (value[2] == 0) {
                        getBleInfo(value, bean);
                    } else {

                        showBiolandContent(value, bean);
                    }
                }
                break;
            case "SH":
                showWeightAndHeightContent(bean.getAddress(), value);
                break;
            case "EMP-Ui":
                if (value.length > 5) {
                    // A reply whose byte 5 is 1 cancels the SEND_FAIL timer and, 3 seconds later,
                    // queues the time-setting write for this address.
                    if (value[5] == 1) {
                        RxTimer.cancel();
                        Log.e("bingo", "准备写入2指令");
                        // A new Message has what equal to 0, which is the value the handler
                        // requires.
                        Message message = new Message();
                        message.obj = bean.getAddress();
                        handler.sendMessageDelayed(message, 3000);
                    }
                }
                // Every EMP-Ui frame is also passed here, but only frames whose byte 5 is 0x04 are
                // decoded.
                showUrineContent(bean.getAddress(), value);
                break;
            default:
                break;

        }


    }

    /**
     * Every reading is also shown as a toast and sent to JS under "data" in the "getBleValue"
     * event.
     */
    private void sendDataToUi(Object value) {
        UniLogUtils.e("value=" + value.toString());
        toast(value.toString());
        Map<String, Object> map = new HashMap<>();
        map.put("data", value);
        mUniSDKInstance.fireGlobalEventCallback("getBleValue", map);

    }

    private void toast(String toastStr) {
        Toast.makeText(mUniSDKInstance.getContext(), toastStr, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWriteSuccess(byte[] value) {
        // A null string from getString is printed as "null" in this log line.
        Log.e("devlog", getString(R.string.write_data_ok) + Arrays.toString(value));
    }

    @Override
    public void onWriteFailure(int code, byte[] value) {
        Log.e("devlog", getString(R.string.write_data_error) + Arrays.toString(value));
        // A failed write is shown to the user together with its code and bytes.
        toast(getString(R.string.write_data_error) + "code=" + code + "  " + Arrays.toString(value));
    }

    /**
     * Granted permissions go to onPermissionsSuccess, which starts Bluetooth and answers init's
     * callback.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        UniLogUtils.e("onPermissionsGranted");
        onPermissionsSuccess();
    }

    /**
     * The toast is shown only for an Activity context, and onPermissionsFail then reports the
     * denial to JS.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            toast("没有授权定位 无法开启蓝牙搜索,请重新授权!");
        }
        onPermissionsFail();
    }

    /**
     * Runs on the main looper. It writes the time-setting frame to the MAC address held in
     * msg.obj, but only for a message whose what is 0. It clears first after its first message
     * either way, so later handshakes in the same module instance send no time frame.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (first) {
                if (msg.what == 0) {
                    byte[] timeCommand = getUrineSendHex(2);
                    String mac = (String) msg.obj;
                    write(mac, timeCommand);
                }
                first = false;
            }
        }
    };
}
