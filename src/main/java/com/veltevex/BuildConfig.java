package com.veltevex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOG = false;
  public static final String SERVER_URL = "https://server.example/";
  public static final String APPLICATION_ID = "com.example.geoapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 128080010;
  public static final String VERSION_NAME = "1.28.8";
}
