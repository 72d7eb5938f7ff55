/*
 * Plays the VideoParam passed through newIntent. When its pre-roll is non-empty, an
 * AdVideoFragment plays first, and onAdEnd swaps in a VideoFragment built from the same extra;
 * otherwise the VideoFragment is shown at once. A full wake lock is taken in onResume and released
 * in onPause, so each acquire is matched by a release.
 */
package com.mirero.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mirero.customer.R;
import com.mirero.customer.fragment.AdVideoFragment;
import com.mirero.customer.fragment.VideoFragment;
import com.mirero.customer.model.VideoParam;

public class PlayerActivity
        extends BaseActivity
        implements AdVideoFragment.AdEndListener {

    private static final String TAG = "PlayerActivity";

    /**
     * Extra key shared by newIntent and getExtraVideoInfo.
     */
    private static final String EXTRA_VIDEOINFO = "io.ubt.drmplayer.activity.PlayerActivity.videoInfo";

    private AdVideoFragment adVideoFragment;

    private PowerManager.WakeLock wakeLock;

    /**
     * @param videoInfo VideoInfo Videoinfomation to be played
     */
    public static Intent newIntent(Context context, VideoParam videoInfo) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_VIDEOINFO, videoInfo);
        final Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtras(args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        VideoParam videoParam = getExtraVideoInfo();
        // A null VideoParam takes the else branch, and VideoFragment.newInstance receives null.
        if (videoParam != null && !TextUtils.isEmpty(videoParam.getPreRoll())) {
            // An ad fragment restored after a recreation is kept, and listened to like a new one.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            adVideoFragment = restored instanceof AdVideoFragment ? (AdVideoFragment) restored : AdVideoFragment.newInstance(videoParam);
            adVideoFragment.setAdVideoListener(this);
            // addFragment adds nothing when the container already holds a fragment, so a restored
            // ad fragment is not added twice.
            addFragment(adVideoFragment);
        } else {
            addFragment(VideoFragment.newInstance(videoParam));
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only created here; holding it from onResume to onPause keeps the screen on during
        // playback.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
    }

    private VideoParam getExtraVideoInfo() {
        Bundle extras = getIntent().getExtras();
        // Returns the parcelable stored by newIntent, or null when the key is absent.
        return extras.getParcelable(EXTRA_VIDEOINFO);
    }

    private void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existedFragment = fragmentManager
                .findFragmentById(R.id.fragment_container);
        // Adds only into an empty container; otherwise the passed fragment is dropped.
        if (existedFragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever the container holds, unlike addFragment.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAdEnd() {
        // The ad gives way to a VideoFragment built from the same intent extra, and the ad
        // reference is cleared.
        replaceFragment(VideoFragment.newInstance(getExtraVideoInfo()));
        adVideoFragment = null;
        addFragment(VideoFragment.newInstance(getExtraVideoInfo()));
    }
}
