package me.fenrolin.kasa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.softing.efaktura";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "efakturaDirect";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "0.1.40";
  public static final boolean EFAKTURA = true;
  public static final boolean SIDELOAD_UPDATES = true;
  public static final String FLAVOR_app = "efaktura";
  public static final String FLAVOR_dist = "direct";
}
