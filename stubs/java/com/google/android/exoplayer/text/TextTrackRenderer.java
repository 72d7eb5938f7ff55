// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/TextTrackUtils, Cenc/CencPlayer, Cenc/MarlinPlayer.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders the enabled text track: its media is parsed by the first parser that takes its mimeType,
 * and the cues active at the position go to the TextRenderer on its looper each time they change.
 */
public class TextTrackRenderer extends TrackRenderer {

    private final TextRenderer textRenderer;
    private final Handler textRendererHandler;
    private final SubtitleParser[] subtitleParsers;
    private List<Cue> cues = Collections.emptyList();
    private List<Cue> shownCues = Collections.emptyList();

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper,
                             SubtitleParser... subtitleParsers) {
        super(source, AdaptationSet.TYPE_TEXT, null);
        this.textRenderer = textRenderer;
        this.textRendererHandler = new Handler(textRendererLooper);
        this.subtitleParsers = subtitleParsers;
    }

    @Override
    protected void onLoaded(Format format, byte[] data) throws IOException {
        // This stub parses the whole track at once, on the thread that delivers the load.
        // ExoPlayer's renderer instead parses each loaded sample on a background thread.
        for (SubtitleParser parser : subtitleParsers) {
            if (parser.canParse(format.mimeType)) {
                cues = data == null ? Collections.emptyList() : parser.parse(data);
                return;
            }
        }
        throw new IOException("No subtitle parser for " + format.mimeType);
    }

    @Override
    protected void onPosition(long positionMs) {
        List<Cue> activeCues = new ArrayList<>();
        for (Cue cue : cues) {
            if (cue.startMs <= positionMs && positionMs < cue.endMs) {
                activeCues.add(cue);
            }
        }
        show(activeCues);
    }

    @Override
    protected long getNextEventTimeMs(long positionMs) {
        long next = ExoPlayer.UNKNOWN_TIME;
        for (Cue cue : cues) {
            for (long time : new long[] {cue.startMs, cue.endMs}) {
                if (time > positionMs && (next == ExoPlayer.UNKNOWN_TIME || time < next)) {
                    next = time;
                }
            }
        }
        return next;
    }

    @Override
    protected void onDisabled() {
        cues = Collections.emptyList();
        show(Collections.emptyList());
    }

    private void show(final List<Cue> activeCues) {
        if (!activeCues.equals(shownCues)) {
            shownCues = activeCues;
            textRendererHandler.post(() -> textRenderer.onCues(activeCues));
        }
    }
}
