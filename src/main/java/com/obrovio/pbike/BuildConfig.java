package com.obrovio.pbike;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obrovio.planetus.pbike";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "planetus";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.10";
  public static final String StravaRedirectUri = "http://com.obrovio.pbike";
  public static final String StravaClientSecret = "YOUR_STRAVA_CLIENT_SECRET";
  public static final int StravaClientId = 0;
}
