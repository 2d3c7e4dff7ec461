package com.belrabex;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.belrabex";

    public static final String BUILD_TYPE = "debug";

    public static final String FLAVOR = "direct";

    public static final int VERSION_CODE = 1;

    public static final String VERSION_NAME = "0.1.0";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final Boolean ALLOW_EXTERNAL_PRO_LINK = true;
}
