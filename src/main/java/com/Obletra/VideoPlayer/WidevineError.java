package com.Obletra.VideoPlayer;

import android.drm.DrmErrorEvent;

public class WidevineError {
    public int code;
    public DrmErrorEvent event;

    /**
     * Used when no code could be read from the DRM constraints. isUnknownError compares against
     * this value, so a real code of 599 also counts as unknown.
     */
    private static final int unknownWidevineErrorCode = 599;

    public WidevineError(int errorCode, DrmErrorEvent errorEvent) {
        code = errorCode;
        event = errorEvent;
    }

    public WidevineError(DrmErrorEvent event) {
        this(unknownWidevineErrorCode, event);
    }

    /**
     * Checks the error code to see if it is the default error code
     * @return true if the error is unknown false otherwise
     */
    public Boolean isUnknownError() {
        return code == unknownWidevineErrorCode;
    }

    @Override
    public String toString() {
        return createErrorMessage();
    }

    private String createErrorMessage() {
        // event must be non-null, because the message calls event.getType().
        return String.format("Error code: %d, Type: %d", code, event.getType());
    }
}
