/*
 * Hosts one episode's SimpleVideoPlayer inside a full-size FrameLayout, built from the arguments
 * that newInstance packs and onCreate unpacks. The video URL arrives separately through
 * bindVideoUrl, which may run before or after the view exists. It always stores the URL, but
 * passes it to the player only when one exists, and onViewCreated replays a stored URL. startPlay
 * does nothing until a URL has reached the player, and onDestroyView releases the player so a
 * recreated view rebinds the stored URL at the same initial seek. Card clicks and auto-next both
 * hand episode changes to the host EpisodeSwipeActivity.
 */
package com.fentafen.drama;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.List;

public class VideoFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_SERIES_ID = "series_id";
    private static final String ARG_SEEK_POSITION = "seek_position";
    private static final String ARG_VIDEO_ITEM = "video_item";
    private static final String ARG_EPISODES_LIST = "episodes_list";
    private static final String ARG_CURRENT_EPISODE = "current_episode";

    private int mBindPosition;
    private String mSeriesId;
    /**
     * Start offset passed to setVideoSource on every bind, and returned by getCurrentPlayPosition
     * when no player exists.
     */
    private long mInitSeek;
    private String mVideoUrl;
    /**
     * True only while the current mPlayer has been given the URL; onDestroyView resets it so a new
     * player receives the URL again.
     */
    private boolean isUrlBound = false;
    private SimpleVideoPlayer mPlayer;
    private DramaModels.VideoItem mVideoItem;
    private List<DramaModels.Episode> mEpisodesList;
    private int mCurrentEpisode;

    public static VideoFragment newInstance(int position, String seriesId, long seekPosition, 
                                             DramaModels.VideoItem videoItem, List<DramaModels.Episode> episodesList, int currentEpisode) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_SERIES_ID, seriesId);
        args.putLong(ARG_SEEK_POSITION, seekPosition);
        args.putSerializable(ARG_VIDEO_ITEM, videoItem);
        // The list is stored as a Serializable, so the caller must pass an implementation that is
        // one, such as ArrayList; otherwise this cast throws ClassCastException.
        args.putSerializable(ARG_EPISODES_LIST, (Serializable) episodesList);
        args.putInt(ARG_CURRENT_EPISODE, currentEpisode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field keeps its default: position, episode and seek are 0, and
        // item, series and list are null, which onCreateView tolerates.
        if (args != null) {
            mBindPosition = args.getInt(ARG_POSITION);
            mSeriesId = args.getString(ARG_SERIES_ID);
            mInitSeek = args.getLong(ARG_SEEK_POSITION);
            mVideoItem = (DramaModels.VideoItem) args.getSerializable(ARG_VIDEO_ITEM);
            mEpisodesList = (List<DramaModels.Episode>) args.getSerializable(ARG_EPISODES_LIST);
            mCurrentEpisode = args.getInt(ARG_CURRENT_EPISODE);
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

        // A missing or empty list leaves the player without episode data and also skips
        // updateCurrentEpisode.
        if (mEpisodesList != null && !mEpisodesList.isEmpty()) {
            mPlayer.setEpisodesList(mEpisodesList, mVideoItem);
            mPlayer.updateCurrentEpisode(mCurrentEpisode);
        }

        mPlayer.setOnCardClickListener(new SimpleVideoPlayer.OnCardClickListener() {
            @Override
            public void onCardClick(DramaModels.VideoItem video, List<DramaModels.Episode> episodes, int currentEpisode) {
                // isAdded filters callbacks that arrive after the fragment is detached, when
                // getActivity would be null; under any other host activity the click is ignored.
                if (isAdded() && getActivity() instanceof EpisodeSwipeActivity) {
                    EpisodeSwipeActivity activity = (EpisodeSwipeActivity) getActivity();
                    activity.switchToEpisode(currentEpisode);
                }
            }
        });

        mPlayer.setAutoNextEnabled(true);
        mPlayer.setOnAutoNextListener(new SimpleVideoPlayer.OnAutoNextListener() {
            @Override
            public void onAutoNext() {
                if (isAdded() && getActivity() instanceof EpisodeSwipeActivity) {
                    EpisodeSwipeActivity activity = (EpisodeSwipeActivity) getActivity();
                    // Advances from the episode index this fragment was created with, not from any
                    // index the player reports; a fragment created with 3 asks for episode 4.
                    activity.switchToEpisode(mCurrentEpisode + 1);
                }
            }
        });

        layout.addView(mPlayer);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Delivers a URL that was bound while mPlayer was still null.
        if (mVideoUrl != null && !isUrlBound) {
            bindVideoUrl(mVideoUrl);
        }
    }

    /**
     * Stores the URL even with no player so onViewCreated can apply it later; with a player it
     * loads the source at mInitSeek right away.
     */
    public void bindVideoUrl(String url) {
        mVideoUrl = url;
        if (mPlayer != null) {
            isUrlBound = true;
            mPlayer.setVideoSource(url, mInitSeek);
        }
    }

    public void startPlay() {
        // A call made before a URL is bound does nothing and is not remembered, so the caller must
        // call it again after binding.
        if (mPlayer != null && isUrlBound) {
            mPlayer.startPlay();
        }
    }

    public void pausePlay() {
        if (mPlayer != null) {
            mPlayer.pausePlay();
        }
    }

    public long getCurrentPlayPosition() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        // With no view, this reports the initial seek offset, so a position saved before the
        // player exists keeps the start point.
        return mInitSeek;
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    public SimpleVideoPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing isUrlBound together with mPlayer lets the retained mVideoUrl be rebound when
        // the view is recreated.
        if (mPlayer != null) {
            mPlayer.releasePlayer();
            mPlayer = null;
            isUrlBound = false;
        }
    }
}
