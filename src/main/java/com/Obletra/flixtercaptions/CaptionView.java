/*
 * A TextView with only the constructor that layout inflation calls, so slots come from XML.
 * ObletraCaptionManager sets their text, colours and visibility.
 */
package com.Obletra.flixtercaptions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One caption line slot. The slots sit stacked in a LinearLayout; each shows one line of the
 * current cue.
 */
public class CaptionView extends TextView {

    public CaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
