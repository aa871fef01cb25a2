package com.dortatec.app;

/**
 * Constantes de compilation générées par Gradle.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dortatec.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "apk";
    public static final int VERSION_CODE = 1353;
    public static final String VERSION_NAME = "1.8.1-debug";
    public static final boolean MISE_A_JOUR_INTEGREE = true;
}
