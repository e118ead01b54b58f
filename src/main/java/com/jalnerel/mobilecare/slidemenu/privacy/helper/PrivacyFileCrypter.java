package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * RC4 + Base64 file/bitmap/string crypter.
 *
 * RC4 is symmetric: the same call performs both encryption and decryption.
 * Base64 is used for the path and date fields of the header.
 */
public class PrivacyFileCrypter {

    /**
     * Read by both copy loops on every chunk. Nothing in this class sets it back to false, so
     * after cancel() every later copy on the same instance returns false before reading anything.
     */
    private boolean cancelled = false;

    /**
     * Cancel a running copyAndCrypt / copyStreamCrypt.
     * The method will stop at the next iteration and clean up.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Progress callback for copyAndCrypt / copyStreamCrypt.
     */
    public interface ProgressListener {
        /**
         * Both copy methods pass a total of at least 1, and current grows by the number of bytes
         * handled in each chunk.
         */
        void onProgress(long current, long total);
    }

    /**
     * Base64-decode, then RC4-decrypt a string.
     */
    public static String decryptBase64String(String encryptedData) {
        // A null input gives null. The decoded bytes are transformed in place and turned into a
        // String with the platform default charset, which matches the getBytes() call in
        // encryptToBase64String.
        if (encryptedData == null) return null;
        byte[] decodeBytes = Base64.decode(encryptedData.getBytes(),Base64.DEFAULT);
        rc4Process(decodeBytes, decodeBytes.length);
        return new String(decodeBytes);
    }

    /**
     * Base64-decode, then RC4-decrypt bytes into a string.
     */
    public static String decryptBase64Bytes(byte[] encryptedData) {
        // Reverses encryptToBase64Bytes. Unlike the String variant, it has no null check.
        byte[] decodeBytes = Base64.decode(encryptedData, Base64.DEFAULT);
        rc4Process(decodeBytes, decodeBytes.length);
        return new String(decodeBytes);
    }

    /**
     * RC4 apply (encrypt/decrypt — same operation)
     */
    public static byte[] rc4Process(byte[] buffer, int len) {
        // Makes the same native call as rc4Apply. Callers rely on the buffer being changed in
        // place, because several of them ignore the return value or assign it back to the same
        // array.
        CryptoApi.rc4_2(buffer, len);
        return buffer;
    }

    /**
     * Reverses decryptBase64String. buildHeader uses it for the date and path fields.
     */
    public static String encryptToBase64String(String plainText) {
        if (plainText == null) return null;
        byte[] encodeBytes = plainText.getBytes();
        rc4Apply(encodeBytes, encodeBytes.length);
        return Base64.encodeToString(encodeBytes,Base64.DEFAULT);
    }

    public static String encryptToBase64Bytes(byte[] plainBytes) {
        // The array that gets encoded is the caller's own plainBytes, which rc4Apply transforms in
        // place first, so the caller's array no longer holds the plain bytes afterwards.
        rc4Apply(plainBytes, plainBytes.length);
        return Base64.encodeToString(plainBytes, Base64.DEFAULT);
    }

    /**
     * RC4 apply (encrypt/decrypt — same operation)
     */
    public static byte[] rc4Apply(byte[] buffer, int len) {
        // Makes the same native call as rc4Process. The two names are used for the encrypt and
        // decrypt directions.
        CryptoApi.rc4_2(buffer, len);
        return buffer;
    }

    // ------------------------------------------------------------------
    //  File read helpers
    // ------------------------------------------------------------------

    /**
     * Pad an integer to 3-digit string, e.g. 1 -> "001", 123 -> "123".
     */
    public static String padThreeDigits(int value) {
        // It only pads and never truncates: 7 gives "007", 45 gives "045", 1234 gives "1234", and
        // a negative value such as -5 gives "00-5". Values of 1000 or more would therefore shift
        // every fixed offset used by readPrivacyHeader.
        if (value < 10) return "00" + value;
        if (value < 100) return "0" + value;
        return value + "";
    }

    /**
     * Read the header from an encrypted file.
     *
     * Header layout:
     *   [3B magic 0x03 0x04 0x05] [3B totalLen] [1B type] [3B pwdLen][pwd][3B dateLen][date][path][1B skipped] [1B thumbFlag]
     *
     * @return HashMap with keys: type, password, date, path, isThum, info — or null on error
     */
    public static HashMap<String, String> readPrivacyHeader(File file) {
        RandomAccessFile raf = null;
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            raf = new RandomAccessFile(file, "r");
            // The first 7 bytes are the three marker chars, three ASCII digits giving the whole
            // header length, and one type digit.
            byte[] tag = new byte[7];
            raf.read(tag);
            char ch1 = (char) tag[0];
            char ch2 = (char) tag[1];
            char ch3 = (char) tag[2];

            // A file that does not start with these three chars is treated as having no header,
            // and the method returns null.
            if (ch1 == 3 && ch2 == 4 && ch3 == 5) {
                String tagHeader = new String(tag, "UTF-8");
                // substring(3, 6) takes the length digits, so a prefix ending in "0421" gives
                // headerLength 42 and typeIndex 1.
                String lenStr = tagHeader.substring(3, tagHeader.length() - 1);
                int headerLength = Integer.parseInt(lenStr);
                String index = tagHeader.substring(6);
                int typeIndex = Integer.parseInt(index);

                byte[] headerBtyes = new byte[headerLength];
                // The whole header is re-read from offset 0 so that every offset below counts from
                // the start of the file.
                raf.seek(0);
                raf.read(headerBtyes);

                String info = new String(headerBtyes);
                // Trace with pwdLen 4: the password is at 10 to 14, the date length digits at 14
                // to 17, and the date starts at 17.
                String pwdLenStr = info.substring(7, 10);
                int pwdLen = Integer.parseInt(pwdLenStr);
                String dateLenStr = info.substring(10 + pwdLen, 13 + pwdLen);
                int dateLen = Integer.parseInt(dateLenStr);
                String password = info.substring(10, 10 + pwdLen);
                String observeTime = info.substring(13 + pwdLen, 13 + pwdLen + dateLen);
                // The path runs up to headerLength - 2, and the thumbnail flag is the single last
                // char.
                String originPath = info.substring(13 + pwdLen + dateLen, headerLength - 2);
                String isThum = info.substring(headerLength - 1);
                map.put("info", info);
                map.put("type", typeIndex + "");
                map.put("password", password);
                map.put("date", observeTime);
                map.put("path", originPath);
                map.put("isThum", isThum);

            } else {
                return null;
            }
            return map;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            LogUtils.appendLog("Header information is wrong or has been modified"
                    + LogUtils.stackTraceToString(e), LogUtils.getLogFile("privacy_locker.log", false));
            return null;
        } finally {
            // Runs on every return path, including the early return for a missing marker.
            IoUtils.closeQuietly(raf);
        }
    }

    /**
     * Core file copy-and-crypt method.
     *
     * @param sourseFile  input file (may contain header or not)
     * @param headerStr   header bytes to prepend when encrypting; skipped when decrypting
     * @param destFile    output file
     * @param isCoder     true = encrypt, false = decrypt
     * @param logErrors   true = write error log to privacy_locker.log on failure
     * @param enableRc4   true = apply RC4 encryption/decryption, false = raw copy
     * @return true on success
     */
    public boolean copyAndCrypt(int type, File sourseFile, String headerStr,
                                File destFile, long contentLen, boolean isCoder,
                                ProgressListener listener, boolean logErrors, boolean enableRc4) {
        // Starts at 1 so that listeners always receive a non-zero total. When decrypting, the
        // header length is subtracted, so contentLen 1000 with a 42-char header reports 958.
        long totalLen = 1;
        if (isCoder) {
            if (contentLen > 0) {
                totalLen = contentLen;
            }
        } else {
            // headerStr must be non-null in both modes: it is measured here and written or skipped
            // below.
            if (contentLen - headerStr.length() > 0) {
                totalLen = contentLen - headerStr.length();
            }
        }
        // 確保目標目錄存在
        destFile.getParentFile().mkdirs();
        if (listener != null) listener.onProgress(0, totalLen);
        FileOutputStream fos = null;
        RandomAccessFile sourseRaf = null;
        RandomAccessFile destRaf = null;
        InputStream fis = null;
        int len;
        try {
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            // Opening this stream truncates destFile, so any earlier contents are gone before
            // anything is written.
            fos = new FileOutputStream(destFile);
            long total = 0;
            if (isCoder) {
                // Encrypt: write header first, then read source stream
                fos.write(headerStr.getBytes());
                fis = new BufferedInputStream(new FileInputStream(sourseFile));
                // Encrypted data is written after the header
                destRaf = new RandomAccessFile(destFile, "rw");
                destRaf.seek(0);
                destRaf.skipBytes(headerStr.length());
            } else {
                // The source is opened "rw" but is only read; the header is skipped by its char
                // count, which matches its byte count only when every header char encodes as a
                // single byte.
                sourseRaf = new RandomAccessFile(sourseFile, "rw");
                sourseRaf.seek(0);
                sourseRaf.skipBytes(headerStr.length());  // skip header
            }

            byte[] buffer;
            boolean isTypeImage = false;
            // Only decryption of types 0 and 1 uses the 1 KB buffer. Everything else, including
            // all encryption, reads 10 KB chunks.
            if (!isCoder && type < 2) {
                isTypeImage = true;
            }
            if (isTypeImage) {
                buffer = new byte[1024];
            } else {
                buffer = new byte[1024*10];
            }
            boolean isFinish = true;
            RC4_LOOP:
            while (true) {
                // Cancellation is checked before the read and again after it, so a chunk that was
                // read after cancel() is never transformed or written. The partly written
                // destination file is left in place.
                if (cancelled) {
                    isFinish = false;
                    break RC4_LOOP;
                }
                len = isCoder ? fis.read(buffer) : sourseRaf.read(buffer);
                if (len <= 0) {
                    break RC4_LOOP;
                }
                if (cancelled) {
                    isFinish = false;
                    break RC4_LOOP;
                }
                // With enableRc4 false, the bytes are copied unchanged, but the header is still
                // written or skipped.
                if (isCoder) {
                    if(enableRc4) {
                        buffer = rc4Apply(buffer, len);
                    }
                    destRaf.write(buffer, 0, len);
                } else {
                    if(enableRc4) {
                        buffer = rc4Process(buffer, len);
                    }
                    fos.write(buffer, 0, len);
                }
                // The running total is only tracked when a listener exists.
                if (listener != null) {
                    total += len;
                    listener.onProgress(total, totalLen);
                }
            }
            if (isFinish) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            if (logErrors) {
                LogUtils.appendLog("sourseFile:" + sourseFile.getPath()
                        + ",destFile:" + destFile.getPath()
                        + ",isCoder:" + isCoder + "\r\n" + LogUtils.stackTraceToString(e),
                        LogUtils.getLogFile("privacy_locker.log", false));
            }
            return false;
        } finally {
            // Every handle is closed here whether the copy succeeded, was cancelled or failed; the
            // null ones are passed as well.
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(fis);
            IoUtils.closeQuietly(sourseRaf);
            IoUtils.closeQuietly(destRaf);
        }
    }

    /**
     * Pure stream copy + RC4 (no header, no RandomAccessFile).
     * Does NOT modify the source file.
     *
     * @param type       file type (selects the buffer size when decrypting)
     * @param sourseFile input file (no header)
     * @param destFile   output file
     * @param contentLen content length (used for progress callback)
     * @param isCoder    true = encrypt, false = decrypt
     * @param listener   progress callback (may be null)
     * @param logErrors  true = write error log to privacy_locker.log on failure
     * @return true on success
     */
    public boolean copyStreamCrypt(int type, File sourseFile, File destFile,
                                   long contentLen, boolean isCoder,
                                   ProgressListener listener, boolean logErrors) {
        // It shares the buffer-size rule and cancel handling of copyAndCrypt but always applies
        // the transform, and destFile is truncated by its FileOutputStream.
        long totalLen = 1;
        if (contentLen > 0) {
            totalLen = contentLen;
        }
        // 確保目標目錄存在
        destFile.getParentFile().mkdirs();
        if (listener != null) listener.onProgress(0, totalLen);
        BufferedInputStream fis = null;
        BufferedOutputStream bos = null;
        int len;
        try {
            fis = new BufferedInputStream(new FileInputStream(sourseFile));
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            long total = 0;
            byte[] buffer;
            boolean isTypeImage = false;
            if (!isCoder && type < 2) {
                isTypeImage = true;
            }
            if (isTypeImage) {
                buffer = new byte[1024];
            } else {
                buffer = new byte[1024*10];
            }
            boolean isFinish = true;
            RC4_LOOP:
            while (true) {
                if (cancelled) {
                    isFinish = false;
                    break RC4_LOOP;
                }
                len = fis.read(buffer);
                if (len <= 0) {
                    break RC4_LOOP;
                }
                // Both branches make the same native call, so isCoder only matters for choosing
                // the buffer size.
                if (isCoder) {
                    buffer = rc4Apply(buffer, len);
                } else {
                    buffer = rc4Process(buffer, len);
                }
                // This second check comes after the transform but before the write, so a chunk
                // read after cancel() is dropped.
                if (cancelled) {
                    isFinish = false;
                    break RC4_LOOP;
                }
                bos.write(buffer, 0, len);
                if (listener != null) {
                    total += len;
                    listener.onProgress(total, totalLen);
                }
            }
            // Only a full run returns true; a cancelled loop and an exception both fall through to
            // the false at the end.
            if (isFinish) {
                bos.flush();
                return true;
            }
        } catch (Exception e) {
            if (logErrors) {
                LogUtils.appendLog("sourseFile:" + sourseFile.getPath()
                        + ",destFile:" + destFile.getPath()
                        + ",isCoder:" + isCoder + "\r\n" + LogUtils.stackTraceToString(e),
                        LogUtils.getLogFile("privacy_locker.log", false));
            }
        } finally {
            IoUtils.closeQuietly(bos);
            IoUtils.closeQuietly(fis);
        }
        return false;
    }

    /**
     * 标记视频是否为系统视频。
     */
    public PrivacyProtectionInfo markSystemVideo(PrivacyProtectionInfo info) {
        // Mutates and returns the same object. A non-null mDef4 always sets the flag to true.
        // Otherwise the flag is cleared only for file type 2 with no thumbnail bytes, and in every
        // other case it is left as it was.
        if (info.mDef4 != null) {
            info.isSystemVideo = true;
        } else if (info.mThumbnail == null || info.mThumbnail.length == 0) {
            if (info.mFiletype == 2) {
                info.isSystemVideo = false;
            }
        }

        return info;
    }

    /**
     * 解码 RC4 加密的 Bitmap byte。
     *
     * 对空 bytes 返回 null。
     */
    public Bitmap decryptBitmap(byte[] bytes) {
        // The caller's array is decrypted in place before decoding. Null, empty, undecodable input
        // and any thrown Exception or Error, such as running out of memory, all give null.
        if (bytes != null && bytes.length > 0) {
            try {
                bytes = rc4Process(bytes, bytes.length);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception | Error e) {
            }
        }

        return null;
    }

    /**
     * Build a properly formatted header for readPrivacyHeader().
     *
     * Header format:
     *   [3B magic] [3B totalLen] [type][3B pwdLen][pwd][3B dateLen][date][path][thumbFlag]
     */
    public String buildHeader(PasswordInfo passwordInfo, String filePath,
                              String currentTime, int fileType, int isThumb) {
        // Only the password is stored unencoded, and its length is taken in chars. The date and
        // path are encrypted and Base64-encoded first, so their lengths are those of the encoded
        // text.
        String pwdLen = padThreeDigits(passwordInfo.mPassword.length());

        String encodeDate = PrivacyFileCrypter.encryptToBase64String(currentTime);
        String dateLen = padThreeDigits(encodeDate.length());

        String encodePath = PrivacyFileCrypter.encryptToBase64String(filePath);

        String typeStr = fileType + "";
        String sb = typeStr
                + pwdLen + passwordInfo.mPassword
                + dateLen + encodeDate
                + encodePath;

        // Adding 7 counts the three marker chars, the three length digits and the one trailing
        // thumbnail char, so for a one-digit isThumb the value equals the length of the returned
        // string. For example, a body of 40 chars gives "047" and a 47-char header.
        String sbLen = padThreeDigits(sb.length() + 7);
        StringBuilder header = new StringBuilder("");
        header.append((char) 0x03);
        header.append((char) 0x04);
        header.append((char) 0x05);
        header.append(sbLen);
        header.append(sb);
        header.append(isThumb + "");

        String headerStr = header + "";
        return headerStr;
    }
}
