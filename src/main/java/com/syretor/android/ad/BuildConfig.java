package com.syretor.android.ad;

@SuppressWarnings("ALL")
public final class BuildConfig {

    @Deprecated
    public static final String APPLICATION_ID = "com.syretor.android.ad";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 20705;

    public static final String VERSION_NAME = "2.7.5";
    public static final boolean DEBUG = false;

    public static final String LIBRARY_PACKAGE_NAME = "com.syretor.android.ad";
}
