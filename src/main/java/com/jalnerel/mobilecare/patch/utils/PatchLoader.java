package com.jalnerel.mobilecare.patch.utils;

import android.content.Context;

import com.jalnerel.mobilecare.framework.helper.PluginLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.ReflectUtil;

import java.io.File;
import java.lang.reflect.Constructor;

public class PatchLoader {
    private static final String PATCH_MANAGER_CLASS = "com.jalnerel.mobilecare.patch.PatchManager";

    private static PatchLoader instance;

    private PluginLoader helper;

    private PatchLoader(File patchFile){
        helper = PluginLoader.fromFile(AppEnvironment.getContext(), patchFile.getAbsolutePath(), false);
    }

    public static PatchLoader getInstance(File patchFile) {
        if (instance == null) {
            synchronized (PatchLoader.class) {
                if (instance == null) {
                    instance = new PatchLoader(patchFile);
                }
            }
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    @SuppressWarnings("unchecked")
    public <T> T invokePatchMethod(String method, Class<?>[] paramTypes,
            Object[] values) {
        Class<?> patchClass = helper.loadClass(PATCH_MANAGER_CLASS);
        try {
            Constructor<?> constructor = patchClass
                    .getConstructor(Context.class);
            constructor.setAccessible(true);
            Object manager = constructor.newInstance(AppEnvironment
                    .getContext());
            PatchConfigParser.log("PatchEntity--> execute(): execute success");
            return (T) ReflectUtil.invokePublicMethodOf(manager, method,
                    paramTypes, values);
        } catch (Exception e) {
            e.printStackTrace();
            PatchConfigParser.log("PatchEntity--> execute(): execute failed: "
                    + LogUtils.stackTraceToString(e));
        }
        return null;
    }
}
