/*
 * Callbacks the bottom bar uses to query and drive its player.
 */
package com.mirero.customer.player;

public interface VideoPlayerBtmBarListener {
    public int getPlayerDuration();

    public void onPlayBtnClick();

    public void onSeekBarChange(int currentTime);

    public void resetHideBarCounter();
}
