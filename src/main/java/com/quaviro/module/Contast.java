package com.quaviro.module;

import java.util.HashMap;
import java.util.Map;

/**
 * 常量: 支持的设备类型、各设备的服务及特征UUID、尿液分析各项的取值表
 */
public class Contast {
    public static final String[] BLE_DEVICE = {"Bioland-BGM", "Bioland-BPM", "Bioland-IT", "SH", "EMP-Ui"};

    //爱奥乐 血糖、血压、体温
    public static final String GATT_SERVICE_PRIMARY = "00001000-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_WRITEABLE = "00001001-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_READABLE = "00001002-0000-1000-8000-00805f9b34fb";

    //身高体重
    public static final String SH_SERVICE_PRIMARY = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String SH_CHARACTERISTIC_READABLE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String SH_CHARACTERISTIC_WRITEABLE = "0000ffe1-0000-1000-8000-00805f9b34fb";

    //尿液分析
    public static final String UI_SERVICE_PRIMARY = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String UI_CHARACTERISTIC_READABLE = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String UI_CHARACTERISTIC_WRITEABLE = "0000fff2-0000-1000-8000-00805f9b34fb";

    //尿液分析各项, 按取值排列
    public static final Map<String, String[]> dataMap = new HashMap<>();

    static {
        dataMap.put("LEU", new String[]{"-", "+-", "+1", "+2", "+3"});
        dataMap.put("NIT", new String[]{"-", "+"});
        dataMap.put("UBG", new String[]{"0.2", "1", "2", "4", "8"});
        dataMap.put("PRO", new String[]{"-", "+-", "+1", "+2", "+3", "+4"});
        dataMap.put("PH", new String[]{"5.0", "6.0", "6.5", "7.0", "7.5", "8.0", "8.5"});
        dataMap.put("BLD", new String[]{"-", "+-", "+1", "+2", "+3"});
        dataMap.put("SG", new String[]{"1.000", "1.005", "1.010", "1.015", "1.020", "1.025", "1.030"});
        dataMap.put("KET", new String[]{"-", "+-", "+1", "+2", "+3", "+4"});
        dataMap.put("BIL", new String[]{"-", "+1", "+2", "+3"});
        dataMap.put("GLU", new String[]{"-", "+-", "+1", "+2", "+3", "+4"});
        dataMap.put("VC", new String[]{"-", "+-", "+1", "+2", "+3"});
    }
}
