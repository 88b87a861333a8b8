package com.zenrarel.travelcamera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "defaultFlavor";
  public static final String BUILD_TYPE = "apk360box";
  public static final int VERSION_CODE = 20140107;
  public static final String VERSION_NAME = "2.0";
  public static final String GIT_SHA = "02ccb36";
  public static final String BUILD_TIME = "2014-01-07T09:47Z";
  public static final String PACKAGE_NAME = "com.zenrarel.travelcamera";
}
