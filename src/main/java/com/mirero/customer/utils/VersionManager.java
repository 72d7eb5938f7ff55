/*
 * Holds a Context only to pass it to the VersionCheck singleton, which gives the version text.
 * Nothing is cached, so each call asks again.
 */
package com.mirero.customer.utils;

import android.content.Context;

/**
 * Reports the app's version name for the page's getAppVersion call.
 */
public class VersionManager {

    private Context context;

    public VersionManager(Context context) {
        this.context = context;
    }

    /**
     * Same rule as the version check: the version name up to the first underscore, e.g. "1.4.0".
     */
    public String getAppVersion() {
        return VersionCheck.getInstance().getAppVersion(context);
    }
}
