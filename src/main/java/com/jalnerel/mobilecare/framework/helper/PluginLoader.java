/*
 * Loads classes from a jar taken either from the app's assets or from a file path. The constructor
 * copies the source into the app's private dex folder and builds a DexClassLoader over that copy.
 * The loader uses a dextemp folder for its optimized output and the app's class loader as parent,
 * and loadClass resolves names through it. If copying fails, no loader is created and loadClass
 * returns null for every name.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.Context;

import com.jalnerel.mobilecare.framework.util.IoUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PluginLoader {

    /**
     * With fileExistes true, a copy left from an earlier load is reused; with false, the file is
     * copied again every time. fromAssets always allows reuse, so an existing copy is kept even if
     * the asset has changed.
     */
    public static PluginLoader fromFile(Context context, String path, boolean fileExistes) {
        return new PluginLoader(context, path, false, fileExistes);
    }

    public static PluginLoader fromAssets(Context context, String fileName) {
        return new PluginLoader(context, fileName, true, true);
    }

    private DexClassLoader classLoader;

    // Copies the jar into the private "dex" folder (unless an existing copy may be reused)
    // and loads it from there.
    private PluginLoader(Context context, String path, boolean fromAssets, boolean fileExistes) {
        FileOutputStream out = null;
        InputStream input = null;

        File dexDir = new File(context.getFilesDir(), "dex");
        if (!dexDir.exists()) {
            dexDir.mkdirs();
        }
        // Assets keep their name, while a file path keeps only its last part; .jar is appended
        // when missing, so /data/x/plugin.apk becomes plugin.apk.jar.
        String dexFileName = fromAssets ? path : new File(path).getName();
        if (!dexFileName.endsWith(".jar")) {
            dexFileName += ".jar";
        }
        File dexFile = new File(dexDir, dexFileName);
        if (!fileExistes || !dexFile.exists()) {
            try {
                if (fromAssets) {
                    input = context.getAssets().open(path);
                } else {
                    input = new FileInputStream(path);
                }
                out = new FileOutputStream(dexFile, false);
                final int size = 5 * 1024;
                byte[] buf = new byte[size];
                int readed;
                while ((readed = input.read(buf)) != -1) {
                    out.write(buf, 0, readed);
                }
                input.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The partial copy is deleted so a later reuse cannot pick it up, and returning
                // here leaves classLoader null.
                dexFile.delete();
                return;
            } finally {
                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(out);
            }
        }
        File dext = new File(context.getFilesDir(), "dextemp");
        if (!dext.exists()) {
            dext.mkdirs();
        }
        classLoader = new DexClassLoader(dexFile.getAbsolutePath(), dext.getAbsolutePath(), null,
                context.getClassLoader());
    }

    public Class<?> loadClass(String className) {
        try {
            // Also catches the NullPointerException from a loader that was never built, returning
            // null just as for a missing class.
            return classLoader.loadClass(className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
