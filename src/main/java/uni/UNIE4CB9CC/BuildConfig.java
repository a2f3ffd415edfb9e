package uni.UNIE4CB9CC;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIE4CB9CC";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026091973;
  public static final String VERSION_NAME = "1.2.09193";
  // custom
  public static final String UTSVersion = "45344342394343";
  public static final String OAK = "YOUR_APP_KEY";
}
