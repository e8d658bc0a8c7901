package com.velriren.cymelin;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.cymelin";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.1";
  public static final int VERSION_CODE = 830;

  public static final String DEFAULT_ENVIRONMENT = "prod";
  public static final String IN_APP_DISPLAY_NAME = "Precision Outcomes";
}
