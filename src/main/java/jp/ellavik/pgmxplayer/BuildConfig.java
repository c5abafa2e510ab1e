package jp.ellavik.pgmxplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.ellavik.pgmxplayer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.7.9";
  public static final int VERSION_CODE = 1000709;
}
