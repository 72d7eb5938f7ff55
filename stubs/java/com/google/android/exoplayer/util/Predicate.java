// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils (the content type predicate of DefaultHttpDataSource).
package com.google.android.exoplayer.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}
