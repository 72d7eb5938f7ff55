// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/WidevineMediaDrmCallback (implements it).
package com.google.android.exoplayer.drm;

import java.util.UUID;

/** Sends a DRM session's requests to the license server and returns the answers. */
public interface MediaDrmCallback {

    byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception;

    byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception;
}
