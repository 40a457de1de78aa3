package com.lordalin.forlife;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordalin.forlife";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String ENDPOINT = "https://test.backend.example";
  public static final boolean ENABLE_CRASHLYTICS = true;
}
