package com.lorbezo.API;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorbezo.API";
  public static final String BUILD_TYPE = "release";
  public static final String gitCommitId = "7537b49";
}
