package es.dorvalia.webapps;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "es.dorvalia.webapps.openui";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "openui";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String WEBAPP_PROFILE = "openui";
}
