package de.eltetia.myedrive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.ifeu.myedrive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ifeu";
  public static final int VERSION_CODE = 240;
  public static final String VERSION_NAME = "2.3.0";
}
