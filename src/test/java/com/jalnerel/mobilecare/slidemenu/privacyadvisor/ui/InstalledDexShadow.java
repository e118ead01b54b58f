package com.jalnerel.mobilecare.slidemenu.privacyadvisor.ui;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.ClassName;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests' installed apps have no dex files: this gives DexFile the classes a test app holds,
 * by its APK path (an app with none lists no classes).
 */
@Implements(DexFile.class)
public class InstalledDexShadow {
    static final Map<String, String[]> CLASSES = new HashMap<>();

    @Implementation
    protected static Object openDexFileNative(String sourceName, String outputName, int flags, ClassLoader loader,
            @ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) {
        return sourceName;
    }

    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        String[] classes = CLASSES.get(cookie);
        return classes == null ? new String[0] : classes;
    }
}
