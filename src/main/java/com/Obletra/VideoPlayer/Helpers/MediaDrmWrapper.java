/*
 * Tests DRM scheme support by trying to construct a MediaDrm for the UUID;
 * UnsupportedSchemeException means false.
 */
package com.Obletra.VideoPlayer.Helpers;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

/**
 * Class to wrap calls to MediaDrm.
 */
class MediaDrmWrapper {

    public static boolean testDrmSupport(final UUID drmUuid) {
        try {
            new MediaDrm(drmUuid);
            return true;
        } catch (final UnsupportedSchemeException e) {
            return false;
        }
    }

}
