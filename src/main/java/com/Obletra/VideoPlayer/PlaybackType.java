/*
 * Four plain constants with no fields or methods.
 */
package com.Obletra.VideoPlayer;

/**
 * The protection scheme of the content to play.
 */
public enum PlaybackType {
    WIDEVINE_CLASSIC,
    WIDEVINE_MODULAR,
    MARLIN,
    UNENCRYPTED_MP4
}
