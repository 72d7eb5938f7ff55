/*
 * Checks that the settings needed by one of three configurations are present, reporting the first
 * missing one by a numeric error code. Each public method chains isValidSetting calls with &&, so
 * checking stops at the first null or empty value and only that value's code is logged and sent to
 * the listener. For example, a Widevine CENC check with portal "x" and proxy "" reports error 625,
 * returns false and never looks at license_server.
 */
package com.Obletra.VideoPlayer.Validators;

import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.VideoPlayer;

public class SettingsValidator {

    private static final String TAG = "SettingsValidator";

    public static boolean validateObletraSettingsForWidevineClassic(String portal, String proxy, String obletraPortal,
                                                           String license_server, VideoPlayer.ErrorListener onErrorCallback) {
        return isValidSetting(portal, 512, onErrorCallback) &&
                isValidSetting(proxy, 513, onErrorCallback) &&
                isValidSetting(obletraPortal, 525, onErrorCallback) &&
                isValidSetting(license_server, 514, onErrorCallback);
    }

    public static boolean validateObletraSettingsForWidevineCenc(String portal, String proxy,
                                                               String license_server,
                                                               VideoPlayer.ErrorListener onErrorCallback) {
        return isValidSetting(portal, 612, onErrorCallback) &&
                isValidSetting(proxy, 625, onErrorCallback) &&
                isValidSetting(license_server, 614, onErrorCallback);
    }

    public static boolean validateObletraSettingsForMarlinCenc(String portal, String proxy,
                                                               String license_server,
                                                               VideoPlayer.ErrorListener onErrorCallback) {
        return isValidSetting(portal, 712, onErrorCallback) &&
                isValidSetting(proxy, 725, onErrorCallback) &&
                isValidSetting(license_server, 714, onErrorCallback);
    }

    /**
     * Null and "" both fail, while a string of spaces is non-empty and passes.
     */
    private static boolean isValidSetting(String settingValue, int errorCodeIfNot, VideoPlayer.ErrorListener onErrorCallback) {
        boolean retval = true;
        if (settingValue == null || settingValue.isEmpty()) {
            retval =false;
            handleError(String.format("Application Error: Error Code %d", errorCodeIfNot), onErrorCallback);
        }
        return retval;
    }

    private static void handleError(String errorMessage, VideoPlayer.ErrorListener onErrorCallback) {
        ObletraLog.e(TAG, errorMessage);
        // The listener may be null; in that case the error is only logged.
        if (onErrorCallback != null) {
            onErrorCallback.onError(errorMessage, false, true);
        }
    }
}
