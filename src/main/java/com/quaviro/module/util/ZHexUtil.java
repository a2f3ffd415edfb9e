package com.quaviro.module.util;

/**
 * 十六进制工具
 */
public class ZHexUtil {
    private static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

    /**
     * 十六进制串(大小写均可)转字节
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节转小写十六进制串
     */
    public static String encodeHexStr(byte[] bytes) {
        return toHex(bytes, bytes.length, DIGITS_LOWER);
    }

    /**
     * 前 length 个字节转大写十六进制串
     */
    public static String bytes2HexString(byte[] bytes, int length) {
        return toHex(bytes, length, DIGITS_UPPER);
    }

    /**
     * 把十六进制串按字节分开
     */
    public static String[] setStr(String hex) {
        String[] pairs = new String[hex.length() / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = hex.substring(i * 2, i * 2 + 2);
        }
        return pairs;
    }

    private static String toHex(byte[] bytes, int length, char[] digits) {
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            out[i * 2] = digits[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = digits[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
