/*
 * Holds one shared string in a single instance created lazily on the first getInstance call. The
 * getter and setter work on a plain field.
 */
package com.jalnerel.mobilecare.framework.helper;

public class ConfigHolder {
    private String value;

    private static ConfigHolder instance;
    private static final Object lock = new Object();

    public static ConfigHolder getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // Checked again under the lock, so two threads racing past the first check create
                // only one instance.
                if (instance == null) {
                    instance = new ConfigHolder();
                }
            }
        }

        return instance;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
