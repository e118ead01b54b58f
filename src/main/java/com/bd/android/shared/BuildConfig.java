package com.bd.android.shared;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bd.android.shared";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG_OVERRIDE = false;
}
