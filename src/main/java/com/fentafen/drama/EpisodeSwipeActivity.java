/*
 * Opens one drama as vertical swipe pages. start copies the episode list into the Intent. onCreate
 * reads the extras back and builds a ViewPager2 whose adapter makes one VideoFragment per page and
 * records it in fragmentMap by index. Swiping, onResume and onPause all use fragmentMap and
 * currentIndex to pause the page being left and start the one in view.
 * SimpleVideoPlayer.setActivePosition is set on every change, so a page whose player is not yet
 * prepared starts only if it is still the active one when preparation ends.
 */
package com.fentafen.drama;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays one drama as a vertical pager of VideoFragment pages, one per episode. Episodes are
 * numbered from 1, as SimpleVideoPlayer shows them ("第1集"), so page i holds episode i + 1.
 */
public class EpisodeSwipeActivity extends AppCompatActivity {

    private static final String EXTRA_VIDEO_ITEM = "video_item";
    private static final String EXTRA_EPISODES = "episodes";
    private static final String EXTRA_EPISODE = "episode";

    private DramaModels.VideoItem videoItem;
    private List<DramaModels.Episode> episodes;
    private ViewPager2 viewPager;
    /**
     * Filled by createFragment as pages are built, keyed by page index, so a page can be paused or
     * started by position; a lookup for a page not yet built gives null.
     */
    private final Map<Integer, VideoFragment> fragmentMap = new ConcurrentHashMap<>();
    /**
     * -1 means no page is selected; onCreate replaces it with the start index before any lifecycle
     * callback reads it.
     */
    private int currentIndex = -1;

    /**
     * episode is the 1-based number of the episode to open first.
     */
    public static void start(Context context, DramaModels.VideoItem item, List<DramaModels.Episode> episodes, int episode) {
        Intent intent = new Intent(context, EpisodeSwipeActivity.class);
        intent.putExtra(EXTRA_VIDEO_ITEM, item);
        // The list is put into an ArrayList because putExtra needs a Serializable, and the List
        // type is not one.
        intent.putExtra(EXTRA_EPISODES, (Serializable) new ArrayList<>(episodes));
        intent.putExtra(EXTRA_EPISODE, episode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoItem = (DramaModels.VideoItem) getIntent().getSerializableExtra(EXTRA_VIDEO_ITEM);
        episodes = (List<DramaModels.Episode>) getIntent().getSerializableExtra(EXTRA_EPISODES);
        if (episodes == null) episodes = new ArrayList<>();
        getWindow().setStatusBarColor(Color.BLACK);

        viewPager = new ViewPager2(this);
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // One page is kept on each side, so the next and previous fragments usually exist in
        // fragmentMap before they are swiped to.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new EpisodePagerAdapter(this));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Skips a report for the page already current, such as the start page that
                // onCreate already set up, so it is not paused and restarted.
                if (position == currentIndex) return;
                VideoFragment previous = fragmentMap.get(currentIndex);
                if (previous != null) previous.pausePlay();
                currentIndex = position;
                SimpleVideoPlayer.setActivePosition(position);
                VideoFragment fragment = fragmentMap.get(position);
                // If the page's fragment is not built yet, it starts by itself once prepared,
                // because its position is now the active one.
                if (fragment != null) fragment.startPlay();
            }
        });
        setContentView(viewPager);

        int start = getIntent().getIntExtra(EXTRA_EPISODE, 1);
        // Clamps the 1-based number to a valid index: start 5 with 3 episodes gives min(5, 3) - 1
        // = 2, the last page; start 0 gives -1, raised to 0; an empty list also ends at 0.
        int startIndex = Math.max(0, Math.min(start, episodes.size()) - 1);
        // The active position is set before the pages exist, so the first page plays as soon as
        // its player is prepared.
        currentIndex = startIndex;
        SimpleVideoPlayer.setActivePosition(startIndex);
        viewPager.setCurrentItem(startIndex, false);
    }

    /**
     * Moves to the 1-based episode. Numbers outside the list, such as the one after the last
     * episode that auto-next asks for, are ignored.
     */
    public void switchToEpisode(int episode) {
        if (episode < 1 || episode > episodes.size()) return;
        // Episode 3 maps to page index 2; no animation, so in-between pages are not passed
        // through.
        viewPager.setCurrentItem(episode - 1, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-marks the current page as active, since another player screen may have changed the
        // shared active position while this one was paused.
        if (currentIndex < 0) return;
        SimpleVideoPlayer.setActivePosition(currentIndex);
        VideoFragment fragment = fragmentMap.get(currentIndex);
        if (fragment != null) fragment.startPlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VideoFragment fragment = fragmentMap.get(currentIndex);
        if (fragment != null) fragment.pausePlay();
    }

    private class EpisodePagerAdapter extends FragmentStateAdapter {
        EpisodePagerAdapter(@NonNull AppCompatActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The captured Episode gets its url set after a lookup, so a rebuilt page for the same
            // position binds it directly.
            DramaModels.Episode episode = episodes.get(position);
            // position + 1 is the 1-based episode number of this page.
            VideoFragment fragment = VideoFragment.newInstance(position, episode.series_id, 0,
                    videoItem, episodes, position + 1);
            fragmentMap.put(position, fragment);
            if (!TextUtils.isEmpty(episode.url)) {
                fragment.bindVideoUrl(episode.url);
            } else {
                // An episode listed without a URL has it looked up by its video id.
                DramaApi.getVideoUrl(episode.series_id, new DramaApi.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String url) {
                        episode.url = url;
                        fragment.bindVideoUrl(url);
                    }

                    @Override
                    public void onError(String error) {
                        // On failure the page keeps no URL, and startPlay on it has nothing to
                        // play.
                        Toast.makeText(EpisodeSwipeActivity.this, "获取播放地址失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }
    }
}
