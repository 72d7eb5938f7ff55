// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/MarlinPlayer.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {

    /**
     * The allocator is ignored here, while ExoPlayer's DefaultLoadControl buffers loads through
     * it.
     */
    public DefaultLoadControl(Allocator allocator) {
    }
}
