// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer, Cenc/TextTrackUtils.
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.upstream.DataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tracks of a DASH presentation that the selector picks in its first period: one per
 * representation, in document order. A track's media is its representation's own BaseURL.
 */
public class DashChunkSource implements ChunkSource {

    private final MediaPresentationDescription manifest;
    private final DataSource dataSource;
    private final List<Representation> representations = new ArrayList<>();
    private final List<AdaptationSet> adaptationSets = new ArrayList<>();
    private final List<Format> formats = new ArrayList<>();

    /**
     * The FormatEvaluator is ignored and every representation becomes a fixed track of its own,
     * unlike ExoPlayer, where the evaluator switches among an adaptation set's representations.
     */
    public DashChunkSource(MediaPresentationDescription manifest, DashTrackSelector trackSelector,
                           DataSource dataSource, FormatEvaluator adaptiveFormatEvaluator) {
        this.manifest = manifest;
        this.dataSource = dataSource;
        // Only the first period is read here, while ExoPlayer's DashChunkSource also plays the
        // later periods of a multi-period manifest.
        if (manifest.getPeriodCount() > 0) {
            for (AdaptationSet adaptationSet : trackSelector.selectTracks(manifest.getPeriod(0))) {
                for (Representation representation : adaptationSet.representations) {
                    representations.add(representation);
                    adaptationSets.add(adaptationSet);
                    formats.add(representation.format);
                }
            }
        }
    }

    @Override
    public List<Format> getFormats() {
        return formats;
    }

    @Override
    public long getDurationMs() {
        return manifest.duration;
    }

    @Override
    public String getMediaUrl(int track) {
        return representations.get(track).url;
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    /** The pssh data of the track's ContentProtection elements (those that carry one), by scheme UUID. */
    @Override
    public Map<UUID, byte[]> getDrmInitData(int track) {
        AdaptationSet adaptationSet = adaptationSets.get(track);
        if (!adaptationSet.hasContentProtection()) {
            return null;
        }
        Map<UUID, byte[]> initData = new LinkedHashMap<>();
        for (ContentProtection contentProtection : adaptationSet.contentProtections) {
            if (contentProtection.data != null) {
                initData.put(contentProtection.uuid, contentProtection.data);
            }
        }
        return initData;
    }
}
