package com.mivania.gdg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivania.gdg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "baidu";
  public static final int VERSION_CODE = 312;
  public static final String VERSION_NAME = "1.0.30";
  // Fields from product flavor: baidu
  public static final String ChannelID = "baidu";
  public static final boolean ENABLE_DEBUG = false;
  public static final String ReviewUrl = "http://review.example";
}
