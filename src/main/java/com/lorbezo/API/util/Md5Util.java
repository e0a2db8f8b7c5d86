/*
 * Computes a file's MD5 by streaming it through MessageDigest in 10240-byte reads and hex-encoding
 * the 16 digest bytes into a 32-character string. A read or algorithm failure is logged under
 * Util.TAG and yields null, so callers must check for null before comparing.
 */
package com.lorbezo.API.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * 计算文件的MD5, 返回小写十六进制字符串; 读取失败返回 null.
     */
    public static String computeFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[10240];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so each byte gives exactly two lowercase digits: 10
                // prints as 0a, and a negative byte such as -1 prints as ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(Util.TAG, "computeFileMd5 exception msg->" + e.getMessage());
            return null;
        }
    }
}
