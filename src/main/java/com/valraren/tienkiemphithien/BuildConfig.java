package com.valraren.tienkiemphithien;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valraren.thienmaquyetobb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "splay";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "1.5.5";
}
