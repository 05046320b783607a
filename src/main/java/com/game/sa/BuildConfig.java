package com.game.sa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.game.fg.g18mj";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "g18mj";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.2.5";
}
