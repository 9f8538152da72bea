/*
 * Shows a vertical, swipe-to-refresh feed of short drama videos, one full-screen page per
 * recommended item, and keeps playback on the selected page. Recommendations come from the
 * recommendation engine, are filtered against book IDs already shown, and are appended to a list
 * that the nested pager adapter shares with the fragment. For each new item the first episode's
 * URL is fetched in the background with retries, cached by page position, and pushed to the page
 * if it exists or picked up when the page is built. Page changes pause the other pages, save their
 * play positions, report watch completion for the page left, preload URLs for neighbouring pages
 * and request more items near the end. An item opened from outside the feed is either jumped to or
 * inserted at position 0, which shifts every position-keyed cache up by one.
 */
package com.fentafen.drama;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fentafen.MainActivity;
import com.fentafen.Theme;
import com.google.android.material.loadingindicator.LoadingIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the pager, its adapter and all position-keyed caches; callbacks from background fetches
 * are posted to the main-thread handler before they touch the caches or pages.
 */
public class VideoFeedFragment extends Fragment {
    private static final String ARG_TYPE = "type";
    /**
     * Fixed user ID sent to the recommendation engine for both recommending and recording watch
     * behaviour.
     */
    private static final String USER_ID = "default_user";
    /**
     * Highest retry attempt number; attempts run from 0 to 8, so one book ID gets at most nine
     * episode requests.
     */
    private static final int MAX_RETRY = 8;
    /**
     * Serves both as the pager's offscreen page limit and as the radius of URL preloading around
     * the current page.
     */
    private static final int PRELOAD_OFFSET = 3;
    /**
     * Consecutive load-more rounds that may come back empty or failed before load-more stops
     * asking; a round that adds items resets the count.
     */
    private static final int MAX_LOAD_MORE_EMPTY = 3;
    private static final int LOAD_MORE_BATCH = 5;
    /**
     * Pause between a failed episode fetch and the next attempt.
     */
    private static final int RETRY_DELAY_MS = 800;

    private String feedType;
    private ViewPager2 viewPager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loadingContainer;
    private LoadingIndicator loadingIndicator;
    private FeedPagerAdapter adapter;
    /**
     * After any adapter setData, addItems or clearData this field points to the adapter's own
     * list, so both always read the same items.
     */
    private List<DramaModels.VideoItem> videoList = new ArrayList<>();
    private volatile boolean isDataLoaded = false;
    private volatile boolean isLoading = false;
    private volatile boolean isLoadingMore = false;
    private volatile int loadMoreEmptyCount = 0;
    private Handler mainHandler;
    /**
     * Play position saved per page position when pages are paused, and handed to a page as its
     * start progress when it is built.
     */
    private final Map<Integer, Long> progressMap = new ConcurrentHashMap<>();
    /**
     * First-episode URL per page position, filled by background fetches and read by page creation
     * and preloading.
     */
    private final Map<Integer, String> urlCacheMap = new ConcurrentHashMap<>();
    private final Map<Integer, List<DramaModels.Episode>> episodesCacheMap = new ConcurrentHashMap<>();
    /**
     * Positions whose URL is being bound at this moment; an entry exists only while
     * bindUrlToFragmentIfCreated runs.
     */
    private final Set<Integer> loadingPositions = ConcurrentHashMap.newKeySet();
    /**
     * Book IDs already accepted into the feed, used to drop duplicates from each recommendation
     * batch.
     */
    private final Set<String> displayedBookIds = ConcurrentHashMap.newKeySet();
    /**
     * Position of the page treated as playing; several paths compare against it, so it must be
     * updated before starting play on a new page.
     */
    private volatile int currentIndex = 0;
    private OnDataLoadedListener pendingLoadListener;

    public static VideoFeedFragment newInstance(String type) {
        VideoFeedFragment fragment = new VideoFeedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            feedType = getArguments().getString(ARG_TYPE);
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.setColorSchemeColors(Theme.primary);
        // A refresh throws away every list, cache and counter, so the reload below takes the
        // first-load path and shows the spinner again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            isDataLoaded = false;
            videoList.clear();
            urlCacheMap.clear();
            episodesCacheMap.clear();
            progressMap.clear();
            loadingPositions.clear();
            displayedBookIds.clear();
            loadMoreEmptyCount = 0;
            if (adapter != null) adapter.clearData();
            loadData();
        });

        viewPager = new ViewPager2(requireContext());
        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Keeps three pages on each side alive, matching the preload radius, so preloaded URLs
        // usually find a built page.
        viewPager.setOffscreenPageLimit(PRELOAD_OFFSET);
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefreshLayout.addView(viewPager);

        loadingContainer = new LinearLayout(requireContext());
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setGravity(android.view.Gravity.CENTER);
        loadingContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingContainer.setVisibility(View.VISIBLE);

        loadingIndicator = new LoadingIndicator(requireContext());
        loadingIndicator.setIndicatorColor(Theme.primary);
        loadingIndicator.setIndicatorSize(dp(48));
        loadingContainer.addView(loadingIndicator);

        FrameLayout rootLayout = new FrameLayout(requireContext());
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.addView(swipeRefreshLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(loadingContainer);

        adapter = new FeedPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    FeedItemFragment fragment = adapter.getFragment(currentIndex);
                    if (fragment != null) fragment.startPlay();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Reselecting the same page is ignored, so behaviour is not recorded twice.
                if (position == currentIndex) return;
                // Behaviour is recorded while currentIndex still points at the page being left,
                // because it reads that page's play position and duration.
                recordBehaviorForPosition(currentIndex);
                pauseAllNonCurrentPage(position);
                currentIndex = position;
                SimpleVideoPlayer.setActivePosition(position);

                FeedItemFragment fragment = adapter.getFragment(position);
                if (fragment != null) fragment.startPlay();

                applyEpisodesIfCached(position);
                preloadSurroundingAll(position);

                // The bottom navigation shows only on the first page and hides once the user
                // scrolls past it.
                if (getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (position > 0) mainActivity.hideBottomNav();
                    else mainActivity.showBottomNav();
                }

                // Asks for more items once the user is within eight pages of the end; with 20
                // items, selecting position 12 triggers it.
                if (!isLoadingMore && position >= videoList.size() - 8) {
                    loadMore();
                }
            }
        });

        loadData();
        return rootLayout;
    }

    /**
     * If data is already loaded, the listener is called at once. Otherwise only the latest
     * listener is kept, and it is delivered once when the load ends.
     */
    public void loadData(OnDataLoadedListener listener) {
        if (isDataLoaded) {
            if (listener != null) listener.onLoaded();
            return;
        }
        this.pendingLoadListener = listener;
        if (!isLoading) loadData();
    }

    /**
     * Starts a full recommendation request unless one is already running; results and failures
     * both come back through the main handler.
     */
    private void loadData() {
        if (isLoading) return;
        isLoading = true;
        if (loadingContainer != null && !isDataLoaded) loadingContainer.setVisibility(View.VISIBLE);
        // Each full load starts with an empty duplicate filter, so a refresh can show books that
        // were shown before.
        displayedBookIds.clear();

        DramaRecommendationEngine.getInstance().recommend(USER_ID, new DramaRecommendationEngine.RecommendCallback() {
            @Override
            public void onSuccess(List<DramaModels.VideoItem> items) {
                // An empty or missing batch still ends the load through finishLoading, which marks
                // data as loaded so waiting listeners are released.
                if (items == null || items.isEmpty()) {
                    mainHandler.post(() -> finishLoading());
                    return;
                }
                mainHandler.post(() -> processNewResults(items));
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> finishLoading());
            }
        });
    }

    /**
     * Runs on the main thread via the handler; it drops null, ID-less and already-shown items
     * before touching the adapter.
     */
    private synchronized void processNewResults(List<DramaModels.VideoItem> newItems) {
        List<DramaModels.VideoItem> uniqueItems = new ArrayList<>();
        for (DramaModels.VideoItem item : newItems) {
            if (item == null || TextUtils.isEmpty(item.book_id)) continue;
            if (displayedBookIds.contains(item.book_id)) continue;
            displayedBookIds.add(item.book_id);
            uniqueItems.add(item);
        }

        if (uniqueItems.isEmpty()) {
            finishLoading();
            return;
        }

        boolean isFirstLoad = adapter.getItemCount() == 0;
        if (isFirstLoad) {
            videoList.clear();
            urlCacheMap.clear();
            episodesCacheMap.clear();
            progressMap.clear();
            loadingPositions.clear();
        }
        // startIndex is the size before the append, so the new items occupy positions startIndex
        // to startIndex plus their count minus one.
        int startIndex = videoList.size();
        if (isFirstLoad) videoList.addAll(uniqueItems);

        // An empty adapter means a first load, a refresh or a recreated view, so the whole list is handed over.
        // Otherwise only the new tail is inserted, starting at startIndex.
        if (isFirstLoad) adapter.setData(videoList);
        else adapter.addItems(uniqueItems);

        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
        isDataLoaded = true;
        isLoading = false;
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

        // uniqueItems is never empty here, which matters because a fixed thread pool cannot be
        // created with zero threads.
        preloadEpisodesForRange(startIndex, uniqueItems.size());

        // On a first load the first page becomes current; play is started after the pager has had
        // a chance to build that page.
        if (isFirstLoad && !videoList.isEmpty()) {
            currentIndex = 0;
            SimpleVideoPlayer.setActivePosition(0);
            applyEpisodesIfCached(0);
            viewPager.post(() -> {
                FeedItemFragment fragment = adapter.getFragment(0);
                if (fragment != null) fragment.startPlay();
            });
            preloadSurroundingAll(0);
        }
        // The listener stored by loadData(listener) is delivered once and then dropped.
        if (pendingLoadListener != null) {
            pendingLoadListener.onLoaded();
            pendingLoadListener = null;
        }
    }

    /**
     * Fetches the first-episode URL for each position in the range on up to six pool threads; for
     * count 10 that is six threads.
     */
    private void preloadEpisodesForRange(int startIndex, int count) {
        // Each result is cached by position and bound to the page if it already exists, otherwise
        // createFragment picks it up later.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(6, count));
        for (int i = 0; i < count; i++) {
            int pos = startIndex + i;
            // Stops at the end of the list in case the range runs past it.
            if (pos >= videoList.size()) break;
            DramaModels.VideoItem item = videoList.get(pos);
            executor.execute(() -> fetchWithRetry(pos, item.book_id, 0, (success, url, episodes) -> {
                if (!success) return;
                mainHandler.post(() -> {
                    urlCacheMap.put(pos, url);
                    episodesCacheMap.put(pos, episodes);
                    bindUrlToFragmentIfCreated(pos, url, false);
                    applyEpisodesIfCached(pos);
                });
            }));
        }
        // shutdown lets queued fetches finish but accepts no new tasks; the pool is discarded once
        // they are done.
        executor.shutdown();
    }

    /**
     * Reports a fetch result; on failure the URL and episode list are null.
     */
    private interface OnFetchCompleteListener {
        void onComplete(boolean success, String url, List<DramaModels.Episode> episodes);
    }

    /**
     * Requests the episode list for a book and succeeds only if it has at least one episode whose
     * first URL is non-empty.
     */
    private void fetchWithRetry(int position, String bookId, int attempt, OnFetchCompleteListener listener) {
        DramaApi.getEpisodes(bookId, new DramaApi.ApiCallback<DramaApi.EpisodeResult>() {
            @Override
            public void onSuccess(DramaApi.EpisodeResult result) {
                // A missing result, empty list or empty first URL counts as a failure, just like
                // an error.
                if (result != null && result.episodes != null && !result.episodes.isEmpty()) {
                    String url = result.episodes.get(0).url;
                    if (!TextUtils.isEmpty(url)) {
                        mainHandler.post(() -> listener.onComplete(true, url, result.episodes));
                        return;
                    }
                }
                handleFailure();
            }

            @Override
            public void onError(String error) {
                handleFailure();
            }

            private void handleFailure() {
                // Failures are retried from the main handler after 800 ms, with the attempt number
                // raised by one; after attempt 8 fails the listener gets a failure, so the worst
                // case waits eight delays, 6.4 seconds, plus request time.
                if (attempt < MAX_RETRY) {
                    mainHandler.postDelayed(() -> fetchWithRetry(position, bookId, attempt + 1, listener), RETRY_DELAY_MS);
                } else {
                    mainHandler.post(() -> listener.onComplete(false, null, null));
                }
            }
        });
    }

    /**
     * Hands a URL to the page at this position if it has been built; the current page plays when
     * autoPlay is set, any other page only pre-buffers.
     */
    private void bindUrlToFragmentIfCreated(int position, String url, boolean autoPlay) {
        // Because the position is removed again before returning, this only blocks a nested bind
        // for the same position during the call.
        if (loadingPositions.contains(position)) return;
        loadingPositions.add(position);
        FeedItemFragment fragment = adapter.getFragment(position);
        if (fragment != null) {
            fragment.bindVideoUrl(url);
            if (autoPlay && position == currentIndex) fragment.startPlay();
            else fragment.preBufferVideo();
        }
        loadingPositions.remove(position);
    }

    /**
     * Ends a load that produced no new items: hides the spinner, stops the refresh animation and
     * releases the waiting listener.
     */
    private void finishLoading() {
        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
        isDataLoaded = true;
        isLoading = false;
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
        if (pendingLoadListener != null) {
            pendingLoadListener.onLoaded();
            pendingLoadListener = null;
        }
    }

    /**
     * Fetches another batch of recommendations and appends only unseen items, at most one request
     * at a time.
     */
    private void loadMore() {
        if (isLoadingMore) return;
        if (loadMoreEmptyCount >= MAX_LOAD_MORE_EMPTY) return;
        isLoadingMore = true;

        DramaRecommendationEngine.getInstance().recommend(USER_ID, new DramaRecommendationEngine.RecommendCallback() {
            @Override
            public void onSuccess(List<DramaModels.VideoItem> newItems) {
                mainHandler.post(() -> {
                    if (newItems == null || newItems.isEmpty()) {
                        loadMoreEmptyCount++;
                        isLoadingMore = false;
                        return;
                    }
                    List<DramaModels.VideoItem> uniqueItems = new ArrayList<>();
                    for (DramaModels.VideoItem item : newItems) {
                        if (item == null || TextUtils.isEmpty(item.book_id)) continue;
                        if (displayedBookIds.contains(item.book_id)) continue;
                        displayedBookIds.add(item.book_id);
                        uniqueItems.add(item);
                    }
                    if (uniqueItems.isEmpty()) {
                        loadMoreEmptyCount++;
                        isLoadingMore = false;
                        return;
                    }
                    // A batch that added items resets the empty-round counter, so three more
                    // consecutive empty rounds are needed to stop load-more.
                    loadMoreEmptyCount = 0;
                    // Read before addItems, because addItems grows the shared list and positions
                    // for the new items start here.
                    int startIndex = videoList.size();
                    adapter.addItems(uniqueItems);

                    // Only load-more batches are reported to the engine as seen; the first-load
                    // batch in processNewResults is not.
                    for (DramaModels.VideoItem item : uniqueItems) {
                        DramaRecommendationEngine.getInstance().markAsSeen(item.book_id);
                    }

                    // Up to three pool threads fetch URLs for the appended items; results follow
                    // the same cache-and-bind path as preloadEpisodesForRange.
                    ExecutorService executor = Executors.newFixedThreadPool(3);
                    for (int i = 0; i < uniqueItems.size(); i++) {
                        int pos = startIndex + i;
                        DramaModels.VideoItem item = uniqueItems.get(i);
                        executor.execute(() -> fetchWithRetry(pos, item.book_id, 0, (success, url, episodes) -> {
                            if (!success) return;
                            mainHandler.post(() -> {
                                urlCacheMap.put(pos, url);
                                episodesCacheMap.put(pos, episodes);
                                bindUrlToFragmentIfCreated(pos, url, false);
                                applyEpisodesIfCached(pos);
                            });
                        }));
                    }
                    executor.shutdown();
                    isLoadingMore = false;
                    // Preloads around the current page again so neighbours that were just appended
                    // near the end get their URLs.
                    preloadSurroundingAll(currentIndex);
                });
            }

            @Override
            public void onError(String error) {
                // A failed request counts as an empty round, so repeated errors also stop
                // load-more after three tries in a row.
                loadMoreEmptyCount++;
                isLoadingMore = false;
            }
        });
    }

    /**
     * Binds a page's URL from the cache when present, otherwise fetches it with retries and binds
     * it when it arrives; out-of-range positions are ignored.
     */
    private void loadVideoForPosition(int position, boolean autoPlay) {
        if (position < 0 || position >= videoList.size()) return;
        if (urlCacheMap.containsKey(position)) {
            applyEpisodesIfCached(position);
            bindUrlToFragmentIfCreated(position, urlCacheMap.get(position), autoPlay);
            return;
        }
        DramaModels.VideoItem item = videoList.get(position);
        fetchWithRetry(position, item.book_id, 0, (success, url, episodes) -> {
            if (!success) return;
            mainHandler.post(() -> {
                urlCacheMap.put(position, url);
                episodesCacheMap.put(position, episodes);
                bindUrlToFragmentIfCreated(position, url, autoPlay);
                applyEpisodesIfCached(position);
            });
        });
    }

    /**
     * Pages are built without their episode list, so it is applied here whenever a position's
     * episodes are cached and its page exists.
     */
    private void applyEpisodesIfCached(int position) {
        if (!episodesCacheMap.containsKey(position)) return;
        FeedItemFragment fragment = adapter.getFragment(position);
        if (fragment != null) {
            fragment.setEpisodes(episodesCacheMap.get(position));
        }
    }

    /**
     * Pauses every built page except the new one and saves its play position, so a page rebuilt
     * later resumes where it stopped.
     */
    private void pauseAllNonCurrentPage(int newPosition) {
        for (int i = 0; i < videoList.size(); i++) {
            if (i == newPosition) continue;
            FeedItemFragment fragment = adapter.getFragment(i);
            if (fragment != null) {
                fragment.pausePlay();
                progressMap.put(i, fragment.getCurrentPlayPosition());
            }
        }
    }

    /**
     * Visits the pages within three positions on each side of the centre, skipping the centre and
     * out-of-range positions; with centre 5 that is 2, 3, 4, 6, 7 and 8.
     */
    private void preloadSurroundingAll(int centerPosition) {
        for (int offset = -PRELOAD_OFFSET; offset <= PRELOAD_OFFSET; offset++) {
            int pos = centerPosition + offset;
            if (pos == centerPosition || pos < 0 || pos >= videoList.size()) continue;
            // Cached URLs are rebound at once; missing ones are fetched, with autoPlay off so none
            // of these pages starts playing.
            if (urlCacheMap.containsKey(pos)) {
                bindUrlToFragmentIfCreated(pos, urlCacheMap.get(pos), false);
            } else {
                loadVideoForPosition(pos, false);
            }
        }
    }

    /**
     * Reports how much of the page's video was watched; nothing is reported if the position is out
     * of range or its page was never built.
     */
    private void recordBehaviorForPosition(int position) {
        if (position < 0 || position >= videoList.size()) return;
        DramaModels.VideoItem item = videoList.get(position);
        FeedItemFragment fragment = adapter.getFragment(position);
        if (fragment == null) return;
        long currentPos = fragment.getCurrentPlayPosition();
        long duration = fragment.getDuration();
        // completeRate is position divided by duration, capped at 1.0: 30 s watched of 60 s gives
        // 0.5, and an unknown or zero duration gives 0.
        double completeRate = duration > 0 ? Math.min(1.0, (double) currentPos / duration) : 0;
        // Only the first-level category is sent with the watch record.
        String firstCategory = DramaRecommendationEngine.getFirstLevelCategory(item.category);
        DramaRecommendationEngine.getInstance().recordBehavior(USER_ID, item.book_id, firstCategory, completeRate);
    }

    /**
     * Only the refresh spinner colour follows the theme after creation; the loading indicator
     * keeps its initial colour.
     */
    public void updateTheme() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeColors(Theme.primary);
        }
    }

    public void playExternalVideoWithEpisode(DramaModels.VideoItem item, DramaModels.Episode episode) {
        // A book that is already in the feed is jumped to rather than inserted again, and its page
        // takes the chosen episode's URL. Matching is by book_id. No page change fires when the
        // page is already current, so the URL is bound and played here.
        int existIndex = -1;
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).book_id.equals(item.book_id)) {
                existIndex = i;
                break;
            }
        }
        if (existIndex != -1) {
            viewPager.setCurrentItem(existIndex, false);
            if (episode != null && !TextUtils.isEmpty(episode.url)) {
                urlCacheMap.put(existIndex, episode.url);
                bindUrlToFragmentIfCreated(existIndex, episode.url, true);
            }
            return;
        }
        // A new item without a usable episode URL is not inserted, and the user sees a short toast
        // instead.
        String targetUrl = episode != null ? episode.url : null;
        if (TextUtils.isEmpty(targetUrl)) {
            Toast.makeText(getContext(), "视频链接无效", Toast.LENGTH_SHORT).show();
            return;
        }
        // Records the page being left before currentIndex is moved to the inserted item.
        recordBehaviorForPosition(currentIndex);
        // A new external item goes in at position 0, so the position-keyed caches move up by one.
        // Its URL and single-episode list are cached under position 0 before setData, so
        // createFragment can bind the URL as soon as the page is built.
        int position = 0;
        videoList.add(position, item);
        // For example, a URL cached at position 3 moves to 4, because the old item 3 is now at
        // index 4.
        shiftByOne(urlCacheMap);
        shiftByOne(episodesCacheMap);
        shiftByOne(progressMap);
        urlCacheMap.put(position, targetUrl);
        List<DramaModels.Episode> singleEpisodeList = new ArrayList<>();
        singleEpisodeList.add(episode);
        episodesCacheMap.put(position, singleEpisodeList);
        currentIndex = position;
        SimpleVideoPlayer.setActivePosition(position);
        adapter.setData(videoList);
        // The pager keys its pages by position too, so it is handed the adapter again to rebuild
        // every page for the item now at that position.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position, false);
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).showBottomNav();
        // Runs after the pager has rebuilt its pages, so the episodes and play call reach the
        // newly built page at position 0.
        viewPager.post(() -> {
            applyEpisodesIfCached(position);
            FeedItemFragment fragment = adapter.getFragment(position);
            if (fragment != null) fragment.startPlay();
            preloadSurroundingAll(position);
        });
    }

    /**
     * Pauses every built page and saves its position, and records behaviour for the current page
     * before the feed goes out of view.
     */
    @Override
    public void onPause() {
        super.onPause();
        recordBehaviorForPosition(currentIndex);
        for (int i = 0; i < videoList.size(); i++) {
            FeedItemFragment fragment = adapter.getFragment(i);
            if (fragment != null) {
                fragment.pausePlay();
                progressMap.put(i, fragment.getCurrentPlayPosition());
            }
        }
    }

    /**
     * Reasserts the active position and restarts the current page 50 ms later on the pager's
     * queue.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewPager.postDelayed(() -> {
            SimpleVideoPlayer.setActivePosition(currentIndex);
            FeedItemFragment fragment = adapter.getFragment(currentIndex);
            if (fragment != null) fragment.startPlay();
        }, 50);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ✅ 仅清理无内存泄漏的资源，不销毁单例、不清空缓存
        SimpleVideoPlayer.ACTIVE_POSITION = -1;
        // Detaching the adapter releases the pages; caches and loaded state stay, and a recreated
        // view builds a new, empty adapter whose first batch takes the first-load path.
        if (viewPager != null) viewPager.setAdapter(null);
        pendingLoadListener = null;
    }

    /**
     * Moves every entry one position up; copying first means new keys never collide with old keys
     * not yet moved, so {0:a, 1:b} becomes {1:a, 2:b}.
     */
    private static <V> void shiftByOne(Map<Integer, V> map) {
        Map<Integer, V> old = new HashMap<>(map);
        map.clear();
        for (Map.Entry<Integer, V> e : old.entrySet()) map.put(e.getKey() + 1, e.getValue());
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; 48 dp at density 2.75 gives 132.5,
     * truncated to 132.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Builds one FeedItemFragment per item and remembers each by position, so the outer fragment
     * can reach pages for play, pause and binding.
     */
    private class FeedPagerAdapter extends FragmentStateAdapter {
        /**
         * Entries are added when pages are built and removed only by clearData, so getFragment
         * returns null for positions that were never built.
         */
        private final Map<Integer, FeedItemFragment> fragmentMap = new ConcurrentHashMap<>();
        private List<DramaModels.VideoItem> currentData = new ArrayList<>();

        public FeedPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        public void setData(List<DramaModels.VideoItem> data) {
            if (data == null) return;
            // Works on a copy of the given list and then points the outer videoList at that copy,
            // keeping both on one list.
            this.currentData = new ArrayList<>(data);
            videoList = this.currentData;
            notifyDataSetChanged();
        }

        /**
         * Appends to the shared list and notifies only the inserted range, so pages that already
         * exist are not rebuilt.
         */
        public void addItems(List<DramaModels.VideoItem> newItems) {
            if (newItems == null || newItems.isEmpty()) return;
            int oldSize = currentData.size();
            currentData.addAll(newItems);
            videoList = currentData;
            notifyItemRangeInserted(oldSize, newItems.size());
        }

        public void clearData() {
            currentData.clear();
            videoList = currentData;
            fragmentMap.clear();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public FeedItemFragment createFragment(int position) {
            // A page starts from its saved play position, or 0 if none was saved.
            long progress = progressMap.containsKey(position) ? progressMap.get(position) : 0;
            FeedItemFragment fragment = FeedItemFragment.newInstance(position, currentData.get(position), progress);
            fragmentMap.put(position, fragment);
            // A URL fetched before the page existed is bound here; every page except the current
            // one also pre-buffers.
            if (urlCacheMap.containsKey(position)) {
                fragment.bindVideoUrl(urlCacheMap.get(position));
                if (position != currentIndex) fragment.preBufferVideo();
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            return currentData.size();
        }

        public FeedItemFragment getFragment(int position) {
            return fragmentMap.get(position);
        }
    }

    /**
     * Called once when a requested load ends, whether or not it added items.
     */
    public interface OnDataLoadedListener {
        void onLoaded();
    }
}
