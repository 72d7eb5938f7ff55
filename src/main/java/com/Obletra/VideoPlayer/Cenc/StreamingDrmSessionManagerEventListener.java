/*
 * Logs DRM session events and forwards each one to an optional listener given at construction.
 * With a null listener the events are only logged. Key loading logs at info level, and session
 * errors log at error level with the exception's text.
 */
package com.Obletra.VideoPlayer.Cenc;

import com.Obletra.VideoPlayer.ObletraLog;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;

class StreamingDrmSessionManagerEventListener implements StreamingDrmSessionManager.EventListener {
	private static final String TAG = "DrmSessionManagerEvent";
	private final StreamingDrmSessionManager.EventListener customerStreamingDrmSessionManagerEventListener;

	StreamingDrmSessionManagerEventListener(StreamingDrmSessionManager.EventListener customerListener){
		this.customerStreamingDrmSessionManagerEventListener = customerListener;
	}

	@Override
	public void onDrmKeysLoaded() {
		ObletraLog.i(TAG, "Drm Keys Loaded");

		if (customerStreamingDrmSessionManagerEventListener != null){
			customerStreamingDrmSessionManagerEventListener.onDrmKeysLoaded();
		}
	}

	@Override
	public void onDrmSessionManagerError(Exception e){
		// The exception appears only as its toString text inside the message.
		ObletraLog.e(TAG, String.format("drmSessionManagerError %s", e.toString()));

		if (customerStreamingDrmSessionManagerEventListener != null) {
			customerStreamingDrmSessionManagerEventListener.onDrmSessionManagerError(e);
		}
	}
}
