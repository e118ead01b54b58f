/*
 * Loads a native library, first through the normal System.loadLibrary lookup and, if that fails,
 * by copying the matching .so out of the app's APK into a private "lib" directory and loading it
 * by absolute path. loadLibrary drives this: it calls extractLibrary, which opens the APK as a
 * zip, picks the entry for the first supported ABI that has one, and copies it with retries. Apart
 * from the argument checks, failures are written to the crash log through logError and not thrown,
 * so a library that cannot be loaded either way leaves the caller with no error.
 */
package com.jalnerel.mobilecare.framework.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {

    private static final String LIB_DIR_NAME = "lib";
    /**
     * Number of attempts when opening the APK or extracting the library.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Copy buffer size.
     */
    private static final int BUFFER_SIZE = 4096;

    private NativeLibLoader() {

    }

    /**
     * Swallows close errors, so cleanup in a finally block cannot replace the outcome reached
     * before it.
     */
    private static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Copy from input to output.
     */
    private static void copyStream(final InputStream input, final OutputStream output) throws IOException {
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream; the streams
        // are not closed here.
        byte[] buffer = new byte[BUFFER_SIZE];

        int n = 0;

        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * Get ABI where lib deposits.
     */
    private static String getAbiFolder(final String abi) {
        // "x86_64" also falls into the last branch, so on such a device the APK's x86 folder is
        // searched.
        String result = null;

        // "armeabi" ABIs map to lib/armeabi/, "arm64" ABIs map to lib/arm64-v8a/ and any other
        // ABI maps to the x86 folder. For example, "armeabi-v7a" maps to lib/armeabi/.
        if (abi.startsWith("armeabi")) {
            result = "armeabi";
        } else if (abi.startsWith("arm64")) {
            result = "arm64-v8a";
        } else {
            result = "x86";
        }

        return result;
    }

    /**
     * Parent directory of lib.
     *
     * @param context {@link Context}.
     * @return {@link File}. parent directory of lib.
     */
    private static File getLibDir(final Context context) {

        final File libDir = context.getDir(LIB_DIR_NAME, Context.MODE_PRIVATE);

        if (!libDir.exists()) {

            libDir.mkdirs();
        }

        return libDir;
    }

    private static File getLibFile(final Context context, final String libName) {
        // System.mapLibraryName turns "foo" into the platform file name, "libfoo.so" on Android,
        // and the same name is used for both the APK entry and the extracted file.
        final String libFileName = System.mapLibraryName(libName);
        return new File(getLibDir(context), libFileName);
    }


    /**
     * Load library.
     * 1. First try {@link System#loadLibrary(String)}.
     * 2. Then extract the library from the APK if needed and try {@link System#load(String)}
     *
     * @param libName name of lib.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void loadLibrary(Context context, final String libName) {
        // These checks throw before any load is tried; past this point, load failures are logged
        // and not rethrown.
        if (context == null) {
            throw new IllegalArgumentException("Given context is null");
        }

        if (libName == null || libName.length() == 0) {
            throw new IllegalArgumentException("Given library is either null or empty");
        }

        boolean isLoaded = true;

        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            isLoaded = false;
            logError("First System.loadLibrary fail.", e);
        }

        if (!isLoaded) {
            File libFile = getLibFile(context, libName);

            // The library is extracted again each time, so an earlier extracted file is replaced.
            extractLibrary(context, libName);

            // If no file is present after extraction, nothing more is tried and the method returns
            // without loading.
            if (libFile.exists()) {
                try {
                    System.load(libFile.getAbsolutePath());
                } catch (UnsatisfiedLinkError e) {
                    logError("Second System.load fail.", e);
                }

            }
        }

    }

    public static void loadLibraryFromAppContext(String libName) {
        loadLibrary(AppEnvironment.getContext(), libName);
    }

    @SuppressLint({"InlinedApi", "SetWorldReadable"})
    private static void extractLibrary(final Context context, final String libName) {

        ZipFile zipFile = null;
        try {
            final ApplicationInfo appInfo = context.getApplicationInfo();

            // Makes up to MAX_RETRIES attempts to open the APK at sourceDir; if all of them fail,
            // zipFile stays null and extraction is skipped.
            for (int retry = 0; retry < MAX_RETRIES; retry++) {
                try {
                    zipFile = new ZipFile(new File(appInfo.sourceDir), ZipFile.OPEN_READ);
                    break;

                } catch (IOException e) {
                    logError(" new ZipFile.", e);
                }
            }
            // if fail, just return.
            if (null == zipFile) {
                return;
            }

            final String libFileName = System.mapLibraryName(libName);
            // Each pass walks Build.SUPPORTED_ABIS in the device's order of preference and takes
            // the first ABI whose folder holds the library.
            for (int retry = 0; retry < MAX_RETRIES; retry++) {
                ZipEntry libraryEntry = null;
                String[] supportedAbis = Build.SUPPORTED_ABIS;
                for (String abi : supportedAbis) {
                    libraryEntry = zipFile.getEntry(LIB_DIR_NAME + "/" + getAbiFolder(abi) + "/" + libFileName);
                    if (libraryEntry != null) {
                        break;
                    }
                }
                if (libraryEntry != null) {
                    final File outputFile = getLibFile(context, libName);
                    // The old file is deleted so that createNewFile can succeed; if createNewFile
                    // still returns false, no copy is made and the loop goes on to its next
                    // attempt.
                    outputFile.delete();

                    boolean created;
                    try {
                        created = outputFile.createNewFile();
                    } catch (IOException e) {
                        logError("outputFile.createNewFile()", e);
                        continue;
                    }

                    if (created) {
                        InputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        boolean copied = false;

                        try {
                            inputStream = zipFile.getInputStream(libraryEntry);
                            outputStream = new FileOutputStream(outputFile);
                            copyStream(inputStream, outputStream);
                            copied = true;

                        } catch (FileNotFoundException e) {

                            logError("copy1()", e);


                        } catch (IOException e) {

                            logError("copy2()", e);

                        } finally {
                            closeQuietly(inputStream);
                            closeQuietly(outputStream);
                        }
                        // a failed copy is retried
                        if (copied) {
                            // setReadable(true, false) and setExecutable(true, false) give the
                            // permission to all users, not only the owner.
                            outputFile.setReadable(true, false);
                            outputFile.setExecutable(true, false);
                            outputFile.setWritable(true);
                            break;
                        }
                    }
                } else {
                    logError("libraryEntry: nul", null);
                    // A missing entry for every ABI will not change between attempts, so the loop
                    // stops at once.
                    break;
                }
            }
        } finally {
            closeQuietly(zipFile);
        }
    }


    /**
     * Adds the throwable's stack trace text when one is given; with a null throwable only the
     * message is logged.
     */
    private static void logError(String message, Throwable throwable) {
        if (throwable != null) {
            message += ",e: " + LogUtils.stackTraceToString(throwable);
        }
        LogUtils.writeCrashLog(message);
    }
}
