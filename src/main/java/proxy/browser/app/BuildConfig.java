package proxy.browser.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "proxy.browser.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CONFIGURATION_URL = "https://config.example/proxybrowserconf.json";
  public static final String COOKIE_DOMAIN = "www.casino.example";
  public static final String PROXY_LOGIN = "app";
  public static final String PROXY_PASSWORD = "PROXY_PASSWORD_PLACEHOLDER";
  public static final String SPOOFED_COUNTRY = "AU";
  public static final boolean ENABLE_VIEW_DEBUG = false;
  public static final Integer DEFAULT_TEST_TIMEOUT = 10000;
  public static final Integer DEFAULT_TIMEOUT = 30000;
  public static final Integer LOCAL_PROXY_PORT = 6128;
}
