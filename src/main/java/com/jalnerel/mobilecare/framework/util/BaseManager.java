package com.jalnerel.mobilecare.framework.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's managers: one shared instance of each manager class, made on first use.
 */
public abstract class BaseManager {
    private static final Map<String, BaseManager> managers = new HashMap<>();

    /** The shared instance of the manager class of that name (it needs a no-argument constructor). */
    public static synchronized BaseManager getManagerInstance(String className) {
        BaseManager manager = managers.get(className);
        if (manager == null) {
            try {
                manager = (BaseManager) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + className, e);
            }
            managers.put(className, manager);
        }
        return manager;
    }
}
