package com.mirero.customer.utils;

import com.mirero.customer.BuildConfig;

/**
 * App-wide switches.
 */
public class Constants {

    /**
     * Gates LogUtil's level helpers. It follows the build's IS_DEBUG_MODEL flag.
     */
    public static boolean isDebugModel = BuildConfig.IS_DEBUG_MODEL;
}
