/*
 * Shows a single-line red-on-black label near the bottom centre of the player layout, counting
 * down the time left in the current video as mm:ss. A daemon Timer fires once a second while the
 * label is shown and posts the text update to the label's UI thread; show starts that timer and
 * hide cancels it, on top of the base class's visibility and auto-hide handling. finish drops the
 * player wrapper first, so any update still queued returns without reading it.
 */
package com.Obletra.VideoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackCountdownIndicator extends AbstractViewController {

    private static final String TAG = "CountdownIndicator";

    private TextView _timeRemainingLabel;
    
    private Timer _indicatorUpdateTimer;
    private TimerTask _indicatorUpdateTask;

    /**
     * Default constructor
     *
     * @param context
     *          Current context
     */
    public PlaybackCountdownIndicator(Context context, MediaPlayerWrapper mediaPlayerWrapper)
    {
        super(context, mediaPlayerWrapper);
    }
    
    /**
     * Create the label
     * @param parentLayout Parent layout
     */
    public void setAnchorView (RelativeLayout parentLayout){
        _parentLayout = parentLayout;
        // Assigning _targetView lets the inherited show, hide and isShowing act on this label;
        // before this call they do nothing.
        _targetView = _timeRemainingLabel = new TextView(_context);
        _timeRemainingLabel.setBackgroundColor(Color.BLACK);
        _timeRemainingLabel.setTextColor(Color.RED);
        _timeRemainingLabel.setTextSize(20f);
		_timeRemainingLabel.setText("");
        _timeRemainingLabel.setMaxLines(1);
        
        int parentLayoutBottom = _parentLayout.getBottom();
        int labelHeight = _timeRemainingLabel.getLineHeight() + 5;
        
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, labelHeight);
        messageParams.leftMargin = 0;
        // Example: a parent bottom of 1080px and a line height of 40 give a 45px label with top
        // margin 1080 - 45 - 70 = 965.
        messageParams.topMargin = parentLayoutBottom - labelHeight - 70;
        messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _parentLayout.addView(_timeRemainingLabel, messageParams);
		
		// Starts hidden, so the countdown appears only once show is called.
		hide();
    }

    @Override
    public void show(long timeoutInMilliseconds) {
    	super.show(timeoutInMilliseconds);
        
        // Each show restarts the countdown; any earlier timer is cancelled first inside
        // startIndicatorUpdateTimer.
        startIndicatorUpdateTimer();
    }

    @Override
    public void hide() {
    	super.hide();
        
        stopIndicatorUpdateTimer();
    }

    @Override
    public void finish() {
        _mediaPlayerWrapper = null;
        hide();
    }

    /**
     * Update the time left label. Label appears in format mm:ss
     */
    private void updateTimeRemaining() {
        _timeRemainingLabel.removeCallbacks(null);
        
        // Timer callbacks run on a background thread, so the text change is posted to the view's
        // thread.
        _timeRemainingLabel.post(new Runnable() {
            public void run() {
                
                if (_mediaPlayerWrapper == null)
                    return;
                
                // Example: a duration of 95000 ms at position 20000 ms leaves 75 s, shown as
                // 01:15; hours are dropped by the modulo, so 3700 s shows 01:40.
                int secondsLeft = (_mediaPlayerWrapper.getDuration() - _mediaPlayerWrapper.getCurrentPosition()) / 1000;
                
                int seconds = secondsLeft % 60;
                int minutes = secondsLeft / 60 % 60;

				_timeRemainingLabel.setText(String.format("  Your video will start in %02d:%02d  ", minutes, seconds));
			 }
        });
        
    }

    /***
     * Start the Timer and task for updating timer label
     */
    private void startIndicatorUpdateTimer()
    {
        stopIndicatorUpdateTimer();
        
        _indicatorUpdateTask = new TimerTask() {
            @Override
            public void run() {
                updateTimeRemaining();
            }
        };
        
        // A daemon thread; the first update runs at once, then every 1000 ms. A cancelled Timer
        // can't be scheduled again, so each start makes a new one.
        _indicatorUpdateTimer = new Timer(true);
        _indicatorUpdateTimer.scheduleAtFixedRate(_indicatorUpdateTask, 0, 1000);
    }

    /***
     * Cancel the Timer and task for updating timer label.
     */
    private void stopIndicatorUpdateTimer()
    {
        if (_indicatorUpdateTimer != null)
        {
            _indicatorUpdateTimer.cancel();
            _indicatorUpdateTimer = null;
        }
    }
}
