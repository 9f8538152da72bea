package com.fentafen.drama;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * One page of the vertical feed, holding a SimpleVideoPlayer bound to the page position. The URL,
 * the episode list and a pre-buffer request can arrive before the view exists; they are applied
 * when it is created. The player starts by itself once prepared when its position is the active
 * one, and pauses itself otherwise.
 */
public class FeedItemFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_VIDEO_ITEM = "video_item";
    private static final String ARG_PROGRESS = "progress";

    private int mBindPosition;
    private long mInitSeek;
    private DramaModels.VideoItem mVideoItem;
    private String mVideoUrl;
    private List<DramaModels.Episode> mEpisodes;
    private SimpleVideoPlayer mPlayer;

    public static FeedItemFragment newInstance(int position, DramaModels.VideoItem item, long progress) {
        FeedItemFragment fragment = new FeedItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putSerializable(ARG_VIDEO_ITEM, item);
        args.putLong(ARG_PROGRESS, progress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mBindPosition = args.getInt(ARG_POSITION);
            mVideoItem = (DramaModels.VideoItem) args.getSerializable(ARG_VIDEO_ITEM);
            mInitSeek = args.getLong(ARG_PROGRESS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(requireContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        mPlayer = new SimpleVideoPlayer(requireContext());
        mPlayer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        mPlayer.bindPosition(mBindPosition);
        if (mVideoItem != null) {
            mPlayer.setVideoTitle(mVideoItem.name);
            mPlayer.setCategory(mVideoItem.category);
            mPlayer.setPlayCount(mVideoItem.play_cnt);
        }
        if (mEpisodes != null && !mEpisodes.isEmpty()) {
            mPlayer.setEpisodesList(mEpisodes, mVideoItem);
        }
        layout.addView(mPlayer);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mVideoUrl != null) mPlayer.setVideoSource(mVideoUrl, mInitSeek);
    }

    public void bindVideoUrl(String url) {
        mVideoUrl = url;
        if (mPlayer != null) mPlayer.setVideoSource(url, mInitSeek);
    }

    /**
     * Setting the source prepares it, and a page that is not the active position pauses once
     * prepared, so this only needs the source to be set. Before the view exists, onViewCreated
     * does it.
     */
    public void preBufferVideo() {
        if (mPlayer != null && mVideoUrl != null) mPlayer.setVideoSource(mVideoUrl, mInitSeek);
    }

    public void startPlay() {
        if (mPlayer != null && mVideoUrl != null) mPlayer.startPlay();
    }

    public void pausePlay() {
        if (mPlayer != null) mPlayer.pausePlay();
    }

    /**
     * Outside the view's lifetime this reports the starting progress.
     */
    public long getCurrentPlayPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : mInitSeek;
    }

    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    public void setEpisodes(List<DramaModels.Episode> episodes) {
        mEpisodes = episodes;
        if (mPlayer != null && episodes != null && !episodes.isEmpty()) {
            mPlayer.setEpisodesList(episodes, mVideoItem);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlayer != null) {
            mPlayer.releasePlayer();
            mPlayer = null;
        }
    }
}
