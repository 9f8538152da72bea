/*
 * Searches one title across every searchable TVBox site in parallel and shows, for each site that
 * answers, its first hit and that hit's episode count, with the most episodes first. show() passes
 * the title through fragment arguments, and onCreate reads it and creates a five-thread pool.
 * onCreateView builds the views in code and calls startSearch, which filters the sites on a pool
 * thread, sets pendingTasks to their count and queues one processSite per site. Each finished site
 * task reports to onSiteFinished, which counts down and posts results to the main thread;
 * sourceInfoList is changed only there. Tapping a row restarts PlayActivity on that site's item.
 */
package com.fentafen.player;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fentafen.PlayActivity;
import com.fentafen.R;
import com.fentafen.Theme;
import com.fentafen.tvbox.TvBoxConfig;
import com.fentafen.tvbox.TvBoxSite;
import com.github.catvod.crawler.Spider;
import com.github.catvod.crawler.SpiderNull;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreate must have set searchTitle and executor before onCreateView
 * runs startSearch, and onDestroy stops the pool and drops pending UI posts.
 */
public class XunGengBottomSheet extends BottomSheetDialogFragment {

    /**
     * Argument key written by show() and read back in onCreate; keeping the title in the arguments
     * lets the framework restore it when it recreates the fragment.
     */
    private static final String KEY_TITLE = "title";

    /**
     * Text sizes passed to TextView.setTextSize, which treats plain numbers as sp.
     */
    private static final int FONT_H0 = 30;
    private static final int FONT_H1 = 22;
    private static final int FONT_H2 = 18;
    private static final int FONT_H3 = 16;
    private static final int FONT_H4 = 14;
    private static final int FONT_H5 = 10;

    /**
     * Set once in onCreate, then read on pool threads in processSite and as the fallback row
     * title.
     */
    private String searchTitle;
    private RecyclerView recyclerView;
    private LinearProgressIndicator progressBar;
    private SourceAdapter adapter;
    /**
     * Changed only inside mainHandler posts, so adapter binding on the main thread never sees a
     * half-updated list; kept sorted by totalEpisodes, highest first.
     */
    private List<SourceInfo> sourceInfoList = new ArrayList<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of site tasks that have not yet reported; the task that brings it to zero ends the
     * search.
     */
    private AtomicInteger pendingTasks = new AtomicInteger(0);
    /**
     * Stays null when onCreate dismissed for a missing title; runs both the setup task and every
     * per-site task.
     */
    private ExecutorService executor;
    private static final int MAX_CONCURRENT = 5;
    /**
     * onCreateView can run more than once for one fragment instance; this flag keeps the search to
     * a single run.
     */
    private boolean isSearchStarted = false;

    /**
     * Builds the sheet with the title as an argument and shows it under the "xungeng" tag.
     */
    public static void show(PlayActivity activity, String title) {
        XunGengBottomSheet sheet = new XunGengBottomSheet();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        sheet.setArguments(args);
        sheet.show(activity.getSupportFragmentManager(), "xungeng");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchTitle = getArguments().getString(KEY_TITLE);
        }
        // An empty or missing title ends setup here, so no pool is created for this instance.
        if (TextUtils.isEmpty(searchTitle)) {
            dismiss();
            return;
        }
        // The fixed size limits spider calls to MAX_CONCURRENT at once; any further site tasks
        // wait in the pool's queue.
        executor = Executors.newFixedThreadPool(MAX_CONCURRENT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
        // The sheet container exists only once the dialog is shown, so its behaviour and
        // background are set in this listener.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(false);
                // Because collapsing is not skipped, dragging down from the expanded state stops
                // at this 500dp peek height before the sheet hides.
                behavior.setPeekHeight(dp(500));

                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surfaceContainerLow);
                float r = dp(24);
                // The radii come in x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two top corners are rounded at 24dp.
                bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                bottomSheet.setBackgroundDrawable(bg);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(16), dp(20), dp(32));
        // Transparent, so the rounded background set on the sheet container shows through.
        layout.setBackgroundColor(Color.TRANSPARENT);

        // 拖动条
        View handle = new View(requireContext());
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(5));
        handleParams.gravity = Gravity.CENTER;
        handleParams.bottomMargin = dp(16);
        handle.setLayoutParams(handleParams);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(Theme.outlineVariant);
        handleBg.setCornerRadius(dp(3));
        handle.setBackgroundDrawable(handleBg);
        handle.setAlpha(0.6f);
        layout.addView(handle);

        // 标题
        LinearLayout titleRow = new LinearLayout(requireContext());
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, dp(4), 0, dp(12));
        layout.addView(titleRow);

        TextView title = new TextView(requireContext());
        title.setText("「" + searchTitle + "」 各源更新情况");
        title.setTextSize(FONT_H2);
        title.setTextColor(Theme.onSurface);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title all of the row's free width, so long titles are
        // cut off with an ellipsis.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // 进度条
        progressBar = new LinearProgressIndicator(requireContext());
        // Indeterminate because progress per site is not tracked; onSiteFinished hides the bar
        // once the last site reports.
        progressBar.setIndeterminate(true);
        progressBar.setIndicatorColor(Theme.primary);
        progressBar.setTrackColor(Theme.outlineVariant);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
        progressParams.topMargin = dp(8);
        progressParams.bottomMargin = dp(12);
        progressBar.setLayoutParams(progressParams);
        layout.addView(progressBar);

        // 列表
        recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Hidden until the first result arrives, so an empty list takes up no space while the
        // search runs.
        recyclerView.setVisibility(View.GONE);
        adapter = new SourceAdapter();
        recyclerView.setAdapter(adapter);
        // Height 0 with weight 1 lets the list fill whatever is left below the progress bar.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Started during view creation so that progressBar, recyclerView and adapter exist before
        // any result is posted.
        startSearch();
        return layout;
    }

    private void startSearch() {
        // executor is null when the sheet was dismissed in onCreate for a missing title
        if (isSearchStarted || executor == null) return;
        isSearchStarted = true;

        // Setup runs on a pool thread. Every UI step is posted back through mainHandler and
        // guarded by isAdded, because the sheet may be gone by the time the post runs.
        executor.execute(() -> {
            try {
                TvBoxConfig config = TvBoxConfig.getInstance();
                if (config == null) {
                    mainHandler.post(() -> {
                        if (isAdded()) {
                            Toast.makeText(requireContext(), "TVBox配置未初始化", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
                    return;
                }

                List<TvBoxSite> sites = config.getSiteList();
                if (sites == null || sites.isEmpty()) {
                    mainHandler.post(() -> {
                        if (isAdded()) {
                            Toast.makeText(requireContext(), "未找到TVBox站点", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
                    return;
                }

                // Only sites whose searchable flag is set take part.
                List<TvBoxSite> searchableSites = new ArrayList<>();
                for (TvBoxSite site : sites) {
                    if (site.searchable) {
                        searchableSites.add(site);
                    }
                }

                // The counter is set before any site task is queued, so an early finisher cannot
                // reach zero too soon. With 3 sites it starts at 3, and the third call to
                // onSiteFinished sees 0.
                pendingTasks.set(searchableSites.size());

                // With no searchable sites no task would ever count down, so the sheet reports
                // this and closes here.
                if (searchableSites.isEmpty()) {
                    mainHandler.post(() -> {
                        if (isAdded()) {
                            Toast.makeText(requireContext(), "没有可搜索的TVBox站点", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    });
                    return;
                }

                for (TvBoxSite site : searchableSites) {
                    // Site tasks share the pool with this setup task, which frees its thread once
                    // the loop ends.
                    executor.execute(() -> processSite(site, config));
                }

            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (isAdded()) {
                        Toast.makeText(requireContext(), "搜索初始化失败: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
            }
        });
    }

    private void processSite(TvBoxSite site, TvBoxConfig config) {
        // If the sheet is already gone, the task returns without reporting; posted UI steps check
        // isAdded anyway, so the count no longer matters.
        if (!isAdded()) return;

        try {
            Spider spider = config.getCSP(site);
            // A missing spider or a SpiderNull counts as a finished site with no result.
            if (spider == null || spider instanceof SpiderNull) {
                onSiteFinished(null);
                return;
            }

            String searchContent = spider.searchContent(searchTitle, false);
            if (TextUtils.isEmpty(searchContent)) {
                onSiteFinished(null);
                return;
            }

            // Malformed JSON throws here and is caught below, so the site still reports with no
            // result.
            JSONObject searchResult = new JSONObject(searchContent);
            JSONArray searchList = searchResult.optJSONArray("list");
            if (searchList == null || searchList.length() == 0) {
                onSiteFinished(null);
                return;
            }

            // Only the first hit is used, taken as this site's match for the title.
            JSONObject firstItem = searchList.getJSONObject(0);
            String vodId = firstItem.optString("vod_id", "");
            // Each field falls back to an alternative key (name, pic, note) and then to an empty
            // string.
            String vodName = firstItem.optString("vod_name", firstItem.optString("name", ""));
            String vodPic = firstItem.optString("vod_pic", firstItem.optString("pic", ""));
            String vodRemarks = firstItem.optString("vod_remarks", firstItem.optString("note", ""));
            String eagerPlayUrl = firstItem.optString("vod_play_url", "");

            // A hit needs either an id for a detail lookup or an inline play URL to count episodes
            // from; with neither, the site reports no result.
            if (TextUtils.isEmpty(vodId) && TextUtils.isEmpty(eagerPlayUrl)) {
                onSiteFinished(null);
                return;
            }

            int totalEpisodes = 0;

            // Play URLs hold source groups joined by "$$$" and episodes joined by "#", and only
            // the first group is counted. For example, "E1$a#E2$b$$$E1$c" has the first group
            // "E1$a#E2$b", which gives 2 episodes. The separators are escaped because split takes
            // a regex.
            if (!TextUtils.isEmpty(eagerPlayUrl)) {
                String firstGroup = eagerPlayUrl;
                if (eagerPlayUrl.contains("$$$")) {
                    firstGroup = eagerPlayUrl.split("\\$\\$\\$")[0];
                }
                totalEpisodes = firstGroup.split("#").length;
            } else {
                // With no inline play URL, the detail call for the id supplies the play URL; its
                // id, cover and remarks replace the search values, which remain the defaults. The
                // name is not taken from the detail.
                try {
                    List<String> ids = new ArrayList<>();
                    ids.add(vodId);
                    String detailContent = spider.detailContent(ids);
                    if (!TextUtils.isEmpty(detailContent)) {
                        JSONObject detailResult = new JSONObject(detailContent);
                        JSONArray detailList = detailResult.optJSONArray("list");
                        if (detailList != null && detailList.length() > 0) {
                            JSONObject detail = detailList.getJSONObject(0);
                            vodId = detail.optString("vod_id", vodId);
                            vodPic = detail.optString("vod_pic", detail.optString("pic", vodPic));
                            vodRemarks = detail.optString("vod_remarks", detail.optString("note", vodRemarks));
                            String playUrl = detail.optString("vod_play_url", "");
                            if (!TextUtils.isEmpty(playUrl)) {
                                if (playUrl.contains("$$$")) {
                                    playUrl = playUrl.split("\\$\\$\\$")[0];
                                }
                                totalEpisodes = playUrl.split("#").length;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Only sites with at least one episode get a row.
            if (totalEpisodes <= 0) {
                onSiteFinished(null);
                return;
            }

            SourceInfo info = new SourceInfo();
            info.siteName = site.name;
            info.siteKey = site.key;
            info.vodId = vodId;
            info.totalEpisodes = totalEpisodes;
            info.cover = vodPic;
            info.title = TextUtils.isEmpty(vodName) ? searchTitle : vodName;
            info.remarks = vodRemarks;

            onSiteFinished(info);

        } catch (Exception e) {
            // Any other failure still reports, so the countdown can still reach zero and end the
            // search.
            onSiteFinished(null);
        }
    }

    private void onSiteFinished(SourceInfo info) {
        // The count is decremented on the calling pool thread, so the one task that sees 0 is the
        // one that posts the completion step.
        int remaining = pendingTasks.decrementAndGet();

        if (info != null) {
            // Sorting after every insert keeps the list ordered by episode count, highest first;
            // rows of 12, 24 and 8 end up as 24, 12, 8. A full notifyDataSetChanged is used
            // because any row may move, and the corner shapes depend on first and last position.
            mainHandler.post(() -> {
                if (!isAdded()) return;
                sourceInfoList.add(info);
                Collections.sort(sourceInfoList, (a, b) -> Integer.compare(b.totalEpisodes, a.totalEpisodes));
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (recyclerView.getVisibility() != View.VISIBLE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            });
        }

        // The last finisher posts this after its own result post. The Handler runs posts in order,
        // so that result is already in sourceInfoList when this emptiness check runs.
        if (remaining == 0) {
            mainHandler.post(() -> {
                if (!isAdded()) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                // If no site produced a row, the sheet shows a toast and closes instead of staying
                // open with an empty list.
                if (sourceInfoList.isEmpty()) {
                    Toast.makeText(requireContext(), "未找到任何源的更新信息", Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            });
        }
    }

    /**
     * Converts dp to pixels, truncating the result; dp(24) at density 2.75 gives 66.
     */
    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * shutdownNow interrupts running site tasks and drops queued ones, and removing callbacks
     * discards UI posts that have not yet run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One row per site: the first hit's id, title, cover, remarks and episode count, plus the
     * site's name and key.
     */
    private static class SourceInfo {
        String siteName;
        String siteKey;
        String vodId;
        int totalEpisodes;
        String cover;
        String title;
        String remarks;
    }

    /**
     * Reads sourceInfoList directly, so it must be notified after every change made in
     * onSiteFinished.
     */
    private class SourceAdapter extends RecyclerView.Adapter<SourceAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            TextView titleView;
            TextView subView;

            ViewHolder(MaterialCardView card, TextView titleView, TextView subView) {
                super(card);
                this.card = card;
                this.titleView = titleView;
                this.subView = subView;
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MaterialCardView card = new MaterialCardView(parent.getContext());
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setClickable(true);
            card.setFocusable(true);
            card.setCardBackgroundColor(Theme.surfaceContainerHighest);
            card.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(18), dp(16), dp(18), dp(16));
            card.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView icon = new ImageView(parent.getContext());
            // Looks the icon up by name and falls back to a platform icon when getDrawableId
            // returns 0.
            int playId = getDrawableId("IcRoundPlayArrow");
            icon.setImageResource(playId != 0 ? playId : android.R.drawable.ic_media_play);
            icon.setColorFilter(Theme.onSurfaceVariant);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
            iconParams.rightMargin = dp(18);
            icon.setLayoutParams(iconParams);
            row.addView(icon);

            LinearLayout textCol = new LinearLayout(parent.getContext());
            textCol.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text column take the space between the two fixed 24dp
            // icons.
            textCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView titleView = new TextView(parent.getContext());
            titleView.setTextSize(FONT_H3);
            titleView.setTextColor(Theme.onSurface);
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(titleView);

            TextView subView = new TextView(parent.getContext());
            subView.setTextSize(FONT_H4);
            subView.setTextColor(Theme.onSurfaceVariant);
            subView.setMaxLines(1);
            subView.setEllipsize(TextUtils.TruncateAt.END);
            subView.setPadding(0, dp(2), 0, 0);
            textCol.addView(subView);
            row.addView(textCol);

            ImageView nextIcon = new ImageView(parent.getContext());
            int nextId = getDrawableId("IcRoundNavigateNext");
            nextIcon.setImageResource(nextId != 0 ? nextId : android.R.drawable.ic_menu_more);
            nextIcon.setColorFilter(Theme.onSurfaceVariant);
            nextIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            nextIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
            row.addView(nextIcon);

            return new ViewHolder(card, titleView, subView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Binds the row at this position; the list is already sorted, so position 0 holds the
            // most episodes.
            SourceInfo info = sourceInfoList.get(position);
            holder.titleView.setText(info.title);
            
            // Builds a subtitle such as "SiteA · 24集 (HD)"; the bracketed part appears only when
            // remarks are present.
            String subText = info.siteName + " · " + info.totalEpisodes + "集";
            if (!TextUtils.isEmpty(info.remarks)) {
                subText += " (" + info.remarks + ")";
            }
            holder.subView.setText(subText);

            // Rows are drawn as one group: a single row gets 20dp on every corner, the first row
            // large top corners, the last row large bottom corners, and middle rows 8dp.
            boolean isFirst = (position == 0);
            boolean isLast = (position == getItemCount() - 1);

            float largeRadius = dp(20);
            float smallRadius = dp(8);

            ShapeAppearanceModel.Builder shapeBuilder = ShapeAppearanceModel.builder();

            if (isFirst && isLast) {
                shapeBuilder.setAllCorners(CornerFamily.ROUNDED, largeRadius);
            } else if (isFirst) {
                shapeBuilder
                    .setTopLeftCorner(CornerFamily.ROUNDED, largeRadius)
                    .setTopRightCorner(CornerFamily.ROUNDED, largeRadius)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, smallRadius)
                    .setBottomRightCorner(CornerFamily.ROUNDED, smallRadius);
            } else if (isLast) {
                shapeBuilder
                    .setTopLeftCorner(CornerFamily.ROUNDED, smallRadius)
                    .setTopRightCorner(CornerFamily.ROUNDED, smallRadius)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, largeRadius)
                    .setBottomRightCorner(CornerFamily.ROUNDED, largeRadius);
            } else {
                shapeBuilder.setAllCorners(CornerFamily.ROUNDED, smallRadius);
            }

            holder.card.setShapeAppearanceModel(shapeBuilder.build());

            // A row is opened only when it has episodes and a non-empty id; a row built from an
            // inline play URL with no id shows a toast instead.
            holder.card.setOnClickListener(v -> {
                if (info.totalEpisodes > 0 && !TextUtils.isEmpty(info.vodId)) {
                    Intent intent = new Intent(requireContext(), PlayActivity.class);
                    intent.putExtra("title", info.title);
                    intent.putExtra("cover", info.cover);
                    intent.putExtra("detailUrl", info.vodId);
                    intent.putExtra("sourceName", info.siteName);
                    intent.putExtra("playMode", "tvbox");
                    intent.putExtra("note", info.remarks);
                    // CLEAR_TOP without SINGLE_TOP finishes the current PlayActivity and starts a
                    // new one for the chosen source (PlayActivity has no onNewIntent).
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Starts the new PlayActivity, then closes this sheet.
                    startActivity(intent);
                    dismiss();
                } else {
                    Toast.makeText(getContext(), "该源暂无可用剧集", Toast.LENGTH_SHORT).show();
                }
            });

            // The cast works because onCreateViewHolder gave the card RecyclerView.LayoutParams,
            // which are margin params. Every row except the first gets a 2dp gap above it.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.card.getLayoutParams();
            params.topMargin = isFirst ? 0 : dp(2);
            holder.card.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return sourceInfoList.size();
        }

        /**
         * Searches the app package for the name under drawable first and then mipmap, and returns
         * 0 if neither has it.
         */
        private int getDrawableId(String name) {
            int id = requireContext().getResources().getIdentifier(
                    name, "drawable", requireContext().getPackageName());
            if (id == 0) {
                id = requireContext().getResources().getIdentifier(
                        name, "mipmap", requireContext().getPackageName());
            }
            return id;
        }
    }
}
