package com.Obletra.VideoPlayer.Cenc;

/**
 * <p>The Wasabi (Marlin) operations of this build, the flavour without the Marlin library: the base
 * implementation, in which Marlin is not supported.</p>
 */
public class WasabiWrapperImpl extends WasabiWrapper {
}
