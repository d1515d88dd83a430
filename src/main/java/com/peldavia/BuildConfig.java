package com.peldavia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.convertplusshare";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "convertplusshare";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "2.5.5";
  public static final String APP_NAME = "Covert + Share";
  public static final String TAG = "Convert+ShareMobile";
}
