package com.Obletra.VideoPlayer;

/**
 * Called with the settings fetched for a video, after the portal override and before playback
 * starts. The client may read or amend them.
 */
public interface OnObletraSettingsListener {

    /**
     * @param obletraSettings the fetched settings.
     */
    void onSettingsFetch(ObletraSettings obletraSettings);
}
