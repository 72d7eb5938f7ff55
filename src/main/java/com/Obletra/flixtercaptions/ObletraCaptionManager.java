/*
 * prepareCaptions starts an AsyncTask that downloads and parses the file. The task's result,
 * delivered on the main thread, hands the cues to startCaptions, which styles the slots and starts
 * a poll that reschedules itself on the main-looper handler. Each poll looks up the cue covering
 * the player's position and redraws the slots only when that cue differs from the one last shown.
 * stopCaptions cancels both the load and the poll, and every prepareCaptions calls it first, so at
 * most one load or poll is live per manager.
 */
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

import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.webvtt.WebvttParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Shows sidecar subtitles (WebVTT) for the Android MediaPlayer path. The subtitle file is loaded
 * off the UI thread, then the cue at the player's position is shown in the caption slots, one line
 * per slot, checked on the main looper every {@link #UPDATE_INTERVAL_MS} ms.
 */
public class ObletraCaptionManager {
    private static final String TAG = "ObletraCaptionManager";
    /**
     * Sets the time between position checks, so a cue appears or disappears at most about a tenth
     * of a second late.
     */
    private static final int UPDATE_INTERVAL_MS = 100;

    public WindowManager windowManager;

    /**
     * Bound to the main looper, so the poll and all view changes run on the UI thread, whatever
     * thread called in.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * The pending load; null once it has delivered its result or been cancelled.
     */
    private AsyncTask<String, Void, List<Cue>> _loadTask;
    /**
     * The repeating poll; non-null from startCaptions until stopCaptions removes it.
     */
    private Runnable _updateRunnable;
    private CaptionView[] _captionViews;
    /**
     * The last cue drawn, compared by identity; null when nothing is shown.
     */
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
        // Runs before the slot field is replaced, so it clears and hides the slots of the previous
        // call, not the new ones.
        stopCaptions();
        _captionViews = captionViews;

        _loadTask = new AsyncTask<String, Void, List<Cue>>() {
            @Override
            protected List<Cue> doInBackground(String... params) {
                String text = WebServiceHelper.getBody(params[0]);
                try {
                    // The downloaded text is turned back into UTF-8 bytes for the parser. A failed
                    // download yields null without parsing.
                    return text != null ? new WebvttParser().parse(text.getBytes(StandardCharsets.UTF_8)) : null;
                } catch (IOException e) {
                    ObletraLog.e(TAG, "Subtitles could not be read: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Cue> cues) {
                // Cleared first, so a later stopCaptions does not cancel a task that has already
                // finished. A cancelled task never reaches this method, because AsyncTask calls
                // onCancelled instead, so a stopped load never starts captions.
                _loadTask = null;
                if (cues == null) {
                    ObletraLog.e(TAG, "Subtitles could not be loaded.");
                    return;
                }
                ObletraLog.i(TAG, "Subtitles loaded, cues: " + cues.size());
                startCaptions(player, captionViews, cues);
            }
        };
        // Runs on AsyncTask's default executor, which runs the process's tasks one at a time.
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
        // Reset so that the first poll after a restart redraws, even if it finds the same cue.
        _shownCue = null;
        if (_captionViews != null) {
            for (CaptionView captionView : _captionViews) {
                captionView.setText("");
                captionView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void startCaptions(final PlayerAdapter player, final CaptionView[] captionViews, final List<Cue> cues) {
        // With no slots there is nothing to show, so no poll starts and _updateRunnable stays
        // null.
        if (captionViews.length == 0) {
            return;
        }

        // The slots' row is shown and coloured here, as TextTrackUtils does on the ExoPlayer path.
        ((ViewGroup) captionViews[0].getParent()).setVisibility(View.VISIBLE);
        for (CaptionView captionView : captionViews) {
            captionView.setBackgroundColor(ContextCompat.getColor(captionView.getContext(), R.color.subtitleBackgroundColor));
            captionView.setTextColor(ContextCompat.getColor(captionView.getContext(), R.color.subtitleTextColor));
            // Each slot stays hidden until a poll finds a cue.
            captionView.setVisibility(View.INVISIBLE);
        }

        _updateRunnable = new Runnable() {
            @Override
            public void run() {
                // A null player or a negative position skips the redraw but keeps the poll going.
                int position = player != null ? player.getCurrentPosition() : -1;
                if (position >= 0) {
                    showCue(findCue(cues, position));
                }
                // Reschedules itself on every run; only removeCallbacks in stopCaptions ends the
                // loop.
                _handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        };
        // Runs the first check at once instead of one interval later.
        _updateRunnable.run();
    }

    private void showCue(Cue cue) {
        // Skips the redraw while the same cue stays current, and also between cues once null has
        // been shown.
        if (cue == _shownCue) {
            return;
        }
        _shownCue = cue;

        // Every slot is hidden first, so slots used by a longer previous cue do not stay visible.
        for (CaptionView captionView : _captionViews) {
            captionView.setVisibility(View.INVISIBLE);
        }
        if (cue == null) {
            return;
        }

        // One line per slot; lines beyond the number of slots are dropped.
        String[] lines = cue.text.toString().split("\n");
        // For example, a three-line cue with two slots shows only its first two lines.
        for (int i = 0; i < lines.length && i < _captionViews.length; i++) {
            _captionViews[i].setText(lines[i]);
            _captionViews[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * A linear scan that returns the first cue whose span holds the position, with the start
     * included and the end excluded. A cue from 1000 to 3000 ms shows at 1000 and at 2999 but not
     * at 3000. Where cues overlap, the earliest in the list wins.
     */
    private static Cue findCue(List<Cue> cues, int positionMs) {
        for (Cue cue : cues) {
            if (cue.startMs <= positionMs && positionMs < cue.endMs) {
                return cue;
            }
        }
        return null;
    }
}
