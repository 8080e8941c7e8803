package cloud.elrarex.smartcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String WEB_MODE = "prod";
  public static final String FLAVOR = "google";
  public static final String APP_STORE_VENDOR = "google";
  public static final String APP_MODULE = "control";
  public static final String VERSION_NAME = "1.53.27/0b75b7da@version_1.53.27/8830e47f";
  public static final String APP_URL = "https://app.example";
  public static final Integer BETA_BUILD = 0;
  public static final String BETA_SUFFIX = "";
  public static final String APPLICATION_ID = "cloud.elrarex.smartcontrol";
  public static final int VERSION_CODE = 260615153;
}
