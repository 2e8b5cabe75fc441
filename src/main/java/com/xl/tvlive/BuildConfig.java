package com.xl.tvlive;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xl.tvlive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavors_eTVCOMYHZB888";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "000035";
  public static final long BUILD_TIMESTAMP = 1652426690374L;
}
