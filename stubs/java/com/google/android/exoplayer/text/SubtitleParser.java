// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/TextTrackUtils (WebvttParser handed to TextTrackRenderer).
package com.google.android.exoplayer.text;

import java.io.IOException;
import java.util.List;

public interface SubtitleParser {

    boolean canParse(String mimeType);

    List<Cue> parse(byte[] data) throws IOException;
}
