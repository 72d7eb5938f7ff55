package com.Obletra.VideoPlayer;

import android.content.Context;

/**
 * Acquires Widevine classic rights for an asset and reports the outcome to a {@link DrmStatus}.
 */
public interface IWvDrmManager {

    /**
     * Starts the rights request for the asset. The result arrives later through the
     * {@link DrmStatus} set with {@link #setDrmStatusListener}, which must be set first.
     * @param context the Context used to reach the DRM framework.
     * @param assetUri the widevine:// url of the asset.
     * @return true once the request was sent.
     */
    boolean WidevineInit(Context context, String assetUri);

    /**
     * @return the rights status of the asset given to {@link #WidevineInit}.
     */
    int getRightsStatus();

    /**
     * Sets the listener that receives the outcome of the rights request.
     * @param listener the listener.
     */
    void setDrmStatusListener(DrmStatus listener);

    /**
     * Outcome of a rights request.
     */
    interface DrmStatus {

        /**
         * The rights were acquired.
         * @param status 0 on success.
         * @param msg a message, empty on success.
         */
        void onDrmStatus(int status, String msg);

        /**
         * The rights request failed.
         * @param widevineError the error reported by the DRM framework.
         */
        void onDrmError(WidevineError widevineError);
    }
}
