package com.Obletra.VideoPlayer;

import android.widget.MediaController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of MediaController.MediaPlayerControl that forwards
 * the calls to a {@link VideoPlayer}.
 */
public class ObletraPlayerControl implements MediaController.MediaPlayerControl {

    /**
     * Null until setVideoPlayer is called. Every method checks for null and then does nothing or
     * returns a fallback value.
     */
    private VideoPlayer videoPlayer = null;

    /**
     * setVideoPlayer - sets private the videoPlayer variable.
     * @param p The {@link VideoPlayer} to use in ObletraPlayerControl's implementation.
     */
    protected void setVideoPlayer(VideoPlayer p) {
        videoPlayer = p;
    }

    /**
     * Starts or resumes the playback of the {@link VideoPlayer}.
     */
    public void start() {
        if (videoPlayer != null) {
            // MediaPlayerControl has separate start and pause methods, while VideoPlayer has a
            // single pause(boolean); false resumes. The position returned by pause is discarded.
            videoPlayer.pause(false);
        }
    }

    /**
     * Pause the playback of the {@link VideoPlayer}
     */
    public void pause() {
        if (videoPlayer != null) {
            videoPlayer.pause(true);
        }
    }

    /**
     * Returns the duration of the {@link VideoPlayer}
     * @return
     * <p>
     * An integer indicating the duration of the {@link VideoPlayer} in milliseconds,
     * or -1 if there is no {@link VideoPlayer}.
     * </p>
     */
    public int getDuration() {
        if (videoPlayer == null) {
            // -1 is the fallback when there is no player, whereas getBufferPercentage and
            // getBufferedPosition fall back to 0.
            return -1;
        }

        return videoPlayer.getDuration();
    }

    /**
     * Returns the current position of the {@link VideoPlayer}
     * @return
     * <p>
     * An integer indicating the current position of the {@link VideoPlayer} in milliseconds,
     * or -1 if there is no {@link VideoPlayer}.
     * </p>
     */
    public int getCurrentPosition() {
        if (videoPlayer == null) {
            return -1;
        }
        return videoPlayer.getCurrentPosition();
    }

    /**
     * Seek to the passed in position in the {@link VideoPlayer}.
     * @param pos Represents where in the {@link VideoPlayer} you would like
     *            the play head to move to in milliseconds.
     */
    public void seekTo(int pos) {
        if (videoPlayer != null) {
            // The position is passed through unchanged; range checks are left to the VideoPlayer.
            videoPlayer.setCurrentPosition(pos);
        }
    }

    /**
     * Returns whether or not the {@link VideoPlayer} is playing.
     * @return
     * <p>
     * A boolean on if the {@link VideoPlayer} is playing or not.
     * </p>
     */
    public boolean isPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    /**
     * Returns a percentage fraction of how much the {@link VideoPlayer} is buffered.
     * @return
     * <p>
     * An integer indicating the percentage how much the {@link VideoPlayer} is buffered.
     * </p>
     */
    public int getBufferPercentage() {
        if (videoPlayer == null) {
            return 0;
        }
        return videoPlayer.getBufferPercentage();
    }

    /**
     * Returns the audio session id.
     * @return
     * <p>
     * Always returns 0.
     * </p>
     */
    public int getAudioSessionId() {
        // 0 is returned whether or not a player is set.
        return 0;
    }

    /**
     * Whether we should allow the media controls to have the pause function.
     * @return
     * <p>
     * Always returns true.
     * </p>
     */
    public boolean canPause() {
        return true;
    }

    /**
     * Whether we should allow the media controls to have backwards seek function.
     * @return
     * <p>
     * Always returns true.
     * </p>
     */
    public boolean canSeekBackward() {
        return true;
    }

    /**
     * Whether we should allow the media controls to have forwards seek function.
     * @return
     * <p>
     * Always returns true.
     * </p>
     */
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Returns a Map of the available subtitles
     * @return
     * <p>
     * An empty map if no subtitles are available.
     * </p>
     */
    public Map<Integer, String> getAvailableSubtitles() {
        if (videoPlayer == null) {
            return new HashMap<Integer, String>();
        }
        List<String> availableSubtitles = videoPlayer.getAvailableSubtitles();
        // Keys are assigned 0..n-1 in list order because size() is read before each put, so each
        // key equals the list index that setSubtitle expects. For example, ["en", "fr"] becomes
        // {0: "en", 1: "fr"}. Duplicate names keep separate keys.
        Map<Integer, String> subtitleDictionary = new HashMap<Integer, String>(availableSubtitles.size());
        for (String subtitle : availableSubtitles) {
            subtitleDictionary.put(subtitleDictionary.size(), subtitle);
        }
        return subtitleDictionary;
    }

    /**
     * Sets the current subtitle to the one passed in.
     * @param subtitle index of subtitle in the list returned by {@link #getAvailableSubtitles}.
     */
    public void setSubtitle(int subtitle) {
        if (videoPlayer != null) {
            // The index is passed on unchecked; an index outside the map is left to the
            // VideoPlayer.
            videoPlayer.setSubtitle(subtitle);
        }
    }

    /**
     * Returns a Map of the available audio languages
     * @return
     * <p>
     * An empty map if no languages are available.
     * </p>
     */
    public Map<Integer, String> getAvailableAudioLanguages() {
        if (videoPlayer == null) {
            return new HashMap<Integer, String>();
        }
        List<String> availableAudioLanguages = videoPlayer.getAvailableAudioLanguages();
        // Same index keying as getAvailableSubtitles, so the keys match what setAudioLanguage
        // takes.
        Map<Integer, String> audioLanguageDictionary = new HashMap<Integer, String>(availableAudioLanguages.size());
        for (String language : availableAudioLanguages) {
            audioLanguageDictionary.put(audioLanguageDictionary.size(), language);
        }
        return audioLanguageDictionary;
    }

    /**
     * Sets the current audio language to the one passed in.
     * @param language index of language in the list returned by {@link #getAvailableAudioLanguages}.
     */
    public void setAudioLanguage(int language) {
        if (videoPlayer != null) {
            videoPlayer.setAudioLanguage(language);
        }
    }

    /**
     * Returns the buffered position of the media.
     * @return
     * <p>
     * A long of the buffered position of the media in milliseconds.
     * If the videoPlayer is null this will return zero.
     * </p>
     */
    public long getBufferedPosition() {
        return videoPlayer != null ? videoPlayer.getBufferedPosition() : 0;
    }
}
