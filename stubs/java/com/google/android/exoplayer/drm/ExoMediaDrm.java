// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/WidevineMediaDrmCallback (ProvisionRequest and KeyRequest: getData, getDefaultUrl).
package com.google.android.exoplayer.drm;

/** The requests a DRM session hands its MediaDrmCallback. */
public interface ExoMediaDrm {

    final class KeyRequest {
        private final byte[] data;
        private final String defaultUrl;

        public KeyRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    /** The plain session needs no provisioning, so nothing here makes one of these. */
    interface ProvisionRequest {
        byte[] getData();

        String getDefaultUrl();
    }
}
