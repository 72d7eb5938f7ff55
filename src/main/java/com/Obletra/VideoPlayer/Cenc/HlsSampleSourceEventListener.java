/*
 * Logs every HlsSampleSource event with its arguments and does nothing else. Unlike the chunk
 * listener in this package, it holds no downstream listener, so these events go no further than
 * the log. Load start and completion log at verbose level; cancel, discard and format change log
 * at debug level; errors log at error level. Callbacks that carry a Format add a second line from
 * logFormat.
 */
package com.Obletra.VideoPlayer.Cenc;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;
import java.util.Locale;

class HlsSampleSourceEventListener implements HlsSampleSource.EventListener {

	private static final String TAG = "HlsSampleSourceListener";

	@Override
	public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
		ObletraLog.v(TAG, String.format(Locale.US, "onLoadStarted() called with: sourceId = [%d], length = [%d], type = [%d], trigger = [%d], mediaStartTimeMs = [%d], mediaEndTimeMs = [%d]"
		                            , sourceId, length, type, trigger, mediaStartTimeMs, mediaEndTimeMs));

		ObletraLog.v(TAG, logFormat("onLoadStarted", format));
	}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
		ObletraLog.v(TAG, String.format(Locale.US, "onLoadCompleted() called with: sourceId = [%d], bytesLoaded = [%d], type = [%d], trigger = [%d], mediaStartTimeMs = [%d], mediaEndTimeMs = [%d], elapsedRealtimeMs = [%d], loadDurationMs = [%d]"
		                            , sourceId, bytesLoaded, type, trigger, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs));

		ObletraLog.v(TAG, logFormat("onLoadCompleted", format));
	}

	@Override
	public void onLoadCanceled(int sourceId, long bytesLoaded) {
		ObletraLog.d(TAG, String.format(Locale.US, "onLoadCanceled() called with: sourceId = [%d], bytesLoaded = [%d]", sourceId, bytesLoaded));
	}

	@Override
	public void onLoadError(int sourceId, IOException e) {
		// The exception enters the message only through its toString via %s, not as a separate
		// argument to the log call.
		ObletraLog.e(TAG, String.format(Locale.US, "onLoadError() called with: sourceId = [%d], e = [%s]", sourceId, e));
	}

	@Override
	public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
		ObletraLog.d(TAG, String.format(Locale.US, "onUpstreamDiscarded() called with: sourceId = [%d], mediaStartTimeMs = [%d], mediaEndTimeMs = [%d]", sourceId, mediaStartTimeMs, mediaEndTimeMs));
	}

	@Override
	public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
		ObletraLog.d(TAG, String.format(Locale.US, "onDownstreamFormatChanged() called with: sourceId = [%d], trigger = [%d], mediaTimeMs = [%d]", sourceId, trigger, mediaTimeMs));

		ObletraLog.d(TAG, logFormat("onDownstreamFormatChanged", format));
	}

	/**
	 * When format is null this returns an empty string instead of reading fields. Otherwise it
	 * builds the same one-line summary as the chunk listener, led by the event name.
	 */
	private String logFormat(String header, Format format) {

		if (format == null) {
			return "";
		} else {
			return String.format(Locale.US,
			                     "%s:format - mimeType: %s language: %s bitrate: %d width: %d height: %d frameRate: %s"
			                                ,header, format.mimeType, format.language, format.bitrate, format.width, format.height, format.frameRate);
		}

	}

}
