/*
 * Receives the top bar's back action, from its button or its title.
 */
package com.mirero.customer.player;

public interface VideoPlayerTopBarListener {
    public void onBackBtnClick();
}
