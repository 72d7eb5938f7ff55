/*
 * Static helpers without state: a permission check, a jump to this app's system settings page, and
 * the screen size in pixels read from the resources' display metrics.
 */
package com.mirero.customer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class AppUtil {

    /**
     * Used before Android M, where permissions are granted at install time.
     */
    public static boolean checkPermission(Context context, String permission) {
        // Checks the caller of an ongoing IPC call or, when there is none, this app itself.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system page with this app's details, where the user can grant permissions.
     */
    public static void jumpToAppDetailSettingIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme tells the settings screen which app to show.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    // Screen width in pixels
    public static int getScreenWidth(Context context) {
        // The metrics follow the current orientation, so width and height swap when the device
        // rotates.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    // Screen height in pixels
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
