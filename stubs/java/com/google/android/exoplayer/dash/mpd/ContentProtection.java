// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencUtils (through AdaptationSet.hasContentProtection), Cenc/CencPlayer (the DRM session's init data).
package com.google.android.exoplayer.dash.mpd;

import java.util.UUID;

/** A ContentProtection element. */
public class ContentProtection {

    /** From schemeIdUri "urn:uuid:...", or null for other schemes. */
    public final UUID uuid;
    /** The decoded base64 of its pssh child element (cenc:pssh), or null when it has none. */
    public final byte[] data;

    public ContentProtection(UUID uuid, byte[] data) {
        this.uuid = uuid;
        this.data = data;
    }
}
