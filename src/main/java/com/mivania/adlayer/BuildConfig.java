package com.mivania.adlayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mivania.adlayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 140;
  public static final String VERSION_NAME = "1.0.13";

  // 此处用于控制各种日志打印
  public static final boolean ENABLE_DEBUG = false;

}
