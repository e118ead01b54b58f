/*
 * Computes MD5 digests of a string, a file or a byte array, and renders digests as lowercase
 * hexadecimal, two characters per byte. Each hashing method returns null when hashing fails
 * instead of throwing.
 */
package com.jalnerel.mobilecare.framework.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {
    private static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getMd5String(String plainText) {
        try {
            // getBytes uses the platform default charset, so the same text can hash differently on
            // devices whose default differs.
            byte[] btInput = plainText.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);

            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // >>> binds tighter than &, so this is the high nibble. For byte 0xAB (-85), the
                // sign-extended int shifted by 4 and masked gives 0xA, and the next line gives
                // 0xB, producing "ab".
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                str[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFileMd5(String path) {
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        try {
            InputStream is = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // Reads 1024-byte chunks until read returns no more bytes, and feeds only the numRead
            // bytes actually filled into the digest.
            while ((numRead = is.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }
            is.close();
            return Md5Utils.bytesToHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getMd5Bytes(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xf0 before the shift drops the sign extension, giving the same nibbles
            // as getMd5String.
            sb.append(String.valueOf(HEX_DIGITS[(data[i] & 0xf0) >>> 4]));
            sb.append(String.valueOf(HEX_DIGITS[data[i] & 0xf]));
        }
        return sb.toString();
    }

}
