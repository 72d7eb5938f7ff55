package com.Obletra.VideoPlayer.Helpers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.Obletra.VideoPlayer.PlayerView;
import com.Obletra.VideoPlayer.ObletraLog;

/**
 * Various helper methods to get the correct size of a video and Android capabilities.
 */
public class ResolutionHelpers
{
    private static final String TAG = "ResolutionHelpers";

    /**
     * Determines the correct pixel size of the surfaceview.
     *
     * Finds the screen dimensions and aspect of the device and the video and attempts
     * to correct the player layout parameters for both the player dimensions and x, y offset.
     *
     * @return a pair with the x and y offset for the player.
     */
    public static Pair<Float, Float> getCorrectedPlayerDimensions(
            final Context context,
            final int videoWidth,
            final int videoHeight,
            final PlayerView playerView) {

        float xOffset;
        float yOffset;
        int screenHeight;
        int screenWidth;

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // Ratios are computed in double so integer division does not truncate them. For example,
        // 1920x1080 gives 1.777.
        final double videoRatio = videoWidth / (double) videoHeight;
        final double screenRatio = screenWidth / (double) screenHeight;

        xOffset = playerView.getX();
        yOffset = playerView.getY();

        ObletraLog.i(TAG, "MediaPlayerWrapper: videoWidth = " + videoWidth + " videoHeight = " + videoHeight + " videoRatio: " + videoRatio);
        ObletraLog.i(TAG, "MediaPlayerWrapper: screenWidth = " + screenWidth + " screenHeight = " + screenHeight + " screenRatio: " + screenRatio);

        final ViewGroup.LayoutParams surfaceViewLayoutParams = playerView.getLayoutParams();

        // A wider video fills the screen width and is centred vertically: a 2.4 video on 1920x1080
        // gets height 800 and yOffset 140. A narrower video fills the height: 4:3 gets width 1440
        // and xOffset 240. Equal ratios leave the layout params and the view's current x and y
        // unchanged.
        if (videoRatio > screenRatio)
        {
            surfaceViewLayoutParams.width = screenWidth;
            surfaceViewLayoutParams.height = (int) (screenWidth / videoRatio);
            yOffset = (screenHeight - surfaceViewLayoutParams.height) / 2;
        }
        else if (videoRatio < screenRatio)
        {
            surfaceViewLayoutParams.height = screenHeight;
            surfaceViewLayoutParams.width = (int) (screenHeight * videoRatio);
            xOffset = (screenWidth - surfaceViewLayoutParams.width) / 2;
        }

        ObletraLog.i(TAG, String.format("MediaPlayerWrapper: surfaceViewLayoutParams.width = %d surfaceViewLayoutParams.height = %d", surfaceViewLayoutParams.width, surfaceViewLayoutParams.height));
        playerView.setLayoutParams(surfaceViewLayoutParams);

        // The fitted size never exceeds the screen, so a negative value can only come from the
        // view's existing position. It is raised to 0.
        if (yOffset < 0) {
            yOffset = 0;
        }

        if (xOffset < 0) {
            xOffset = 0;
        }

        return new Pair<>(xOffset, yOffset);
    }
}
