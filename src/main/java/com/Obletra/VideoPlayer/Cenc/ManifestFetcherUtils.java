/*
 * Starts a one-time, asynchronous fetch of a streaming manifest from a URL, either a DASH MPD or
 * an HLS playlist. Both methods build a data source tagged with the same user agent and pair it in
 * a ManifestFetcher with the matching parser. They then call singleLoad, which hands the parsed
 * manifest or the error to the given callback on the thread of the looper passed in.
 */
package com.Obletra.VideoPlayer.Cenc;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

public class ManifestFetcherUtils {
	public static void setupMpdManifest(String cencUrl, ManifestFetcher.ManifestCallback<MediaPresentationDescription> callback, Context context, Looper mainLooper ){
		String userAgent = CencUtils.getUserAgent(context, "ObletraMediaPlayer");
		MediaPresentationDescriptionParser mpdParser = new MediaPresentationDescriptionParser();
		DefaultUriDataSource manifestDataSource = new DefaultUriDataSource(context, userAgent);
		ManifestFetcher<MediaPresentationDescription> mpdManifestFetcher = new ManifestFetcher<MediaPresentationDescription>(cencUrl, manifestDataSource, mpdParser);

		// Returns before loading finishes; the caller receives the result only through the
		// callback.
		mpdManifestFetcher.singleLoad(mainLooper, callback);
	}

	public static void setupHlsManifest(String cencUrl, ManifestFetcher.ManifestCallback<HlsPlaylist> callback, Context context, Looper mainLooper) {
		String userAgent = CencUtils.getUserAgent(context, "ObletraMediaPlayer");
		HlsPlaylistParser hlsParser = new HlsPlaylistParser();
		ManifestFetcher<HlsPlaylist> hlsPlaylistFetcher = new ManifestFetcher<HlsPlaylist>(cencUrl, new DefaultUriDataSource(context, userAgent), hlsParser);

		hlsPlaylistFetcher.singleLoad(mainLooper, callback);
	}
}
