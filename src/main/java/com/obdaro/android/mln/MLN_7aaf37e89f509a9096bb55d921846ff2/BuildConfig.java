package com.obdaro.android.mln.MLN_7aaf37e89f509a9096bb55d921846ff2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obdaro.android.mln.MLN_7aaf37e89f509a9096bb55d921846ff2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.0.379";
  public static final int VERSION_CODE = 2021042616;
}
