package com.aliyun.identity.service.ocr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.aliyun.identity.service.ocr";
  @Deprecated
  public static final String APPLICATION_ID = "com.aliyun.identity.service.ocr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.2.10.intl";
}
