// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/ManifestFetcherUtils (setupHlsManifest).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an m3u8. Each #EXT-X-STREAM-INF (BANDWIDTH, RESOLUTION=WxH) makes a variant, in
 * order; a media playlist (#EXTINF lines) is one variant of unknown size whose duration is known once
 * it ends with #EXT-X-ENDLIST.
 */
public class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("(?:^|,)RESOLUTION=(\\d+)x(\\d+)");
    private static final String MIME_TYPE = "application/x-mpegURL";

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.replace("\uFEFF", "").trim().equals("#EXTM3U")) {
            throw new IOException("Not an m3u8 playlist: " + connectionUrl);
        }
        List<Format> variants = new ArrayList<>();
        double seconds = 0;
        boolean ended = false;
        boolean media = false;
        // ExoPlayer's parser also keeps the URI line of each variant and the segment list of a
        // media playlist, while this stub keeps only each variant's size and bitrate and the
        // summed EXTINF durations, and it skips every other line.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String attributes = line.substring("#EXT-X-STREAM-INF:".length());
                Matcher bandwidth = BANDWIDTH.matcher(attributes);
                Matcher resolution = RESOLUTION.matcher(attributes);
                boolean sized = resolution.find();
                variants.add(new Format(Integer.toString(variants.size()), MIME_TYPE,
                        sized ? Integer.parseInt(resolution.group(1)) : Format.NO_VALUE,
                        sized ? Integer.parseInt(resolution.group(2)) : Format.NO_VALUE, Format.NO_VALUE,
                        bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE, null));
            } else if (line.startsWith("#EXTINF:")) {
                media = true;
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                try {
                    seconds += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid #EXTINF in " + connectionUrl, e);
                }
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        if (variants.isEmpty() && media) {
            variants.add(new Format("0", MIME_TYPE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                    Format.NO_VALUE, null));
        }
        return new HlsPlaylist(variants, media && ended ? Math.round(seconds * 1000) : -1);
    }
}
