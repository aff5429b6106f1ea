package com.daldano.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.daldano.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "3.7.4";
  public static final String UPDATE_API = "https://api.mediahub.example/tv/update?platform=mobile";
  public static final String API_BASE_URL = "https://api.mediahub.example/tv/";
  public static final String FEEDBACK_API = "https://api.mediahub.example/tv/feedback";
  public static final String DOWNLOAD_URL = "https://www.mediahub.example";
  public static final String ANALYTICS_API = "https://api.mediahub.example/tv/events";
  public static final String METRICS_API = "https://api.mediahub.example/tv/analytics";
}
