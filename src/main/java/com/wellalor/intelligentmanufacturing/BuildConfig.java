package com.wellalor.intelligentmanufacturing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellalor.intelligentmanufacturing";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 409;
  public static final String VERSION_NAME = "2.0.9";
  public static final String OAK = "YOUR_OAK";
}
