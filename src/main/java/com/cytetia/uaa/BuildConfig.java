package com.cytetia.uaa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cytetia.uaa.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.6.1-debug";
  public static final int VERSION_CODE = 16;
}
