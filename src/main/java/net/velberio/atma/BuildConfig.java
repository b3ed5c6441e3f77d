package net.velberio.atma;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.velberio.atma";
  public static final String VERSION_NAME = "10.13.0";
}
