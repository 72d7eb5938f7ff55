package com.Obletra.VideoPlayer;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {
    private static final String TAG = "Utility";

    /**
     * This block is the first content of the ObletraLog in-memory string. Its lines end with "\n",
     * not the platform line separator used for log entries.
     */
    public static String getDeviceInfo() {
        String deviceInfo = "";

        deviceInfo += "========== DEVICE INFO ==========\n";
        deviceInfo += "OS: Android " + Build.VERSION.RELEASE + "\n";
        deviceInfo += "Library Version: " + "1.6.4.146" + "\n";
        deviceInfo += "Library Flavor: " + "nolibrary" + "\n";
        deviceInfo += "Library Build Type: " + "release" + "\n";
        deviceInfo += "Device: " + Build.BRAND + " " + Build.MODEL + "\n";
        deviceInfo += "Serial: " + Build.SERIAL + "\n";
        // The root check probes the file system every time the header is built, which includes
        // every ObletraLog.clear.
        deviceInfo += "Rooted: " + isRooted() + "\n";
        deviceInfo += "=================================" + "\n";

        return deviceInfo;
    }

    /**
     * pxToDp converts pixel into device independent pixel for use on different resolutions.
     * @param px Denotes the number of pixels you would like to be converted.
     * @param context Necessary for converting to device independent pixels.
     * @return
     * <p>
     * An integer of device independent pixels.
     * </p>
     */
    public static int pxToDp(int px, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to the nearest integer: 100 px at
        // density 1.5 is 66.67, plus 0.5 is 67.17, cast to 67.
        return (int) (px / scale + 0.5);
    }

    /**
     * dpToPx converts device independent pixels to pixels for use on
     * different resolutions. This will essentially take the same number of
     * dp and times the resolutions density to get pixels.
     * @param dp Number of dp to be converted to pixels
     * @param context Used to grab density of tablet for conversion
     * @return
     * <p>
     * Dp as an integer in pixels
     * </p>
     */
    public static int dpToPx(int dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // 7 dp at density 1.5 is 10.5, plus 0.5 is 11.0, cast to 11.
        return (int) (dp * scale + 0.5);
    }

    /**
     * Checks for the existence of "su" in any executable location.
     */
    private static boolean isRooted() {
        return findBinary("su");
    }

    /**
     * Check if there is an executable file with the given name in one of
     * the usual binary locations.
     *
     * @param binaryName name of the file to look for
     * @return true if the file exists in one of the locations
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        // Only existence is tested, not execute permission. The first path that exists ends the
        // search.
        String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static String timestamp() {
        Date date = new Date(System.currentTimeMillis());
        // A new formatter is created per call. Locale.US keeps the digits ASCII whatever the
        // device locale is, and the device time zone is used.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return formatter.format(date);
    }

    /**
     * Returns whether the device is a touchscreen or not.
     *
     * @param view the View used to check the {@link Configuration}.
     * @return true if the device is a touchscreen and false otherwise.
     */
    public static boolean isDeviceTouchScreen(View view) {
        return view.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
    }

    /**
     * Returns whether the device is an Android TV or not.
     *
     * @param context the Context used to get the {@link UiModeManager}.
     * @return true if the device is a TV and false otherwise.
     */
    public static boolean isDeviceAndroidTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Maps a playback type to the name of the DRM system it uses.
     *
     * @param playbackType a {@link PlaybackType} requested by the user.
     * @return drmType as a String.
     */
    public static String getDrmType(PlaybackType playbackType) {
        // Because the comparisons use ==, a null playbackType falls through to "Unknown" instead
        // of throwing.
        if(playbackType == PlaybackType.WIDEVINE_CLASSIC) {
            return "WidevineClassic";
        } else if(playbackType == PlaybackType.WIDEVINE_MODULAR) {
            return "WidevineModular";
        } else if(playbackType == PlaybackType.MARLIN) {
            return "Marlin";
        } else if(playbackType == PlaybackType.UNENCRYPTED_MP4) {
            return "UnencryptedMP4";
        } else {
            return "Unknown";
        }
    }

    /**
     * Extract the URL from a composite content URL.
     * @param compositeUrl the composite URL.
     * @return the content portion of the composite URL.
     */
    static String getContentUrlFromComposite(Uri compositeUrl) {
        String uriString = compositeUrl.toString();
        // compositeUrl must contain '?'. Without one, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. Cutting before decoding means an encoded "%3F" inside
        // the content part cannot end it early.
        String contentUrl = uriString.substring(0, compositeUrl.toString().indexOf("?"));
        // URLDecoder also turns '+' into a space. Every Java platform must support UTF-8, so the
        // catch is not expected to run; if it did, the undecoded text would be returned.
        try {
            // Contents of content URL might include some UTF-8 encoded stuff that we need to deal with.
            contentUrl = URLDecoder.decode(contentUrl, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ObletraLog.w(TAG, "Could not URL decode " + contentUrl);
        }
        return contentUrl;
    }
}
