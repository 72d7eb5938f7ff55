/*
 * Plain record of content URL, device id, playback position and content id. MobilePlayInfoService
 * fills it from JSON or a 404 default, and MobilePlayInfoPostService sends it under the same key
 * names. The int fields default to 0 and the strings to null.
 */
package com.Obletra.VideoPlayer.Models;

public class MobilePlayInfo
{
    private String ContentUrl;

    private String DeviceId;

    private int PlaybackPosition;

    private int ContentId;

    public String getContentUrl() {
        return ContentUrl;
    }

    public void setContentUrl(final String contentUrl) {
        ContentUrl = contentUrl;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(final String deviceId) {
        DeviceId = deviceId;
    }

    public int getPlaybackPosition() {
        return PlaybackPosition;
    }

    public void setPlaybackPosition(final int playbackPosition) {
        PlaybackPosition = playbackPosition;
    }

    public int getContentId() {
        return ContentId;
    }

    public void setContentId(final int contentId) {
        ContentId = contentId;
    }

}
