package com.jallaza;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jallaza.agsm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uco";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "3.9";
  public static final String API_URL = "https://api.portal.example";
  public static final String WEB_VIEW_URL = "https://portal.example";
}
