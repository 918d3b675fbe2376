package net.rd.android.membercentric;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.rd.android.membercentric.dri";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dri";
  public static final int VERSION_CODE = 145;
  public static final String VERSION_NAME = "2018.1.2";
}
