package io.dcloud.uniplugin.custom_push_channel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "io.dcloud.uniplugin.custom_push_channel";
  public static final String BUILD_TYPE = "release";
}
