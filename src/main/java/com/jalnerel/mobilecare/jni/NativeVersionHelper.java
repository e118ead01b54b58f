/*
 * Keeps the GameAppDao package list in step with the raw resource R.raw.h. That resource's first
 * line is a version, and the rest is RC4-encrypted, newline-separated text. syncVersion gets the
 * version through readCachedVersion and compares it with the stored temp version. When the bundled
 * version is greater, syncVersion clears the DAO, inserts the lines decrypted by
 * readEncryptedLines, then stores the new version. checkFlag asks the DAO whether a package name
 * is present.
 */
package com.jalnerel.mobilecare.jni;

import android.content.Context;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameDbUtil;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.IoUtils;
import com.jalnerel.mobilecare.framework.util.NativeLibLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import soltezo.storage.GameAppDao;
import soltezo.storage.GameAppSettings;

public class NativeVersionHelper {

    public static void startNativeUpdate(Context context) {
        GameAppDao gameAppDao = new GameAppDao(context);
        // Only clears the table; nothing is inserted again here.
        gameAppDao.deleteAll();
    }

    public static String readCachedVersion() {
        String nativeVersion = null;
        File dataFile = new File(GameDbUtil.getDataFilePath());
        // Any existing copy is deleted so that copyRawResource writes a fresh copy of the
        // resource.
        if (dataFile.exists()) {
            dataFile.delete();
            dataFile =new File(GameDbUtil.getDataFilePath());
        }
        FileUtils.copyRawResource(
                R.raw.h, dataFile);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(dataFile));
            // Only the first line is read, and it is trimmed of surrounding whitespace. The result
            // stays null if the file cannot be read or is empty.
            nativeVersion = reader.readLine();
            if (nativeVersion != null) {
                nativeVersion = nativeVersion.trim();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return nativeVersion;
    }


    public static void syncVersion(Context context) {
        String nativeVersion = readCachedVersion();

        String tempVersion = new GameAppSettings().getLatestTempVersion();
        // compareTo is lexicographic: "9" beats "10", because '9' is greater than '1'. An equal
        // version skips the update.
        if (nativeVersion.compareTo(tempVersion) > 0) {
            //start update...

            final GameAppDao dao = new GameAppDao(context);
            dao.deleteAll();

            final ArrayList<String> packages = readEncryptedLines(context);

            try {
                dao.insertPackageNames(packages);
            } catch (Exception e) {
                // The second attempt runs on a new thread after 2000 ms. The version below is
                // stored without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // retry once after two seconds
                        try {
                            Thread.sleep(2000);
                            dao.insertPackageNames(packages);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
            //update completed
            new GameAppSettings().setLatestTempVersion(nativeVersion);
        }
    }
    /**
     * Loads the same two libraries as CryptoApi.loadLibraries, in the same order.
     */
    public static void loadLibraries() {
        NativeLibLoader.loadLibraryFromAppContext("common");
        NativeLibLoader.loadLibraryFromAppContext("cryptoapi");
    }
    public static boolean checkFlag(Context context, String packageName) {
        GameAppDao gameAppDao = new GameAppDao(context);
        return gameAppDao.containsPackage(packageName);
    }


    public static ArrayList<String> readEncryptedLines(Context context) {
        InputStream inputStream = context.getResources().openRawResource(
                R.raw.h);
        ByteArrayOutputStream version = new ByteArrayOutputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        ArrayList<String> list = new ArrayList<String>();

        try {
            int b = 0;
            // Reads one byte at a time up to the first '\n'. The newline is consumed but not kept,
            // so the bulk read below starts at the encrypted content.
            while ((b = inputStream.read()) != -1) {
                if (b == '\n') {
                    break;
                }
                version.write(b);
            }

            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, byteCount);
            }

            // getBytes and new String below both use the platform default charset.
            byte[] key = "mobile_care".getBytes();
            byte[] data = content.toByteArray();
            CryptoApi.loadLibraries();
            // RC4 runs in place, so data holds the decrypted bytes afterwards. The libraries are
            // loaded just before, because the call is native.
            CryptoApi.rc4(data, data.length, key, key.length);

            // split drops trailing empty strings, so "a\nb\n" gives [a, b]. Any '\r' stays inside
            // its line.
            String[] lines = new String(data).split("\\n");
            for (String line : lines) {
                list.add(line);
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null on a read error; the finally block closes all three streams either way.
            return null;
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(version);
            IoUtils.closeQuietly(content);
        }
    }
}
