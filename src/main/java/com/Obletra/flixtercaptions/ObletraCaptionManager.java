package com.Obletra.flixtercaptions;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.Obletra.VideoPlayer.ObletraLog;
import com.Obletra.VideoPlayer.R;
import com.Obletra.VideoPlayer.WebServiceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows sidecar subtitles (WebVTT) for the Android MediaPlayer path. The subtitle file is loaded
 * off the UI thread, then the cue at the player's position is shown in the caption slots, one line
 * per slot, checked on the main looper every {@link #UPDATE_INTERVAL_MS} ms.
 */
public class ObletraCaptionManager {
    private static final String TAG = "ObletraCaptionManager";
    private static final int UPDATE_INTERVAL_MS = 100;
    private static final Pattern CUE_TIMING = Pattern.compile(
            "^\\s*((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3})\\s+-->\\s+((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3})");

    public WindowManager windowManager;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private AsyncTask<String, Void, List<Cue>> _loadTask;
    private Runnable _updateRunnable;
    private CaptionView[] _captionViews;
    private Cue _shownCue;

    public ObletraCaptionManager() {
    }

    /**
     * Loads the subtitles at subtitleUrl and shows them in step with the player until
     * {@link #stopCaptions()}. Subtitles shown before are stopped first.
     * @param player the player to follow.
     * @param captionViews the caption slots; may be empty.
     * @param subtitleUrl absolute url of a WebVTT file.
     */
    public void prepareCaptions(final PlayerAdapter player, final CaptionView[] captionViews, String subtitleUrl) {
        ObletraLog.d(TAG, "prepareCaptions() called with: subtitleUrl = [" + subtitleUrl + "]");
        stopCaptions();
        _captionViews = captionViews;

        _loadTask = new AsyncTask<String, Void, List<Cue>>() {
            @Override
            protected List<Cue> doInBackground(String... params) {
                String text = WebServiceHelper.getBody(params[0]);
                return text != null ? parseWebvtt(text) : null;
            }

            @Override
            protected void onPostExecute(List<Cue> cues) {
                _loadTask = null;
                if (cues == null) {
                    ObletraLog.e(TAG, "Subtitles could not be loaded.");
                    return;
                }
                ObletraLog.i(TAG, "Subtitles loaded, cues: " + cues.size());
                startCaptions(player, captionViews, cues);
            }
        };
        _loadTask.execute(subtitleUrl);
    }

    /**
     * Stops loading and showing subtitles, and clears and hides the caption slots.
     */
    public void stopCaptions() {
        ObletraLog.d(TAG, "stopCaptions() called");
        if (_loadTask != null) {
            _loadTask.cancel(true);
            _loadTask = null;
        }
        if (_updateRunnable != null) {
            _handler.removeCallbacks(_updateRunnable);
            _updateRunnable = null;
        }
        _shownCue = null;
        if (_captionViews != null) {
            for (CaptionView captionView : _captionViews) {
                captionView.setText("");
                captionView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void startCaptions(final PlayerAdapter player, final CaptionView[] captionViews, final List<Cue> cues) {
        if (captionViews.length == 0) {
            return;
        }

        // The slots' row is shown and coloured here, as TextTrackUtils does on the ExoPlayer path.
        ((ViewGroup) captionViews[0].getParent()).setVisibility(View.VISIBLE);
        for (CaptionView captionView : captionViews) {
            captionView.setBackgroundColor(ContextCompat.getColor(captionView.getContext(), R.color.subtitleBackgroundColor));
            captionView.setTextColor(ContextCompat.getColor(captionView.getContext(), R.color.subtitleTextColor));
            captionView.setVisibility(View.INVISIBLE);
        }

        _updateRunnable = new Runnable() {
            @Override
            public void run() {
                int position = player != null ? player.getCurrentPosition() : -1;
                if (position >= 0) {
                    showCue(findCue(cues, position));
                }
                _handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        };
        _updateRunnable.run();
    }

    private void showCue(Cue cue) {
        if (cue == _shownCue) {
            return;
        }
        _shownCue = cue;

        for (CaptionView captionView : _captionViews) {
            captionView.setVisibility(View.INVISIBLE);
        }
        if (cue == null) {
            return;
        }

        // One line per slot; lines beyond the number of slots are dropped.
        String[] lines = cue.text.split("\n");
        for (int i = 0; i < lines.length && i < _captionViews.length; i++) {
            _captionViews[i].setText(lines[i]);
            _captionViews[i].setVisibility(View.VISIBLE);
        }
    }

    private static Cue findCue(List<Cue> cues, int positionMs) {
        for (Cue cue : cues) {
            if (cue.startMs <= positionMs && positionMs < cue.endMs) {
                return cue;
            }
        }
        return null;
    }

    /**
     * Reads the cues of a WebVTT file: blocks separated by blank lines, each cue block a timing
     * line "start --> end" (optionally after an identifier line) followed by its text lines.
     * Blocks without a timing line (header, NOTE, STYLE) are skipped, and markup tags are removed.
     */
    static List<Cue> parseWebvtt(String text) {
        List<Cue> cues = new ArrayList<Cue>();
        String[] blocks = text.replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n");

        for (String block : blocks) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher matcher = CUE_TIMING.matcher(lines[i]);
                if (!matcher.find()) {
                    continue;
                }
                StringBuilder cueText = new StringBuilder();
                for (int j = i + 1; j < lines.length; j++) {
                    if (cueText.length() > 0) {
                        cueText.append('\n');
                    }
                    cueText.append(stripMarkup(lines[j]));
                }
                cues.add(new Cue(parseTimestamp(matcher.group(1)), parseTimestamp(matcher.group(2)), cueText.toString()));
                break;
            }
        }
        return cues;
    }

    private static long parseTimestamp(String timestamp) {
        String[] parts = timestamp.split("[:.]");
        long ms = Long.parseLong(parts[parts.length - 1]);
        long seconds = Long.parseLong(parts[parts.length - 2]);
        long minutes = Long.parseLong(parts[parts.length - 3]);
        long hours = parts.length > 3 ? Long.parseLong(parts[0]) : 0;
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + ms;
    }

    private static String stripMarkup(String line) {
        return line.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    static class Cue {
        final long startMs;
        final long endMs;
        final String text;

        Cue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }
}
