package com.brirofen.pdf2jpg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brirofen.pdf2jpg";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.7";
  public static final int VERSION_CODE = 18;
}
