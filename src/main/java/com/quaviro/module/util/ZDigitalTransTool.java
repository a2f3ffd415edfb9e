package com.quaviro.module.util;

import java.nio.charset.StandardCharsets;

/**
 * 进制及字节转换
 */
public class ZDigitalTransTool {
    /**
     * 十六进制转二进制, 每位十六进制数对应四位
     */
    public static String hexStringToBinary(String hex) {
        StringBuilder binary = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String bits = Integer.toBinaryString(Character.digit(c, 16));
            binary.append("0000", bits.length(), 4).append(bits);
        }
        return binary.toString();
    }

    /**
     * 低位在前的二进制串转十进制
     */
    public static int reverseBinaryToAlgorism(String binary) {
        return Integer.parseInt(new StringBuilder(binary).reverse().toString(), 2);
    }

    public static String bytetoString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
