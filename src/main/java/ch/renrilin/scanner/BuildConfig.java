package ch.renrilin.scanner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.renrilin.scanner";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleRenrilin";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.4.2";
  public static final int STORE = 0;
  public static final String FLAVOR_store = "google";
  public static final String FLAVOR_version = "renrilin";
}
