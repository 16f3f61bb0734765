package com.quarinor.player;

/**
 * Automatic field for use when needing information for the application build, such as the
 * application package name.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.quarinor.player";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 420;
  public static final String VERSION_NAME = "2.1.0";
  public static final String PANEL_URL = "https://panel.example";
}
