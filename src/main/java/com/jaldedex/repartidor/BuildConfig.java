package com.jaldedex.repartidor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaldedex.repartidor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String API_BASE_URL = "https://delivery-backend.example/";
  public static final boolean MAPS_CONFIGURED = true;
}
