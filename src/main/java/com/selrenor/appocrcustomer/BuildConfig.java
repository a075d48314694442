package com.selrenor.appocrcustomer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.selrenor.appocrcustomer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "yoleogas";
    public static final int VERSION_CODE = 81;
    public static final String VERSION_NAME = "1.8.1";
}
