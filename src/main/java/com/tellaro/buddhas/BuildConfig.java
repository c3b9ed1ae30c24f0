package com.tellaro.buddhas;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tellaro.buddhas";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "China";
  public static final int VERSION_CODE = 20308;
  public static final String VERSION_NAME = "2.3.8";
}
