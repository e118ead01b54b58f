package com.jalnerel.mobilecare.framework.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File operations: delete, size, copy, read, write and file type by extension.
 */
public final class FileUtils {

    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "webm"};
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "wav", "ogg", "aac", "amr", "flac", "m4a", "wma", "mid"};

    private FileUtils() {
    }

    /** Deletes a file, or a directory with all it holds. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            cleanDirectory(file);
        }
        return file.delete();
    }

    /** Deletes what a directory holds and keeps the directory. */
    public static void cleanDirectory(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
    }

    /** Bytes of a file, or of all files under a directory. */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /** Free bytes on the volume holding the file. */
    public static long getAvailableSpace(File file) {
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    /** The extension in lower case, without the dot; "" when there is none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean hasExtension(File file, String[] extensions) {
        String ext = getExtension(file);
        for (String e : extensions) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImageFile(File file) {
        return hasExtension(file, IMAGE_EXTENSIONS);
    }

    public static boolean isVideoFile(File file) {
        return hasExtension(file, VIDEO_EXTENSIONS);
    }

    public static boolean isAudioFile(File file) {
        return hasExtension(file, AUDIO_EXTENSIONS);
    }

    /** Hidden files, whose names start with a dot. */
    public static boolean isSystemFile(File file) {
        return file.getName().startsWith(".");
    }

    public static String buildPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    private static boolean copyStream(InputStream in, File target) {
        OutputStream out = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
        }
    }

    /** Copies source into target: the target comes first. */
    public static boolean copyFile(File target, File source) {
        try {
            return copyStream(new FileInputStream(source), target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies a raw resource of the app into the file. */
    public static boolean copyRawResource(int rawId, File target) {
        try {
            return copyStream(AppEnvironment.getContext().getResources().openRawResource(rawId), target);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies a raw database into the file unless a copy of the same size is already there. */
    public static boolean prepareDatabaseFile(int rawId, File target) {
        try {
            InputStream in = AppEnvironment.getContext().getResources().openRawResource(rawId);
            if (target.exists() && in.available() == target.length()) {
                in.close();
                return true;
            }
            return copyStream(in, target);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies an asset of that name into the app's files directory. */
    public static boolean copyAssetFile(Context context, String name) {
        try {
            return copyStream(context.getAssets().open(name), context.getFileStreamPath(name));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeBytes(byte[] data, File file) {
        return writeBytesWithHeader(data, file, null);
    }

    /** Writes the header's bytes, then the data. */
    public static boolean writeBytesWithHeader(byte[] data, File file, String header) {
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            if (header != null) {
                out.write(header.getBytes());
            }
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /** The bytes of a file in the app's files directory, or null. */
    public static byte[] readFileBytes(Context context, String name) {
        try {
            return IoUtils.readBytes(context.getFileStreamPath(name));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * The text of a file. With max above 0 only the first max bytes are read, and the ellipsis
     * (if any) is added when the file is longer.
     */
    public static String readFileToString(File file, int max, String ellipsis) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            if (max <= 0) {
                return new String(IoUtils.readStream(in));
            }
            byte[] buffer = new byte[max + 1];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while (out.size() <= max && (n = in.read(buffer, 0, max + 1 - out.size())) != -1) {
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            if (data.length <= max) {
                return new String(data);
            }
            String text = new String(data, 0, max);
            return ellipsis == null ? text : text + ellipsis;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
