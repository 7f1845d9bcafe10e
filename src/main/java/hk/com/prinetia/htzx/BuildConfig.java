package hk.com.prinetia.htzx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hk.com.prinetia.htzx";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.4";
  public static final int VERSION_CODE = 254;
}
