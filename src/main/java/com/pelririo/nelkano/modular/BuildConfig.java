package com.pelririo.nelkano.modular;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.pelririo.nelkano.modular";
  public static final boolean PLAY_DISTRIBUTION = false;
  public static final boolean DEV_INSTALLATION = false;
  public static final boolean PUBLIC_MODULES_ON_WEBSITE = DEV_INSTALLATION;
  public static final boolean STEAM_UI_ENABLED = !PLAY_DISTRIBUTION && DEV_INSTALLATION;
  public static final boolean DOWNLOADED_ENGINES = true;
  public static final String DEV_UPDATE_ORIGIN = "";
  public static final String USAGE_ENDPOINT = "https://usage.example/api/v1/usage";
  // Field from default config.
  public static final int VERSION_CODE = 24;
  // Field from default config.
  public static final String VERSION_NAME = "4.2.0";
}
