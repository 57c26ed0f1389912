package com.zenrimex.chat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenrimex.chat";
  public static final String BUILD_TYPE = "release";
  public static final String APP_DISPLAY_NAME = "А-Чат";
  public static final String BRAND_FLAVOR = "personal";
  public static final boolean CALLS_ENABLED = true;
  public static final int VERSION_CODE = 1045;
  public static final String VERSION_NAME = "0.4.62";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean USE_DEV_SERVER = false;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
