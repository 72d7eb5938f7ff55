// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/TextTrackUtils and flixtercaptions/ObletraCaptionManager.
package com.google.android.exoplayer.text.webvtt;

import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses WebVTT (text/vtt): after the WEBVTT header, each "[hh:]mm:ss.ttt --> [hh:]mm:ss.ttt" line
 * starts a cue whose text is the lines up to the next blank line, without tags, entities decoded.
 */
public final class WebvttParser implements SubtitleParser {

    private static final Pattern TIMING =
            Pattern.compile("^((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3})\\s+-->\\s+((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3})");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    @Override
    public boolean canParse(String mimeType) {
        return "text/vtt".equals(mimeType);
    }

    @Override
    public List<Cue> parse(byte[] data) throws IOException {
        String[] lines = new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\\r\\n|\\r|\\n", -1);
        if (!lines[0].startsWith("WEBVTT")) {
            throw new IOException("Not a WebVTT file");
        }
        List<Cue> cues = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            // The pattern stops after the end time, so cue settings such as position, line or
            // align are ignored here, whereas ExoPlayer's parser applies them to the cue.
            Matcher timing = TIMING.matcher(lines[i].trim());
            if (!timing.find()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(lines[++i]);
            }
            // This stub drops the tags to leave plain text, whereas ExoPlayer's parser turns b, i
            // and u tags into styling spans on the cue text.
            String plain = TAG.matcher(text).replaceAll("").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&nbsp;", " ").replace("&amp;", "&");
            cues.add(new Cue(plain, parseTime(timing.group(1)), parseTime(timing.group(2))));
        }
        return cues;
    }

    private static long parseTime(String time) {
        String[] parts = time.split(":");
        double seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }
}
