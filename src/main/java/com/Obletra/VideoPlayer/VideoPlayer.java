package com.Obletra.VideoPlayer;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.Obletra.VideoPlayer.Models.ExoPlayerEventListeners;

import java.util.List;

/**
 * Interface of a video player used by the ObletraMediaPlayer.
 */
public interface VideoPlayer {

    /**
     * Gets the duration of the file.
     * @return
     * <p>
     * Returns the duration of the file in milliseconds.
     * </p>
     */
    int getDuration();

    /**
     * The current offset into the data source of the media file, playback is
     * happening at. This will be some value between 0 and the value returned
     * by {@link #getDuration}.
     * @return
     * <p>
     * Returns the current position of the player in milliseconds.
     * </p>
     */
    int getCurrentPosition();

    /**
     * Sets the current offset into the data source of the media file which playback is
     * happening at. This must be some value between 0 and the value returned
     * by {@link #getDuration}.
     * @param pos a int of the milliseconds the player should
     *            set its current playhead to.
     */
    void setCurrentPosition(int pos);

    /**
     * Sets the default drawable to be displayed while showing the volume controls
     * or adjusting the volume.
     *
     * @param thumbDrawable Drawable to be displayed on the seekbar's thumb.
     */
    void setVolumeThumbnail(Drawable thumbDrawable);

    /**
     * Tells if the player is currently playing a video.
     * @return
     * <p>
     * True if the player is currently playing a video, false otherwise.
     * </p>
     */
    boolean isPlaying();

    /**
     * Starts playback of the given content.
     * @param contentUrl the URL of the content to play.
     * @param offset the position to start playback at.
     * @param language the language to use for playback.
     */
    void play(String contentUrl, int offset, String language);

    /**
     * Starts playback of the given content.
     * @param contentUrl the URL of the content to play.
     * @param offset the position to start playback at.
     * @param language the language to use for playback.
     * @param skipPregameAd whether the pregame ad should be skipped.
     */
    void play(String contentUrl, int offset, String language, boolean skipPregameAd);

    /**
     * Unloads the contentUrl
     * @return
     * <p>
     * An integer indicating the position of the video in milliseconds.
     * </p>
     */
    int stop();

    /**
     * Pauses or resumes playback.
     *
     * @param pause A boolean to pause or resume playback.
     * @return
     * <p>
     * Returns an integer of the current position in milliseconds.
     * </p>
     */
    int pause(boolean pause);

    /**
     * Initializes the {@link VideoPlayer}.
     * @param settings The settings used initialize the {@link VideoPlayer}
     */
    void Initialize(ObletraSettings settings);

    /**
     * Sets the listener which receives progress offset notifications.
     * @param listener A listener which will be called with the progress offset.
     * @param updateInterval The interval between notifications.
     */
    void setOffsetListener(ProgressOffsetListener listener, int updateInterval);

    /**
     * Sets the listener which receives notifications when we encounter an error during playback.
     * @param listener A listener which will be called when we encounter an error.
     */
    void setErrorListener(ErrorListener listener);

    /**
     * Sets the listener which receives notifications when playback finishes.
     * @param listener A listener which will be called when playback finishes.
     */
    void setCompletionListener(CompletionListener listener);

    /**
     * Sets the listener which receives notifications when playback subtitles change.
     * @param listener A listener which will be called when playback subtitles change.
     */
    void setSubtitleListener(SubtitleListener listener);

    /**
     * Sets the listener which is called when the Exoplayer is created.
     * @param listener A listener which will be called when the Exoplayer is created.
     */
    void setOnExoPlayerCreatedListener(OnExoPlayerCreatedListener listener);

    /**
     * enables or disables the MediaPlayerControls
     **/
    void mediaPlayerControlsEnabled(boolean enabled);

    /**
     * Sets the Subtitle icon.
     * @param logo of type {@link Drawable}. This image is what will
     *             be displayed for the subtitles button on the
     *             controls bar.
     */
    void setSubtitleIcon(Drawable logo);

    /**
     * Sets the AudioLanguage icon.
     * @param logo of type {@link Drawable}. This image is what will
     *             be displayed for the audio language button on the
     *             controls bar.
     */
    void setAudioLanguageIcon(Drawable logo);

    /**
     * Sets the Company logo.
     * @param view of what is going to be the image in the controls bar.
     **/
    void setCompanyLogoImageView(ImageView view);

    /**
     * Returns a list of the available audio languages
     * @return
     * <p>
     * An empty list if no languages are available.
     * </p>
     */
    List<String> getAvailableAudioLanguages();

    /**
     * Sets the current audio language to the one passed in.
     * @param language index of language in the list returned by {@link #getAvailableAudioLanguages}.
     */
    void setAudioLanguage(int language);

    /**
     * Returns a list of the available subtitles
     * @return
     * <p>
     * An empty list if no subtitles are available.
     * </p>
     */
    List<String> getAvailableSubtitles();

    /**
     * Sets the current subtitle to the one passed in.
     * @param subtitle index of subtitle in the list returned by {@link #getAvailableSubtitles}.
     */
    void setSubtitle(int subtitle);

    /**
     * Position up to which media is buffered, in milliseconds. It is a long, unlike the int
     * positions elsewhere, which top out at 2147483647 ms, about 24.8 days. ObletraPlayerControl
     * reports 0 for it when no player is set.
     */
    long getBufferedPosition();

    /**
     * Buffered amount as a percentage, which ObletraPlayerControl hands to MediaController.
     * ObletraPlayerControl reports 0 when no player is set.
     */
    int getBufferPercentage();

    /**
     * Sets the Exoplayer event listeners.
     * @param listener which contains the callbacks
     */
    void setExoPlayerEventListeners(ExoPlayerEventListeners listener);

    /**
     * SubtitleListener interface.
     */
    interface SubtitleListener {
        /**
         * changeSubtitles
         * @param subtitles Provides a notification when the subtitles change.
         *                  Returns a String of the subtitles
         */
        void changeSubtitles(String subtitles);

        /**
         * stopSubtitles
         * Call this to tell the subscriber to stop subtitles
         */
        void stopSubtitles();
    }

    /**
    * OffsetListener interface.
     */
    interface ProgressOffsetListener {

        /**
         * onProgressOffset - Provides a notification with the current progress offset.
         * @param offset Provides the offset of the {@link VideoPlayer}.
         */
        void onProgressOffset(int offset);
    }

    /**
     * ErrorListener interface.
     */
    interface ErrorListener {

        /**
         * onError - Used to capture errors that occur during playback
         * @param msg A string of error message.
         * @param isHtmlData Indicates whether the message is html.
         * @param reset Indicates whether the player should be reset
         */
        void onError(String msg, boolean isHtmlData, Boolean reset);

        /**
         * onWidevineError - Used to capture the error that occur during Widevine playback
         * @param widevineError A widevine error object that represents the Widevine error.
         */
        void onWidevineError(WidevineError widevineError);
    }

    /**
     * CompletionListener interface.
     */
    interface CompletionListener {

        /**
         * onCompletion - Provides notification when playback finishes
         */
        void onCompletion();
    }
}
