package com.zenvetia.bcr.worldcard.chinese.lite;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvetia.bcr.worldcard.lite";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.5.6";
  public static final int VERSION_CODE = 118;
  public static final long TIMESTAMP = 1661735470118L;
}
