/*
 * Shows a bottom sheet that lists a show's episodes in a four-column grid, resolves each tapped
 * episode's playable address through the site's Spider plugin, and hands the chosen ones to a
 * listener for batch download. A caller must call setEpisodeList before the view is created. That
 * call builds one EpisodeItemState per episode and marks episodes that already have completed
 * download records. A tap goes to startParse, which queues the position; tryExecuteNext then moves
 * queued positions onto a cached thread pool while fewer than MAX_CONCURRENT tasks are counted
 * active. Each result is posted back to the main thread, which updates the item state, the URL
 * cache and the download button.
 */
package com.fentafen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentafen.tvbox.TvBoxConfig;
import com.fentafen.tvbox.TvBoxSite;
import com.fentafen.tvbox.player.TvBoxPlayerManager;
import com.github.catvod.crawler.Spider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载集选择底部弹窗
 * - 点击集数解析真实地址（最多5路并发）
 * - 已下载的集数显示描边和右上角图标，不可点击
 * - 左下角全选，右下角下载按钮
 */
public class DownloadBottomSheet extends BottomSheetDialogFragment {

    private static final String TAG = "DownloadBottomSheet";
    /**
     * Upper bound on activeTaskCount that tryExecuteNext checks. With five parses running, a sixth
     * tap still shows a spinner but waits in waitingQueue until one of the five finishes.
     */
    private static final int MAX_CONCURRENT = 5;

    /**
     * UI state for one episode, stored at the same index in itemStates as in episodes. A
     * successful parse moves an item from NORMAL through PARSING to SELECTED. Later taps toggle it
     * between SELECTED and READY. DOWNLOADED is set only by markDownloadedStates, and no tap
     * changes it.
     */
    static class EpisodeItemState {
        static final int STATE_NORMAL = 0;
        static final int STATE_PARSING = 1;
        static final int STATE_READY = 2;
        static final int STATE_SELECTED = 3;
        static final int STATE_DOWNLOADED = 4;

        TvBoxPlayerManager.Episode episode;
        int state = STATE_NORMAL;
        String realUrl;
        /**
         * Set by cancelParse on the main thread and read by the parse callbacks after they hop
         * back to the main thread. Volatile so a write is visible to any thread that reads it.
         */
        volatile boolean cancelled = false;
    }

    private List<TvBoxPlayerManager.Episode> episodes;
    /**
     * Indexed by adapter position. The same integer is the key in parsedUrlCache and the value
     * stored in waitingQueue.
     */
    private List<EpisodeItemState> itemStates = new ArrayList<>();

    private String currentTitle;
    private String currentSourceName;
    private String currentLineName;

    private RecyclerView recyclerView;
    private EpisodeGridAdapter adapter;
    private MaterialButton btnSelectAll;
    private MaterialButton btnDownloadSelected;

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts parse tasks that have been submitted and not yet finished. It is incremented in
     * tryExecuteNext before submission, so a burst of taps cannot pass the cap. Each completion
     * path decrements it and then calls tryExecuteNext so the next queued position can start.
     */
    private final AtomicInteger activeTaskCount = new AtomicInteger(0);
    private ExecutorService parseExecutor = Executors.newCachedThreadPool();
    /**
     * FIFO of positions waiting for a free slot. startParse, cancelParse and tryExecuteNext use it
     * from the main thread.
     */
    private final Queue<Integer> waitingQueue = new LinkedList<>();
    /**
     * Resolved address per position. It is written on a successful parse when the task was not
     * cancelled and the fragment is still added. A NORMAL card whose position is already here
     * skips the plugin on its next tap.
     */
    private final Map<Integer, String> parsedUrlCache = new ConcurrentHashMap<>();
    private OnEpisodeDownloadListener listener;

    /**
     * Replaces the pool when it has been shut down, for example by onDestroy, so that executeParse
     * always has a live executor to submit to. It is synchronized so two concurrent callers cannot
     * each create a pool.
     */
    private synchronized void ensureExecutor() {
        if (parseExecutor == null || parseExecutor.isShutdown() || parseExecutor.isTerminated()) {
            parseExecutor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Result channel for pluginParse. Each return path of pluginParse calls exactly one of these
     * two methods.
     */
    public interface ParseCallback {
        void onParseSuccess(String realUrl);
        void onParseFailed(String error);
    }

    /**
     * onBatchDownloadSelected receives the selected episodes in grid order, plus a map from each
     * episode's own url to its resolved address.
     */
    public interface OnEpisodeDownloadListener {
        void onRequestParse(TvBoxPlayerManager.Episode episode, int position, ParseCallback callback);
        void onBatchDownloadSelected(List<TvBoxPlayerManager.Episode> episodes, Map<String, String> realUrlMap);
    }

    /**
     * Overload without a line name, so pluginParse later passes an empty flag to the spider.
     */
    public void setEpisodeList(List<TvBoxPlayerManager.Episode> eps, String title,
                               String sourceName, OnEpisodeDownloadListener listener) {
        setEpisodeList(eps, title, sourceName, null, listener);
    }

    /**
     * Replaces the whole model. initItemStates clears the queue, the cache and the active count,
     * so positions queued for an earlier list are forgotten.
     */
    public void setEpisodeList(List<TvBoxPlayerManager.Episode> eps, String title,
                               String sourceName, String lineName,
                               OnEpisodeDownloadListener listener) {
        this.episodes = eps;
        this.currentTitle = title;
        this.currentSourceName = sourceName;
        this.currentLineName = lineName;
        this.listener = listener;
        initItemStates();
    }

    /**
     * Rebuilds one NORMAL state per episode, then overlays downloaded marks. Names are normalized
     * in place on the caller's Episode objects. A blank name becomes 第N集, where N is the 1-based
     * index, so the third episode becomes 第3集; any other name is trimmed. This way
     * markDownloadedStates compares record names against the same trimmed text.
     */
    private void initItemStates() {
        itemStates.clear();
        parsedUrlCache.clear();
        waitingQueue.clear();
        activeTaskCount.set(0);
        if (episodes != null) {
            for (int i = 0; i < episodes.size(); i++) {
                TvBoxPlayerManager.Episode ep = episodes.get(i);
                EpisodeItemState state = new EpisodeItemState();
                state.episode = ep;
                if (TextUtils.isEmpty(ep.name)) {
                    // itemStates.size() equals the loop index i here, because exactly one state is
                    // added per iteration.
                    ep.name = "第" + (itemStates.size() + 1) + "集";
                } else {
                    ep.name = ep.name.trim();
                }
                state.state = EpisodeItemState.STATE_NORMAL;
                state.cancelled = false;
                itemStates.add(state);
            }
        }
        // Must run after the loop, because it overwrites states in the freshly built list.
        markDownloadedStates();
    }

    /**
     * Marks an item DOWNLOADED when a download record has status "completed" and the same show
     * title, source name and episode name. If the title or source is empty, nothing is marked.
     * Matching is by name alone, so two episodes with the same trimmed name are both marked when
     * either name appears in the records.
     */
    private void markDownloadedStates() {
        if (TextUtils.isEmpty(currentTitle) || TextUtils.isEmpty(currentSourceName)) return;
        List<DownloadService.DownloadItem> items = DownloadService.readDownloadRecords();
        Set<String> downloadedEpisodeNames = new HashSet<>();
        for (DownloadService.DownloadItem item : items) {
            if ("completed".equals(item.status)
                    && currentTitle.equals(item.name)
                    && currentSourceName.equals(item.sourceName)) {
                downloadedEpisodeNames.add(item.episodeName);
            }
        }
        for (EpisodeItemState state : itemStates) {
            if (downloadedEpisodeNames.contains(state.episode.name)) {
                state.state = EpisodeItemState.STATE_DOWNLOADED;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the dialog is shown, the sheet is expanded and its default background is replaced
        // by a drawable that is rounded only at the top.
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        dialog.setOnShowListener(d -> {
            BottomSheetDialog bsd = (BottomSheetDialog) d;
            FrameLayout sheet = bsd.findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(false);
                behavior.setPeekHeight(dp(500));
                sheet.setBackground(null);
                sheet.setClipChildren(false);
                sheet.setClipToPadding(false);
                float cornerRadius = dp(24);
                GradientDrawable bgDrawable = new GradientDrawable();
                bgDrawable.setColor(Theme.surfaceContainerLow);
                // Radii come as x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left. The top corners get 24dp and the bottom corners are square.
                bgDrawable.setCornerRadii(new float[]{
                        cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius,
                        0, 0,
                        0, 0
                });
                sheet.setBackgroundDrawable(bgDrawable);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code as a vertical stack: drag handle, title row with episode
        // count, grid, and bottom button bar. The extra 32dp of bottom padding keeps the buttons
        // off the screen edge.
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(32));
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        View handle = new View(requireContext());
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(dp(36), dp(5));
        hlp.gravity = Gravity.CENTER;
        hlp.bottomMargin = dp(16);
        handle.setLayoutParams(hlp);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(Theme.outlineVariant);
        handleBg.setCornerRadius(dp(3));
        handle.setBackgroundDrawable(handleBg);
        handle.setAlpha(0.6f);
        root.addView(handle);

        LinearLayout titleRow = new LinearLayout(requireContext());
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, dp(4), 0, dp(12));
        root.addView(titleRow);

        TextView title = new TextView(requireContext());
        title.setText("选择下载集数");
        title.setTextSize(18);
        title.setTextColor(Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView subtitle = new TextView(requireContext());
        // The count is read once when the view is created, so it reflects the list given to
        // setEpisodeList before that point.
        subtitle.setText("共 " + (episodes != null ? episodes.size() : 0) + " 集");
        subtitle.setTextSize(12);
        subtitle.setTextColor(Theme.onSurfaceVariant);
        titleRow.addView(subtitle);

        recyclerView = new RecyclerView(requireContext());
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        // Saving is turned off so the framework does not restore old scroll or button state over
        // views that are rebuilt from itemStates.
        recyclerView.setSaveEnabled(false);
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);

        // Every cell gets 3dp on the left and right, so neighbouring cells sit 6dp apart, plus 6dp
        // above and below.
        final int spacing = dp(6);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
                outRect.top = spacing;
                outRect.bottom = spacing;
            }
        });

        adapter = new EpisodeGridAdapter();
        recyclerView.setAdapter(adapter);
        // Zero height with weight 1 lets the grid take all space left between the title row and
        // the bottom bar, and scroll inside it.
        root.addView(recyclerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottomBar = new LinearLayout(requireContext());
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(0, dp(12), 0, 0);
        root.addView(bottomBar);

        btnSelectAll = new MaterialButton(requireContext());
        btnSelectAll.setText("全选");
        btnSelectAll.setTextColor(Theme.primary);
        btnSelectAll.setBackgroundColor(Color.TRANSPARENT);
        btnSelectAll.setStrokeWidth(0);
        btnSelectAll.setCornerRadius(dp(20));
        btnSelectAll.setSaveEnabled(false);
        btnSelectAll.setOnClickListener(v -> toggleSelectAll());
        bottomBar.addView(btnSelectAll, new LinearLayout.LayoutParams(0, dp(40), 1));

        btnDownloadSelected = new MaterialButton(requireContext());
        btnDownloadSelected.setText("下载选中（0）");
        btnDownloadSelected.setTextColor(Theme.onPrimary);
        btnDownloadSelected.setBackgroundColor(Theme.primary);
        btnDownloadSelected.setCornerRadius(dp(20));
        btnDownloadSelected.setEnabled(false);
        btnDownloadSelected.setSaveEnabled(false);
        btnDownloadSelected.setOnClickListener(v -> downloadSelected());
        bottomBar.addView(btnDownloadSelected, new LinearLayout.LayoutParams(0, dp(44), 1));

        return root;
    }

    /**
     * If any item is SELECTED, the action clears every selection back to READY; otherwise it
     * promotes every READY item to SELECTED. NORMAL and PARSING items are left alone because they
     * have no resolved address yet. For example, states READY, SELECTED, NORMAL become READY,
     * READY, NORMAL, and the label returns to 全选.
     */
    private void toggleSelectAll() {
        boolean allSelected = false;
        for (EpisodeItemState state : itemStates) {
            if (state.state == EpisodeItemState.STATE_SELECTED) {
                allSelected = true;
                break;
            }
        }
        for (EpisodeItemState state : itemStates) {
            if (state.state == EpisodeItemState.STATE_DOWNLOADED) continue;
            if (state.state == EpisodeItemState.STATE_READY || state.state == EpisodeItemState.STATE_SELECTED) {
                state.state = allSelected ? EpisodeItemState.STATE_READY : EpisodeItemState.STATE_SELECTED;
            }
        }
        btnSelectAll.setText(allSelected ? "全选" : "取消全选");
        adapter.notifyDataSetChanged();
        updateDownloadButton();
    }

    /**
     * Counts SELECTED items, writes the count into the label, and disables the button at zero.
     */
    private void updateDownloadButton() {
        int selectedCount = 0;
        for (EpisodeItemState state : itemStates) {
            if (state.state == EpisodeItemState.STATE_SELECTED) selectedCount++;
        }
        btnDownloadSelected.setText("下载选中（" + selectedCount + "）");
        btnDownloadSelected.setEnabled(selectedCount > 0);
    }

    /**
     * Sends only SELECTED items that have a resolved realUrl. The map is keyed by the episode's
     * original url, so when two episodes share a url the later one's address wins.
     */
    private void downloadSelected() {
        List<TvBoxPlayerManager.Episode> selectedEpisodes = new ArrayList<>();
        Map<String, String> realUrlMap = new HashMap<>();
        for (EpisodeItemState state : itemStates) {
            if (state.state == EpisodeItemState.STATE_SELECTED && state.realUrl != null) {
                selectedEpisodes.add(state.episode);
                realUrlMap.put(state.episode.url, state.realUrl);
            }
        }
        if (selectedEpisodes.isEmpty()) {
            Toast.makeText(requireContext(), "没有可下载的集数", Toast.LENGTH_SHORT).show();
            return;
        }
        if (listener != null) {
            listener.onBatchDownloadSelected(selectedEpisodes, realUrlMap);
        }
        // Called after the listener returns, so the listener sees the lists before the sheet goes
        // away.
        dismiss();
    }

    /**
     * Decides what a tap on a card does from its current state. DOWNLOADED is ignored and PARSING
     * cancels. SELECTED and READY toggle between each other without parsing again. NORMAL either
     * reuses a cached address or is queued for parsing.
     */
    private void startParse(int position, EpisodeItemState itemState) {
        if (itemState.state == EpisodeItemState.STATE_DOWNLOADED) return;
        if (itemState.state == EpisodeItemState.STATE_PARSING) {
            cancelParse(position, itemState);
            return;
        }
        if (itemState.state == EpisodeItemState.STATE_SELECTED) {
            itemState.state = EpisodeItemState.STATE_READY;
            adapter.notifyItemChanged(position);
            updateDownloadButton();
            return;
        }
        if (itemState.state == EpisodeItemState.STATE_READY) {
            itemState.state = EpisodeItemState.STATE_SELECTED;
            adapter.notifyItemChanged(position);
            updateDownloadButton();
            return;
        }
        // Reuses an address this position resolved earlier, so the card goes straight to SELECTED
        // without another plugin call.
        if (parsedUrlCache.containsKey(position)) {
            String cachedUrl = parsedUrlCache.get(position);
            if (cachedUrl != null) {
                itemState.state = EpisodeItemState.STATE_SELECTED;
                itemState.realUrl = cachedUrl;
                adapter.notifyItemChanged(position);
                updateDownloadButton();
                return;
            }
        }
        // The spinner appears at once even when all slots are busy and the position only waits in
        // the queue.
        itemState.state = EpisodeItemState.STATE_PARSING;
        itemState.cancelled = false;
        adapter.notifyItemChanged(position);
        // Prevents the same position from being queued twice.
        if (!waitingQueue.contains(position)) {
            waitingQueue.offer(position);
        }
        tryExecuteNext();
    }

    /**
     * Only flags the item; a task that is already running is not interrupted. When that task's
     * callback runs, it sees the flag, drops the result and frees its slot. A position still in
     * the queue is removed so tryExecuteNext never starts it. The card returns to NORMAL, so the
     * next tap starts a fresh parse.
     */
    private void cancelParse(int position, EpisodeItemState itemState) {
        itemState.cancelled = true;
        waitingQueue.remove(Integer.valueOf(position));
        itemState.state = EpisodeItemState.STATE_NORMAL;
        adapter.notifyItemChanged(position);
        Toast.makeText(getContext(), "已取消解析", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts at most one task per call. Every finishing task calls it again, which keeps up to
     * MAX_CONCURRENT tasks running while the queue has work. A queued entry that is no longer
     * PARSING, or was cancelled, is discarded and the next one is tried. A position beyond
     * itemStates ends the call.
     */
    private void tryExecuteNext() {
        if (activeTaskCount.get() >= MAX_CONCURRENT) return;
        if (waitingQueue.isEmpty()) return;
        Integer pos = waitingQueue.poll();
        if (pos == null || pos >= itemStates.size()) return;
        EpisodeItemState state = itemStates.get(pos);
        if (state.state == EpisodeItemState.STATE_PARSING && !state.cancelled) {
            activeTaskCount.incrementAndGet();
            executeParse(pos, state);
        } else {
            tryExecuteNext();
        }
    }

    /**
     * Runs pluginParse on a pool thread. pluginParse calls the spider synchronously and invokes
     * the callback on that same thread. Each callback therefore posts to the main thread before it
     * touches itemStates, the adapter or the counters.
     */
    private void executeParse(int position, EpisodeItemState itemState) {
        ensureExecutor();
        parseExecutor.submit(() -> {
            try {
                pluginParse(itemState.episode, new ParseCallback() {
                    @Override
                    public void onParseSuccess(String realUrl) {
                        mainHandler.post(() -> {
                            // A cancelled task discards its result but must still free its slot
                            // and start the next one, or the queue would stall.
                            if (itemState.cancelled) {
                                activeTaskCount.decrementAndGet();
                                tryExecuteNext();
                                return;
                            }
                            // The fragment is detached, so no views or context are touched; only
                            // the slot is freed.
                            if (!isAdded() || getContext() == null) {
                                activeTaskCount.decrementAndGet();
                                tryExecuteNext();
                                return;
                            }
                            parsedUrlCache.put(position, realUrl);
                            // The state is read again by index, because it could be a different
                            // object than itemState if setEpisodeList rebuilt the list while the
                            // task ran.
                            EpisodeItemState currentState = itemStates.get(position);
                            if (currentState.state == EpisodeItemState.STATE_PARSING && !currentState.cancelled) {
                                currentState.state = EpisodeItemState.STATE_SELECTED;
                                currentState.realUrl = realUrl;
                                adapter.notifyItemChanged(position);
                                updateDownloadButton();
                            } else if (currentState.state == EpisodeItemState.STATE_PARSING) {
                                currentState.state = EpisodeItemState.STATE_NORMAL;
                                adapter.notifyItemChanged(position);
                            }
                            activeTaskCount.decrementAndGet();
                            tryExecuteNext();
                        });
                    }

                    @Override
                    public void onParseFailed(String error) {
                        mainHandler.post(() -> {
                            if (itemState.cancelled) {
                                activeTaskCount.decrementAndGet();
                                tryExecuteNext();
                                return;
                            }
                            if (!isAdded() || getContext() == null) {
                                activeTaskCount.decrementAndGet();
                                tryExecuteNext();
                                return;
                            }
                            // A failed item goes back to NORMAL, so tapping it again retries. A
                            // null error message is shown as 未知错误.
                            EpisodeItemState currentState = itemStates.get(position);
                            if (currentState.state == EpisodeItemState.STATE_PARSING && !currentState.cancelled) {
                                currentState.state = EpisodeItemState.STATE_NORMAL;
                                adapter.notifyItemChanged(position);
                                Context ctx = getContext();
                                if (ctx != null) {
                                    Toast.makeText(ctx, "解析失败: " + (error != null ? error : "未知错误"), Toast.LENGTH_SHORT).show();
                                }
                            }
                            activeTaskCount.decrementAndGet();
                            tryExecuteNext();
                        });
                    }
                });
            } catch (Exception e) {
                // Handles an exception that escapes pluginParse. A still-active item is reset to
                // NORMAL on the main thread and the user is told why.
                mainHandler.post(() -> {
                    EpisodeItemState currentState = itemStates.get(position);
                    if (currentState.state == EpisodeItemState.STATE_PARSING && !currentState.cancelled) {
                        currentState.state = EpisodeItemState.STATE_NORMAL;
                        adapter.notifyItemChanged(position);
                        Context ctx = getContext();
                        if (ctx != null) {
                            Toast.makeText(ctx, "解析失败: " + (e.getMessage() != null ? e.getMessage() : "未知错误"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Frees the slot and tries the next queued position, as the callback paths do.
                activeTaskCount.decrementAndGet();
                tryExecuteNext();
            }
        });
    }

    /**
     * Checks the preconditions in order: attached context, configured source, non-empty episode
     * url. It then finds the site, gets its Spider, and asks it for player content using the line
     * name as the flag and an empty list. Any exception is reported through onParseFailed with its
     * message, which may be null.
     */
    private void pluginParse(TvBoxPlayerManager.Episode episode, ParseCallback callback) {
        Context context = getContext();
        if (context == null) {
            callback.onParseFailed("Fragment 未 attached");
            return;
        }
        if (TextUtils.isEmpty(currentSourceName)) {
            callback.onParseFailed("未配置站点");
            return;
        }
        if (episode == null || TextUtils.isEmpty(episode.url)) {
            callback.onParseFailed("集数地址为空");
            return;
        }
        try {
            TvBoxConfig config = TvBoxConfig.getInstance(context);
            TvBoxSite site = findSiteByKeyOrName(config.getSiteMap(), currentSourceName);
            if (site == null) {
                callback.onParseFailed("站点不存在: " + currentSourceName);
                return;
            }
            Spider spider = config.getCSP(site);
            if (spider == null) {
                callback.onParseFailed("无法获取 Spider: " + currentSourceName);
                return;
            }
            // With no line name, an empty flag is passed instead of null.
            String flag = TextUtils.isEmpty(currentLineName) ? "" : currentLineName;
            String result = spider.playerContent(flag, episode.url, new ArrayList<>());
            String realUrl = parsePlayerContentJson(result);
            if (!TextUtils.isEmpty(realUrl)) {
                callback.onParseSuccess(realUrl);
            } else {
                callback.onParseFailed("未解析到真实地址");
            }
        } catch (Exception e) {
            callback.onParseFailed(e.getMessage());
        }
    }

    /**
     * Extracts the address in priority order: "url", then "playUrl", then the "url" of the first
     * element of "list". It returns null for empty input, malformed JSON, or when none of these
     * yields text. For example, {"playUrl":"","list":[{"url":"a"}]} returns "a". optString gives
     * "" for a missing key, so isEmpty covers both absent and blank values.
     */
    private String parsePlayerContentJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject obj = new JSONObject(json);
            String url = obj.optString("url");
            if (!TextUtils.isEmpty(url)) return url;
            url = obj.optString("playUrl");
            if (!TextUtils.isEmpty(url)) return url;
            JSONArray playList = obj.optJSONArray("list");
            if (playList != null && playList.length() > 0) {
                JSONObject first = playList.optJSONObject(0);
                if (first != null) {
                    url = first.optString("url");
                    if (!TextUtils.isEmpty(url)) return url;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Looks the site up by map key first. If that fails, it scans the values for a matching
     * display name and returns the first match in the map's iteration order. It returns null for a
     * null map, an empty key, or no match.
     */
    private TvBoxSite findSiteByKeyOrName(Map<String, TvBoxSite> siteMap, String keyOrName) {
        if (siteMap == null || TextUtils.isEmpty(keyOrName)) return null;
        TvBoxSite site = siteMap.get(keyOrName);
        if (site != null) return site;
        for (TvBoxSite s : siteMap.values()) {
            if (keyOrName.equals(s.name)) return s;
        }
        return null;
    }

    /**
     * Binds itemStates to card cells built entirely in code: centered name text, a centered
     * spinner, and a small downloaded badge in the top-right corner.
     */
    private class EpisodeGridAdapter extends RecyclerView.Adapter<EpisodeGridAdapter.VH> {

        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MaterialCardView card = new MaterialCardView(parent.getContext());
            card.setRadius(dp(12));
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setClickable(true);
            card.setFocusable(true);
            card.setClipChildren(false);
            ViewGroup.LayoutParams cardLp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            card.setLayoutParams(cardLp);

            FrameLayout container = new FrameLayout(parent.getContext());
            container.setClipChildren(false);
            card.addView(container, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            MaterialTextView text = new MaterialTextView(parent.getContext());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(12);
            text.setTextColor(Theme.onSurface);
            text.setMaxLines(1);
            text.setEllipsize(TextUtils.TruncateAt.END);
            container.addView(text, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            ProgressBar progress = new ProgressBar(parent.getContext());
            progress.getIndeterminateDrawable().setColorFilter(Theme.primary, PorterDuff.Mode.SRC_IN);
            FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(dp(26), dp(26));
            plp.gravity = Gravity.CENTER;
            progress.setVisibility(View.GONE);
            container.addView(progress, plp);

            ImageView downloadedIcon = new ImageView(parent.getContext());
            // Uses the app's own resource when it exists, and otherwise falls back to a system
            // checkbox drawable so the badge is never blank.
            int doneDrawableId = getDrawableId("MaterialSymbolsDownloadDoneRounded");
            downloadedIcon.setImageResource(doneDrawableId != 0 ? doneDrawableId : android.R.drawable.checkbox_on_background);
            downloadedIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            GradientDrawable iconBg = new GradientDrawable();
            iconBg.setShape(GradientDrawable.OVAL);
            iconBg.setColor(Theme.primary);
            downloadedIcon.setBackground(iconBg);
            downloadedIcon.setPadding(dp(3), dp(3), dp(3), dp(3));
            // A 12dp badge with 3dp padding on each side leaves a 6dp area for the glyph.
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(12), dp(12));
            iconLp.gravity = Gravity.TOP | Gravity.END;
            iconLp.rightMargin = dp(4);
            iconLp.topMargin = dp(4);
            downloadedIcon.setLayoutParams(iconLp);
            downloadedIcon.setVisibility(View.GONE);
            container.addView(downloadedIcon);

            return new VH(card, text, progress, downloadedIcon);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // Every visual property is reset before the state branch, because a recycled holder
            // may still show another item's spinner, badge or stroke.
            EpisodeItemState itemState = itemStates.get(position);

            String displayName = itemState.episode.name;
            // Fallback for names blanked after setEpisodeList; it uses the same 第N集 form with the
            // 1-based position.
            if (TextUtils.isEmpty(displayName)) displayName = "第" + (position + 1) + "集";
            holder.text.setText(displayName);
            holder.text.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
            holder.downloadedIcon.setVisibility(View.GONE);

            holder.card.setStrokeWidth(0);

            if (itemState.state == EpisodeItemState.STATE_DOWNLOADED) {
                holder.downloadedIcon.setVisibility(View.VISIBLE);
                holder.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                holder.card.setStrokeWidth(dp(2));
                holder.card.setStrokeColor(Theme.primary);
                holder.text.setTextColor(Theme.onSurface);
                // Downloaded cards get no handler, so taps on them do nothing.
                holder.card.setOnClickListener(null);
                return;
            }

            // The lambda captures this bind's position and state object, and startParse acts on
            // both.
            holder.card.setOnClickListener(v -> startParse(position, itemState));

            switch (itemState.state) {
                case EpisodeItemState.STATE_NORMAL:
                    holder.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                    holder.text.setTextColor(Theme.onSurface);
                    break;
                case EpisodeItemState.STATE_PARSING:
                    // The spinner replaces the text entirely while parsing, so no text color is
                    // set in this case.
                    holder.text.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                    break;
                case EpisodeItemState.STATE_READY:
                    holder.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                    holder.text.setTextColor(Theme.primary);
                    break;
                case EpisodeItemState.STATE_SELECTED:
                    holder.card.setCardBackgroundColor(Theme.primary);
                    holder.text.setTextColor(Theme.onPrimary);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return itemStates.size();
        }

        @Override
        public void onViewRecycled(@NonNull VH holder) {
            super.onViewRecycled(holder);
            // Hides the spinner as the holder goes back to the pool, so a reused cell does not
            // flash a stale one before rebinding.
            holder.progress.setVisibility(View.GONE);
        }

        class VH extends RecyclerView.ViewHolder {
            MaterialCardView card;
            MaterialTextView text;
            ProgressBar progress;
            ImageView downloadedIcon;

            VH(MaterialCardView card, MaterialTextView text, ProgressBar progress, ImageView downloadedIcon) {
                super(card);
                this.card = card;
                this.text = text;
                this.progress = progress;
                this.downloadedIcon = downloadedIcon;
            }
        }
    }

    /**
     * Resolves a resource id by name, first among drawables and then among mipmaps. It returns 0
     * when neither exists.
     */
    private int getDrawableId(String name) {
        int resId = getResources().getIdentifier(
                name, "drawable", requireContext().getPackageName());
        if (resId == 0) {
            resId = getResources().getIdentifier(
                    name, "mipmap", requireContext().getPackageName());
        }
        return resId;
    }

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(6) is 16.5 and becomes 16, and
     * dp(5) is 13.75 and becomes 13.
     */
    private int dp(int value) {
        return (int) (value * requireContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every pending main-thread post, so no parse callback can touch views that no
        // longer exist.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running parse threads and rejects new submissions until
        // ensureExecutor creates a new pool.
        if (parseExecutor != null && !parseExecutor.isShutdown()) {
            parseExecutor.shutdownNow();
        }
    }
}
