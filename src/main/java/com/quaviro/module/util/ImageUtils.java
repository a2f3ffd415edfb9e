package com.quaviro.module.util;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 图片工具
 */
public class ImageUtils {
    /**
     * 读取图片文件并转为Base64, 文件不存在或读取失败时返回null
     */
    public static String imageToBase64(String path) {
        if (path == null) return null;
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
