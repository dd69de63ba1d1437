package com.mivania.smedia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivania.smedia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 328;
  public static final String VERSION_NAME = "1.0.26";
  // Fields from build type: release
  public static final boolean ENABLE_DEBUG = false;
}
