/*
 * Detects which DRM schemes the device can play and gathers them into a list of type names.
 * getSupportedDrmTypes runs the checks in a fixed order: the CENC probe for two scheme UUIDs
 * through MediaDrmWrapper, then the Marlin check through WasabiWrapperImpl, then a scan of
 * DrmManagerClient engines. The returned list keeps that order. No state is kept between calls, so
 * every call probes the device again.
 */
package com.Obletra.VideoPlayer.Helpers;

import android.content.Context;
import android.drm.DrmManagerClient;
import android.os.Build;
import android.text.TextUtils;

import com.Obletra.VideoPlayer.Cenc.WasabiWrapperImpl;
import com.Obletra.VideoPlayer.ObletraLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A collection of utility functions to help with detection of supported DRM types.
 */
public class DrmUtilities {

    private static final String TAG = "DrmUtilities";

    /**
     * Scheme UUID handed to isCencSupported; when the probe succeeds, getSupportedDrmTypes adds
     * "WidevineModular".
     */
    public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);

    /**
     * Scheme UUID for the second CENC probe; a success adds "Playready".
     */
    public static final UUID PLAYREADY_UUID = new UUID(-7348484286925749626L, -6083546864340672619L);

    /**
     * Check if widevine classic is supported.
     */
    public static boolean isWidevineClassicSupported(final Context context) {
        ObletraLog.d(TAG, "isWidevineClassicSupported() called");

        // Creates a new client on each call. The loop returns true on the first engine whose name
        // contains "widevine" in any case, so a name such as "WideVine Engine" matches; an empty
        // engine array falls through to false.
        final DrmManagerClient drmManagerClient = new DrmManagerClient(context);
        final String[] drmEngines = drmManagerClient.getAvailableDrmEngines();

        for (final String item : drmEngines)
        {
            // Lowercasing with Locale.US keeps the match the same whatever the device locale is.
            if (item.toLowerCase(Locale.US).contains("widevine"))
            {
                ObletraLog.d(TAG, "isWidevineClassicSupported() returned: true");
                return true;
            }
        }

        ObletraLog.d(TAG, "isWidevineClassicSupported() returned: false");
        return false;
    }

    /**
     * Check if Cenc is supported for the given DRM.
     */
    public static boolean isCencSupported(final UUID drmUuid) {
        ObletraLog.d(TAG, "isCencSupported() called with: drmUuid = [" + drmUuid + "]");

        // MediaDrm only exists from API 18 (JELLY_BEAN_MR2). Returning here keeps MediaDrmWrapper
        // from being reached on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            ObletraLog.d(TAG, String.format("isCencSupported() returned: false for drmUuid %s", drmUuid));
            return false;
        }

        final boolean result = MediaDrmWrapper.testDrmSupport(drmUuid);
        ObletraLog.d(TAG, String.format("isCencSupported() returned: %s for drmUuid %s", result, drmUuid));
        return result;
    }

    /**
     * Check if Marlin is supported.
     */
    public static boolean isMarlinSupported() {
        ObletraLog.d(TAG, "isMarlinSupported() called");

        // Below API 16 the answer is false without the Wasabi wrapper ever being constructed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            ObletraLog.d(TAG, "isMarlinSupported() returned: false");
            return false;
        }

        final WasabiWrapperImpl wasabiWrapper = new WasabiWrapperImpl();
        final boolean result = wasabiWrapper.isMarlinSupported();
        ObletraLog.d(TAG, "isMarlinSupported() returned: " + result);
        return result;
    }

    /**
     * Get list of DRM types that we support on this device
     */
    public static List<String> getSupportedDrmTypes(final Context context) {
        ObletraLog.d(TAG, "getSupportedDrmTypes() called");
        // Starts empty, so a device with no supported scheme gets an empty list, never null.
        final List<String> supportedDrmTypes = new ArrayList<>();

        final boolean widevineSupported = isCencSupported(WIDEVINE_UUID);

        if (widevineSupported)
        {
            supportedDrmTypes.add("WidevineModular");
        }

        final boolean playreadySupported = isCencSupported(PLAYREADY_UUID);

        if (playreadySupported)
        {
            supportedDrmTypes.add("Playready");
        }

        final boolean marlinSupported = isMarlinSupported();

        if (marlinSupported)
        {
            supportedDrmTypes.add("Marlin");
        }

        // Checked last, and it is the only check that needs the Context.
        final boolean widevineClassicSupported = isWidevineClassicSupported(context);

        if (widevineClassicSupported)
        {
            supportedDrmTypes.add("WidevineClassic");
        }

        ObletraLog.d(TAG, "getSupportedDrmTypes() returned: [" + TextUtils.join(", ", supportedDrmTypes) + "]");

        return supportedDrmTypes;
    }

}
