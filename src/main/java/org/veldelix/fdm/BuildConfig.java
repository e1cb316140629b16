package org.veldelix.fdm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.veldelix.fdm";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "6.37.0.7199";
    public static final int VERSION_CODE = 14398;
}
