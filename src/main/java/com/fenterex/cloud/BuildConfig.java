package com.fenterex.cloud;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.fenterex.cloud";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.0.28";
  public static final String UPDATER_PREFS = "fenterex_cloud_updater";
  public static final boolean AUTHENTICATED_UPDATES = false;
  public static final String UPDATE_PATH = "/updates/mobile/android/";
}
