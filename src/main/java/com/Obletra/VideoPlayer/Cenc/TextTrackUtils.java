/*
 * Builds the subtitle side of playback and can switch it off. getTextTrackRenderer reads text
 * tracks from a DASH manifest through a fixed-format chunk source and styles the given caption
 * views. It returns a renderer that parses WebVTT and hands cues, on the main looper, to a
 * TextRenderer that shows the first cue one line per view. disableSubtitles turns a track type off
 * on the player and is called right after prepare.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.Obletra.VideoPlayer.Models.ExoPlayerEventListeners;
import com.Obletra.VideoPlayer.R;
import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.webvtt.WebvttParser;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

import java.util.List;

class TextTrackUtils {
	private static final String TAG = "TextTrackUtils";
	private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
	/**
	 * Two 64 KiB segments give the text source a buffer of 131,072 bytes.
	 */
	private static final int TEXT_BUFFER_SEGMENTS = 2;

	static TextTrackRenderer getTextTrackRenderer(MediaPresentationDescription mpd, TextView[] captionViews
	                                              , LoadControl loadControl, Handler mainHandler, String userAgent, Context context
			, ExoPlayerEventListeners eventListeners) {
		// With a null listener set, the wrapper has no downstream listener, so chunk events are
		// only logged.
		ChunkSampleSource.EventListener chunkSampleSourceEventListener = eventListeners != null ? eventListeners.getChunkSampleSourceEventListener() : null;

		DefaultHttpDataSource textDataSource = new DefaultHttpDataSource(userAgent, null);
		DefaultDashTrackSelector textOutput = DefaultDashTrackSelector.newTextInstance();
		// A fixed evaluator keeps a single text format rather than switching formats on bandwidth.
		FormatEvaluator formatEvaluator = new FormatEvaluator.FixedEvaluator();
		DashChunkSource textChunkSource = new DashChunkSource(mpd, textOutput, textDataSource, formatEvaluator);
		ChunkSampleSource textSampleSource = new ChunkSampleSource(textChunkSource, loadControl
		                                                           , BUFFER_SEGMENT_SIZE * TEXT_BUFFER_SEGMENTS, mainHandler
				, new ChunkSampleSourceEventListener(chunkSampleSourceEventListener), MarlinPlayer.TYPE_TEXT);

		//Set the subtitle parent layout to visible so the subtitles are kept at the bottom of the view.
		LinearLayout subtitlesLayout = (LinearLayout) captionViews[0].getParent();
		// The cast above needs captionViews to be non-empty, with a LinearLayout as the parent of
		// its first view. Otherwise it throws before the renderer is built.
		subtitlesLayout.setVisibility(View.VISIBLE);

		//Set the background and text colors of the Subtiles before we attach it to the textRenderer
		for (TextView textView: captionViews) {
			textView.setBackgroundColor(ContextCompat.getColor(context, R.color.subtitleBackgroundColor));
			textView.setTextColor(ContextCompat.getColor(context, R.color.subtitleTextColor));
		}

		//Now build the textRenderer
		TextRenderer textRenderer = getTextRenderer(captionViews);
		// Cues are delivered on the main looper, so onCues can change the TextViews directly.
		Looper looper = context.getMainLooper();
		WebvttParser parser = new WebvttParser();
		return new TextTrackRenderer(textSampleSource, textRenderer, looper, parser);
	}

	public static void disableSubtitles(ExoPlayer player, int tracktype){
		// TRACK_DISABLED turns off the renderer at that index. The index must match the renderer
		// order used in prepare, such as TYPE_TEXT.
		player.setSelectedTrack(tracktype, ExoPlayer.TRACK_DISABLED);
	}

	@NonNull
	private static TextRenderer getTextRenderer(final TextView[] captionViews) {
		return new TextRenderer() {
			@Override
			public void onCues(List<Cue> cues) {
				ObletraLog.d(TAG, String.format("TextRenderer onCues - Number of cues: %d", cues.size()));

				if (captionViews == null) { return; }

				//Clear all of the views
				for (TextView textView: captionViews) {
					// Every view is hidden first, so lines from the previous cue do not linger
					// when the new cue has fewer lines or there are no cues.
					textView.setVisibility(View.INVISIBLE);
				}

				if (cues.size() > 0){
					// Only the first cue is shown; any later cues in the list are ignored.
					String captionString = cues.get(0).text.toString();

					// Each line of the cue goes to its own view. With "Hello\nWorld\nAgain" and
					// two views, view 0 shows Hello and view 1 shows World, a warning is logged,
					// and Again is dropped.
					String[] splitCaptionStrings = captionString.split("\n");
					if (splitCaptionStrings.length > captionViews.length){
						ObletraLog.w(TAG, String.format("More subtitle rows to display than caption views. SubtitleRows: %d CaptionViews: %d", splitCaptionStrings.length, captionViews.length) );
					}

					//Can't use a forEach loop since we access the index out of bounds check
					//noinspection ForLoopReplaceableByForEach
					for (int i = 0; i < splitCaptionStrings.length; i++) {
						if (i >= captionViews.length) {
							break;
						}

						String subtitleString = splitCaptionStrings[i];
						ObletraLog.v(TAG, String.format("TextRenderer onCues - Subtitle line %d: %s", i, subtitleString));

						captionViews[i].setText(subtitleString);
						// Only views that receive a line become visible again; the rest stay
						// hidden.
						captionViews[i].setVisibility(View.VISIBLE);
					}

				}
			}
		};
	}
}
