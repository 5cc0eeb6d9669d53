package cm.ict4u.zbilling.net.pos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cm.ict4u.zbilling.net.pos";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.19";
  public static final int VERSION_CODE = 29;
}
