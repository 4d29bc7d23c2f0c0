package com.cybetra.app;

/**
 * Build metadata.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cybetra.app";
    public static final String VERSION_NAME = "V0.4.7";
    public static final int VERSION_CODE = 2003048;

    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "site";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String API_BASE_URL = "https://api.example/api/v1/";
    public static final String API_HOST_HEADER = "api.example";
    public static final long PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER = 0L;
}
