// Stand-in for ExoPlayer r1 (com.google.android.exoplayer), written from this project's callers:
// Cenc/CencPlayer (newWidevineInstance), Cenc/CencUtils (getPropertyString), Cenc/WidevineMediaDrmCallback
// (WIDEVINE_UUID), Cenc/StreamingDrmSessionManagerEventListener (EventListener).
package com.google.android.exoplayer.drm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A plain DRM session in place of the device's MediaDrm. Opening it sends one key request through
 * the MediaDrmCallback on a background thread: its data is the pssh init data of the scheme (or of
 * the first scheme that has one) and its default URL is empty. A non-empty answer loads the keys;
 * an exception, an empty answer or missing init data is the session's error.
 *
 * @param <T> the media crypto type of the session
 */
public class StreamingDrmSessionManager<T> implements DrmSessionManager<T> {

    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public interface EventListener {
        void onDrmKeysLoaded();

        void onDrmSessionManagerError(Exception e);
    }

    private final UUID uuid;
    private final Handler playbackHandler;
    private final MediaDrmCallback callback;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final List<Runnable> stateListeners = new ArrayList<>();
    private int state = STATE_CLOSED;
    private Exception error;
    // Bumped on close, so an answer to a closed session is dropped.
    private int sessionId;

    private StreamingDrmSessionManager(UUID uuid, Looper playbackLooper, MediaDrmCallback callback, Handler eventHandler,
                                       EventListener eventListener) {
        this.uuid = uuid;
        this.playbackHandler = new Handler(playbackLooper);
        this.callback = callback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** @param optionalKeyRequestParameters not used: the plain session makes its key request itself */
    public static StreamingDrmSessionManager<FrameworkMediaCrypto> newWidevineInstance(Looper playbackLooper,
            MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
            EventListener eventListener) {
        return new StreamingDrmSessionManager<>(WIDEVINE_UUID, playbackLooper, callback, eventHandler, eventListener);
    }

    /** The plain session is software only: "securityLevel" is "L3". */
    public String getPropertyString(String key) {
        if ("securityLevel".equals(key)) {
            return "L3";
        }
        throw new IllegalArgumentException("Unknown property: " + key);
    }

    @Override
    public void open(Map<UUID, byte[]> drmInitData, Runnable onStateChanged) {
        stateListeners.add(onStateChanged);
        if (state != STATE_CLOSED) {
            return;
        }
        state = STATE_OPENING;
        byte[] data = drmInitData.get(uuid);
        // Taking another scheme's pssh when this UUID has none is this stub's own behavior, while
        // ExoPlayer's session fails when the media has no init data for its UUID.
        if (data == null && !drmInitData.isEmpty()) {
            data = drmInitData.values().iterator().next();
        }
        final ExoMediaDrm.KeyRequest request = data == null ? null : new ExoMediaDrm.KeyRequest(data, "");
        final int id = sessionId;
        new Thread(() -> {
            Exception failure = null;
            try {
                if (request == null) {
                    throw new IllegalStateException("Media does not contain DRM init data (pssh)");
                }
                byte[] response = callback.executeKeyRequest(uuid, request);
                // Only the emptiness of the answer is checked here, while ExoPlayer hands it to
                // MediaDrm.provideKeyResponse, where a malformed license fails.
                if (response == null || response.length == 0) {
                    throw new IllegalStateException("Empty key response");
                }
            } catch (Exception e) {
                failure = e;
            }
            final Exception result = failure;
            playbackHandler.post(() -> onKeyResponse(id, result));
        }, "DrmSession").start();
    }

    private void onKeyResponse(int id, final Exception failure) {
        if (id != sessionId || state != STATE_OPENING) {
            return;
        }
        state = failure == null ? STATE_OPENED_WITH_KEYS : STATE_ERROR;
        error = failure;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> {
                if (failure == null) {
                    eventListener.onDrmKeysLoaded();
                } else {
                    eventListener.onDrmSessionManagerError(failure);
                }
            });
        }
        for (Runnable listener : new ArrayList<>(stateListeners)) {
            listener.run();
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public Exception getError() {
        return error;
    }

    @Override
    public void close() {
        // Closing ends the session at once however many times open ran, unlike ExoPlayer, which
        // counts opens and releases only on the last close.
        sessionId++;
        state = STATE_CLOSED;
        error = null;
        stateListeners.clear();
    }
}
