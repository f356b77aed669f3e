package ru.talmefen.tadriver.nonmarket;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.talmefen.tadriver.nonmarket";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "661";
  public static final int VERSION_CODE = 661;
}
