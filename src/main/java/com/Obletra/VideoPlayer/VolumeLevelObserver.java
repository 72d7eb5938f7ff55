package com.Obletra.VideoPlayer;

/**
 * Observer of the system volume level for the upper controls.
 */
class VolumeLevelObserver {
}
