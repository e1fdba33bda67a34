package com.tortaro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tortaro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.9.4";
  public static final int VERSION_CODE = 129403;
}
