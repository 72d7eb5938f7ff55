/*
 * Hosts an AdVideoPlayer that plays the pre-roll url of a VideoParam passed in the fragment
 * arguments, and reports the end of that clip through an AdEndListener. newInstance stores the
 * VideoParam under a Bundle key and onCreate reads it back. onCreateView finds the player and
 * gives it the pre-roll url, the title and this fragment as listener. onPause saves the player's
 * position and pauses it; onResume, when the player reports paused, gives that position back and
 * repeats setParams.
 */
package com.mirero.customer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirero.customer.R;
import com.mirero.customer.model.VideoParam;
import com.mirero.customer.player.AdVideoPlayer;
import com.mirero.customer.player.BasePlayer;

public class AdVideoFragment extends BaseFragment implements BasePlayer.VideoListener {

    private static final String EXTRA_VIDEOINFO = "io.ubt.drmplayer.fragment.VideoFragment.videoParam";

    private VideoParam videoParam;
    private AdVideoPlayer videoPlayer;
    private int playLength;
    /**
     * Optional; when it is null, the end of the ad is ignored.
     */
    private AdEndListener listener;

    public static AdVideoFragment newInstance(VideoParam videoParam) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_VIDEOINFO, videoParam);
        AdVideoFragment fragment = new AdVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAdVideoListener(AdEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments are only set by newInstance, so the fragment must be created through it.
        videoParam = args.getParcelable(EXTRA_VIDEOINFO);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ad_video_player, container, false);
        videoPlayer = view.findViewById(R.id.ad_player);

        playVideo();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer.isPause()) {
            videoPlayer.setPlayTime(playLength);
            playVideo();
        }
    }

    @Override
    public void onPause() {
        // The position is read before pausing because onResume passes this value to setPlayTime,
        // and the player's next play seeks to it.
        playLength = videoPlayer.getCurrentTime();
        videoPlayer.pause();

        super.onPause();
    }

    public void playVideo() {
        videoPlayer.setParams(videoParam.getPreRoll(), videoParam.getTitle());
        videoPlayer.setVideoListener(this);
    }

    @Override
    public void onTimeUpdate(int currentTime) {

    }

    @Override
    public void onPlay(int currentTime) {

    }

    @Override
    public void onPause(int currentTime) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onEnd() {
        if (listener != null) {
            listener.onAdEnd();
        }
    }

    @Override
    public void onBackBtnClick() {
        // The back button in the ad's top bar closes the whole host activity, not just this
        // fragment.
        getActivity().finish();
    }

    public interface AdEndListener {
        void onAdEnd();
    }
}
