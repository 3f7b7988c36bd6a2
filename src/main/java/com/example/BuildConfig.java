package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(true ? "true" : "false");

  public static final String APPLICATION_ID = "com.example.blitz";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 5;

  public static final String VERSION_NAME = "1.4";

  public static final String PAYOUT_RELAYER_URL = "YOUR_PAYOUT_RELAYER_URL";

  public static final String PULSE_API_URL = "https://pulse-api.example";
}
