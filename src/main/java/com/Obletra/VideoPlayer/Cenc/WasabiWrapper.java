package com.Obletra.VideoPlayer.Cenc;

import android.content.Context;
import android.widget.TextView;

import com.Obletra.VideoPlayer.R;
import com.Obletra.VideoPlayer.VideoPlayer;

/**
 * <p>Base implementation of the Wasabi (Marlin) operations. In this implementation Marlin is not supported and every
 * Wasabi call throws an exception.</p>
 */
public abstract class WasabiWrapper {
    /**
     * <p>Default constructor</p>
     */
    public WasabiWrapper() {
        // Empty
    }

    /**
     * <p>Retrieves the proxy url for Marlin protected media. This implementation always throws, since Marlin is not
     * supported. It is recommended that calling this method be preceded with an isMarlinSupported() check.</p>
     *
     * @param url final UpstreamMediaInfo url.
     * @param context current activity's application context.
     * @param errorListener listener to respond to any player generated error events.
     * @param portalId Customer portal Id.
     * @return Proxy URL for accessing Marlin protected content.
     * @throws Exception always, as Marlin is not supported by this implementation.
     */
    public String getMarlinProxyUrl(String url, Context context, VideoPlayer.ErrorListener errorListener, String portalId) throws Exception {
        // The message is read from a string resource before throwing, so a null context ends in a
        // NullPointerException instead of this exception.
        throw new Exception(context.getString(R.string.marlin_not_supported));
    }

    /**
     * <p>Personalizes the device for Marlin playback. This implementation always throws, since Marlin is not
     * supported. It is recommended that calling this method be preceded with an isMarlinSupported() check.</p>
     *
     * @param context current activity's application context.
     * @param errorListener listener to respond to any player generated error events.
     * @param loadingText TextView element to be updated as personalization progresses.
     * @param personalizationEvent customer implemented listener to know when personalization has completed or failed.
     * @throws Exception always, as Marlin is not supported by this implementation.
     */
    public void personalize(Context context, VideoPlayer.ErrorListener errorListener, TextView loadingText, WasabiPersonalizationEvent personalizationEvent) throws Exception {
        // As in getMarlinProxyUrl, the thrown message is the localized marlin_not_supported
        // string. loadingText and personalizationEvent are never touched.
        throw new Exception(context.getString(R.string.marlin_not_supported));
    }

    /**
     * <p>Tells whether Marlin protected content can be played.</p>
     *
     * @return true if Marlin is supported; always false in this implementation.
     */
    public boolean isMarlinSupported() {
        // Callers that check this first avoid getMarlinProxyUrl and personalize, which always
        // throw in this class.
        return false;
    }

    /**
     * <p>Listener will notify customer of the outcome of the personalization process.</p>
     */
    public interface WasabiPersonalizationEvent {
        void onPersonalizationComplete();

        void onPersonalizationError();
    }
}
