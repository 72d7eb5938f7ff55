/*
 * Wraps an optional ChunkSampleSource.EventListener given to the constructor. Each callback first
 * logs its arguments, and callbacks that carry a Format log a second line built by logFormat. The
 * same arguments are then passed unchanged to the wrapped listener. When no listener was given,
 * the callbacks only log. Load start and completion log at verbose level; cancel, upstream discard
 * and format change log at debug level; load errors log at error level with the exception
 * attached.
 */
package com.Obletra.VideoPlayer.Cenc;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.util.Locale;

class ChunkSampleSourceEventListener implements ChunkSampleSource.EventListener {
	private static final String TAG = "ChunkSourceListener";
	/**
	 * Optional downstream listener that may be null, so every callback checks it before
	 * forwarding. It is final, so it is set once and never replaced.
	 */
	private final ChunkSampleSource.EventListener customerChunkSampleSourceEventListener;

	ChunkSampleSourceEventListener(ChunkSampleSource.EventListener eventListener) {
		customerChunkSampleSourceEventListener = eventListener;
	}

	@Override
	public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
		// Locale.US keeps the numbers in the message in ASCII digits whatever the device locale
		// is.
		ObletraLog.v(TAG, String.format(Locale.US, "onLoadStarted - sourceId: %d length: %d type: %d trigger: %d mediaStartTimeMs: %d mediaEndTimeMs: %d"
		          , sourceId      , length       , type      , trigger              , mediaStartTimeMs        , mediaEndTimeMs ));

		ObletraLog.v(TAG, logFormat("onLoadStarted", format));

		// Logging comes before forwarding, so the event is recorded even when no listener is
		// attached or the listener throws.
		if (customerChunkSampleSourceEventListener != null) {
			customerChunkSampleSourceEventListener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
		}
	}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
		ObletraLog.v(TAG, String.format(Locale.US, "onLoadCompleted - sourceId: %d bytesLoaded: %d type: %d trigger: %d mediaStartTimeMs: %d mediaEndTimeMs: %d elapsedRealtimeMs: %d loadDurationMs: %d"
		          , sourceId      , bytesLoaded       , type      , trigger              , mediaStartTimeMs        , mediaEndTimeMs        , elapsedRealtimeMs        , loadDurationMs));

		ObletraLog.v(TAG, logFormat("onLoadCompleted", format));

		if (customerChunkSampleSourceEventListener != null) {
			customerChunkSampleSourceEventListener.onLoadCompleted(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
		}
	}

	@Override
	public void onLoadCanceled(int sourceId, long bytesLoaded) {
		ObletraLog.d(TAG, String.format(Locale.US, "onLoadCanceled - sourceId: %d bytesLoaded: %d", sourceId, bytesLoaded));

		if (customerChunkSampleSourceEventListener != null) {
			customerChunkSampleSourceEventListener.onLoadCanceled(sourceId, bytesLoaded);
		}
	}

	@Override
	public void onLoadError(int sourceId, IOException e) {
		// The exception goes to the log call as its own argument, next to the source id, and is
		// then handed on unchanged.
		ObletraLog.e(TAG, String.format(Locale.US, "onLoadError - sourceId: %d", sourceId), e);

		if (customerChunkSampleSourceEventListener != null) {
			customerChunkSampleSourceEventListener.onLoadError(sourceId, e);
		}
	}

	@Override
	public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
		ObletraLog.d(TAG, String.format(Locale.US, "onUpstreamDiscarded - sourceId: %d mediaStartTimeMs: %d mediaEndTimeMs: %d", sourceId, mediaStartTimeMs, mediaEndTimeMs));

		if (customerChunkSampleSourceEventListener != null) {
			customerChunkSampleSourceEventListener.onUpstreamDiscarded(sourceId, mediaStartTimeMs, mediaEndTimeMs);
		}
	}

	@Override
	public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
		ObletraLog.d(TAG, String.format(Locale.US, "onDownstreamFormatChanged - sourceId: %d trigger: %d mediaTimeMs: %d", sourceId, trigger, mediaTimeMs));

		ObletraLog.d(TAG, logFormat("onDownstreamFormatChanged", format));

		if (customerChunkSampleSourceEventListener != null) {
			customerChunkSampleSourceEventListener.onDownstreamFormatChanged(sourceId, format, trigger, mediaTimeMs);
		}
	}

	/**
	 * Builds one line that leads with the event name and then gives the format's MIME type,
	 * language, bitrate, width, height and frame rate. frameRate is printed with %s, so it shows
	 * as Java's float text, for example 29.97, while a bitrate of 500000 prints as 500000.
	 */
	private String logFormat(String header, Format format) {
		return String.format(Locale.US,
		                     "%s:format - mimeType: %s language: %s bitrate: %d width: %d height: %d frameRate: %s"
		                                ,header, format.mimeType, format.language, format.bitrate, format.width, format.height, format.frameRate);
	}
}
