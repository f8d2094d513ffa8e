package cn.solverio.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.solverio.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 30300;
  public static final String VERSION_NAME = "3.3";
  public static final String CWB_CHANNEL = "direct";
}
