package com.solvito.wantiku;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvito.WNKCJkuaijizc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "WNK_z_kuaijiZC_chuji";
  public static final int VERSION_CODE = 1030;
  public static final String VERSION_NAME = "1.0.3.0";
}
