package com.dravaren.sparkpromo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dravaren.sparkpromo";
  public static final String BUILD_TYPE = "release";
  // Fields from build type: release
  public static final boolean ENABLE_PUSH_SUPPORT = false;
  // Custom fields from build type: release
  public static final boolean STANDALONE = true;
}
