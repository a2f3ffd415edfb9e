package com.quaviro.module.util;

/**
 * 爱奥乐设备的指令
 */
public class ZDataUtil {
    /**
     * 指令帧的十六进制: 5A 0A 类型 年(两位) 月 日 时 分 秒, 末尾为校验字节 = 前九个字节之和 + 2 的低字节
     */
    public static String getSendHex(int type) {
        String[] time = ZTimeTool.getCurrentDateTime("yy-MM-dd-HH-mm-ss").split("-");
        byte[] frame = new byte[10];
        frame[0] = 0x5A;
        frame[1] = 0x0A;
        frame[2] = (byte) type;
        for (int i = 0; i < time.length; i++) {
            frame[3 + i] = (byte) Integer.parseInt(time[i]);
        }
        int sum = 2;
        for (int i = 0; i < 9; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[9] = (byte) sum;
        return ZHexUtil.encodeHexStr(frame);
    }
}
