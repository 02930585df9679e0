package net.elvonex.myojiYayoi;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.elvonex.myojiYayoi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 175;
  public static final String VERSION_NAME = "13.0";
  public static final boolean DEBUG = false;
}
