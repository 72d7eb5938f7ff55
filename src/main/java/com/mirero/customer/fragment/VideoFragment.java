/*
 * Plays the main video whose url comes from a VideoParam in the fragment arguments, on a
 * VideoPlayer found in its layout. It follows the same flow as AdVideoFragment: newInstance packs
 * the VideoParam and onCreate unpacks it. onCreateView gives the player the url, the title and
 * this fragment as listener, and onPause and onResume save and hand back the play position. The
 * end of the video and the back button both finish the host activity.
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
import com.mirero.customer.player.BasePlayer;
import com.mirero.customer.player.VideoPlayer;

public class VideoFragment extends BaseFragment implements BasePlayer.VideoListener {

    /**
     * Matches AdVideoFragment's key, so a bundle built by either newInstance holds the VideoParam
     * under the same entry.
     */
    private static final String EXTRA_VIDEOINFO = "io.ubt.drmplayer.fragment.VideoFragment.videoParam";

    private VideoParam videoParam;
    private int playLength;
    private VideoPlayer videoPlayer;

    public static VideoFragment newInstance(VideoParam videoParam) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_VIDEOINFO, videoParam);
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        videoParam = args.getParcelable(EXTRA_VIDEOINFO);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        videoPlayer = view.findViewById(R.id.player);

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
        // Captured before pausing so onResume can pass it to setPlayTime when the player reports
        // that it is paused.
        playLength = videoPlayer.getCurrentTime();
        videoPlayer.pause();

        super.onPause();
    }

    public void playVideo() {
        videoPlayer.setParams(videoParam.getUrl(), videoParam.getTitle());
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
        // Once the video ends there is nothing left to show here, so the host activity closes.
        getActivity().finish();
    }

    @Override
    public void onBackBtnClick() {
        getActivity().finish();
    }

}
