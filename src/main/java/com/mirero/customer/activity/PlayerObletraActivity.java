/*
 * Starts an ObletraPlayerFragment for the url and setting url of the passed VideoParam. When a
 * pre-roll is present, it waits for the ad fragment's onAdEnd, removes that fragment, and only
 * then starts the player. As the player's client, it finishes on onClose, and on onError shows a
 * non-cancellable alert whose OK closes the player.
 */
package com.mirero.customer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.Obletra.VideoPlayer.ObletraPlayerClient;
import com.Obletra.VideoPlayer.ObletraPlayerFragment;
import com.mirero.customer.R;
import com.mirero.customer.fragment.AdVideoFragment;
import com.mirero.customer.model.VideoParam;

/**
 * Plays a VideoParam through ObletraPlayerFragment, preceded by the ad fragment when a pre-roll is
 * set. Player callbacks arrive through ObletraPlayerClient.
 */
public class PlayerObletraActivity extends BaseActivity implements ObletraPlayerClient, AdVideoFragment.AdEndListener {
    private static final String TAG = "PlayerObletraActivity";
    /**
     * Extra key shared by newIntent and getExtra.
     */
    private static final String EXTRA_OBLETRA_PARAMS = "com.ecm.customer.activity.playerswankactivity.extra_obletra_params";

    private ObletraPlayerFragment playFragment;
    private AdVideoFragment adVideoFragment;

    public static Intent newIntent(Context context, VideoParam viewParams) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_OBLETRA_PARAMS, viewParams);
        final Intent intent = new Intent(context, PlayerObletraActivity.class);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Returns null when the intent carries no such extra.
     */
    public VideoParam getExtra() {
        return getIntent().getParcelableExtra(EXTRA_OBLETRA_PARAMS);
    }

    /**
     * Silences nullness inspection warnings inside this method.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        VideoParam videoParams = getExtra();

        if (videoParams != null && !TextUtils.isEmpty(videoParams.getPreRoll())) {
            // After a recreation the ad fragment is restored in the container; it is kept, not added again.
            adVideoFragment = (AdVideoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (adVideoFragment == null) {
                adVideoFragment = AdVideoFragment.newInstance(videoParams);
                addFragment(adVideoFragment);
            }
            // The listener is set on a restored fragment as well as a new one, so onAdEnd reaches
            // the current activity instance.
            adVideoFragment.setAdVideoListener(this);
        } else {
            playFragment = ObletraPlayerFragment.newInstance(this);
            // Controls are turned on before play is called.
            playFragment.includeControls(true);

            playFragment.play(videoParams.getUrl(), videoParams.getSettingUrl(), 0, null);
        }
    }

    @Override
    public void onOffsetFired(int offset) {

    }

    @Override
    public void onError(String message, boolean restart, Boolean buttonLocked) {
        // Skips the dialog once the activity is finishing, because showing a dialog for a window
        // that is going away can fail.
        if (!isFinishing()) {
            showAlert(message);
        }
    }

    @Override
    public void onClose() {
        // Closing the player ends the activity.
        finish();
    }

    private void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment).commit();
    }

    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(message);
        // Not cancellable, so the dialog only goes away through OK, which also closes the player.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                playFragment.close();
            }
        });
        builder.create().show();
    }

    private void removeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAdEnd() {
        // The ad fragment is removed, and then the same play call as onCreate's direct path runs
        // with the same extra.
        removeFragment(adVideoFragment);
        VideoParam videoParams = getExtra();
        playFragment = ObletraPlayerFragment.newInstance(this);
        playFragment.includeControls(true);
        playFragment.play(videoParams.getUrl(), videoParams.getSettingUrl(), 0, null);
    }
}
