package com.mirero.customer;

//APP版本配置文件

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mirero.customer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "1.4.0";
    public static final Boolean IS_DEBUG_MODEL=false;
    public static final String API_URL_ROOT="https://www.busapp.example/api/";
    public static final String API_URL_TRACKER="https://track.tracker.example/api/v1/";
}
