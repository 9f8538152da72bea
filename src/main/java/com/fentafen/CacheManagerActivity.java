/*
 * Builds the download cache screen in code: a title bar with a back arrow above two tabs, one for
 * unfinished download tasks and one for completed ones. Each tab page reads
 * DownloadService.readDownloadRecords on the main thread while resumed: every second for
 * unfinished tasks, every two seconds for completed ones. It groups the records by title plus
 * source name and applies the change to a RecyclerView through DiffUtil. Pause, resume, retry and
 * delete actions call DownloadService and then redraw. Tapping a completed episode opens
 * PlayActivity in local mode, passing the whole group as the episode list.
 */
package com.fentafen;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.fentafen.DownloadService.DownloadItem;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that holds the title bar, the TabLayout and the ViewPager2; the two tab pages
 * themselves are created on demand by CachePagerAdapter.
 */
public class CacheManagerActivity extends AppCompatActivity {
    private static final String TAG = "CacheManagerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme is initialised and applied before any view is built, because every view created
        // below takes its colours from Theme fields.
        Theme.init(this);
        Theme.applyTheme(this, Theme.currentMode);

        // ===== 主内容布局 =====
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Both -1 values are MATCH_PARENT, so the root fills the window in both directions.
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        mainLayout.setBackgroundColor(Theme.surfaceContainerLow);

        // ===== 顶部标题栏 =====
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        // Every size passes through dp(), which multiplies by the screen density and truncates; at
        // density 2.0, 16dp becomes 32 pixels.
        titleBar.setPadding(dp(16), dp(48), dp(16), dp(20));
        titleBar.setBackgroundColor(Theme.surfaceContainerLow);

        ImageView btnBack = new ImageView(this);
        // getMipmapId returns 0 when the name exists neither as a mipmap nor as a drawable; in
        // that case the platform's revert icon is shown instead.
        int backIcon = getMipmapId("MaterialSymbolsArrowBackIosRounded");
        btnBack.setImageResource(backIcon != 0 ? backIcon : android.R.drawable.ic_menu_revert);
        btnBack.setColorFilter(Theme.onSurface);
        btnBack.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        // The back arrow only closes this activity; it saves no state, because each fragment
        // reloads its data from DownloadService on resume.
        btnBack.setOnClickListener(v -> finish());
        titleBar.addView(btnBack);

        MaterialTextView tvTitle = new MaterialTextView(this);
        tvTitle.setText("缓存管理");
        tvTitle.setTextSize(24);
        tvTitle.setTextColor(Theme.onSurface);
        tvTitle.getPaint().setFakeBoldText(true);
        // Width 0 with weight 1 lets the title take all the horizontal space the back arrow
        // leaves, and leftMargin keeps it 16dp from the arrow.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(16);
        tvTitle.setLayoutParams(titleParams);
        titleBar.addView(tvTitle);

        mainLayout.addView(titleBar);

        // ===== TabLayout =====
        TabLayout tabLayout = new TabLayout(this);
        tabLayout.setBackgroundColor(Theme.surfaceContainerLow);
        tabLayout.setSelectedTabIndicatorColor(Theme.primary);
        tabLayout.setTabTextColors(Theme.onSurfaceVariant, Theme.primary);
        mainLayout.addView(tabLayout);

        // ===== ViewPager2 =====
        ViewPager2 viewPager = new ViewPager2(this);
        // Height 0 with weight 1 makes the pager fill whatever height the title bar and tabs leave
        // in the vertical root.
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        viewPager.setAdapter(new CachePagerAdapter(this));
        mainLayout.addView(viewPager);

        // 绑定 TabLayout 和 ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Labels must follow the order used by CachePagerAdapter.createFragment: position 0 is
            // the downloading page, and any other position is the completed page. attach() links
            // tab selection and page swipes in both directions.
            tab.setText(position == 0 ? "下载中" : "已完成");
        }).attach();

        // The view tree is complete at this point, so it is installed in one call.
        setContentView(mainLayout);
    }

    // ===== Fragment 适配器 =====
    private static class CachePagerAdapter extends FragmentStateAdapter {
        /**
         * Binding the adapter to the activity ties the fragments' lifecycle to this activity's
         * FragmentManager.
         */
        public CachePagerAdapter(@NonNull AppCompatActivity activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Only position 0 gives the downloading page; any other position gives
            // CompletedFragment, and getItemCount limits positions to 0 and 1.
            if (position == 0) {
                return new DownloadingFragment();
            } else {
                return new CompletedFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Two pages. The tab labels in onCreate assume this count and this order.
            return 2;
        }
    }

    // ===== 已完成 Fragment =====
    public static class CompletedFragment extends Fragment {
        /**
         * Groups the adapter reads. loadData replaces the contents in place, and only after the
         * diff against the old contents has been computed.
         */
        private final List<CompletedGroup> groupList = new ArrayList<>();
        /**
         * Expand state per group, keyed by the same "name###sourceName" string that loadData
         * builds. Because this map outlives each refresh, an expanded group stays expanded when
         * the groups are rebuilt every two seconds.
         */
        private final HashMap<String, Boolean> expandStateMap = new HashMap<>();
        private RecyclerView rv;
        private GroupAdapter adapter;
        /**
         * The Handler runs on the main looper, so loadData and every view change it makes happen
         * on the UI thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Created once and then reused, so stopAutoRefresh can remove exactly the instance that
         * keeps reposting itself.
         */
        private Runnable refreshRunnable;

        /**
         * One card on the completed tab: the title, cover and source come from the first record
         * seen for the key, and items holds every completed episode in record order.
         */
        static class CompletedGroup {
            String name;
            String pic;
            String sourceName;
            List<DownloadItem> items = new ArrayList<>();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // The root holds an empty-state placeholder and the RecyclerView, both with weight 1;
            // loadData makes exactly one of them visible.
            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout emptyLayout = new LinearLayout(requireContext());
            emptyLayout.setGravity(Gravity.CENTER);
            emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
            MaterialTextView emptyText = new MaterialTextView(requireContext());
            emptyText.setText("暂无已完成的任务");
            emptyText.setTextColor(Theme.onSurfaceVariant);
            emptyLayout.addView(emptyText);
            // The "empty" tag is how loadData finds this placeholder again through
            // findViewWithTag, since no field keeps it.
            emptyLayout.setTag("empty");
            layout.addView(emptyLayout);

            // rv is kept in a field because loadData toggles its visibility directly.
            rv = new RecyclerView(requireContext());
            LinearLayout.LayoutParams rvParams = new LinearLayout.LayoutParams(-1, 0, 1);
            rvParams.setMargins(dp(16), dp(12), dp(16), dp(8));
            rv.setLayoutParams(rvParams);
            rv.setLayoutManager(new LinearLayoutManager(requireContext()));
            rv.setClipToPadding(false);
            adapter = new GroupAdapter();
            rv.setAdapter(adapter);
            layout.addView(rv);

            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Polling runs only while the page is resumed, so switching tabs or leaving the screen
            // stops the reads of the records.
            startAutoRefresh();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Removing the pending callback here ends the two-second loop, so loadData does not
            // run while the page is not shown.
            stopAutoRefresh();
        }

        private void startAutoRefresh() {
            // The lambda is built only on the first resume; later resumes post the same instance,
            // which keeps removeCallbacks able to match it.
            if (refreshRunnable == null) {
                refreshRunnable = () -> {
                    loadData();
                    // After each load the runnable reposts itself 2000 ms later, so refreshes
                    // continue every two seconds until stopAutoRefresh removes it.
                    handler.postDelayed(refreshRunnable, 2000);
                };
            }
            // post rather than a direct call, so the first load runs on the next pass of the main
            // loop, after onResume returns, and does not wait two seconds.
            handler.post(refreshRunnable);
        }

        private void stopAutoRefresh() {
            if (refreshRunnable != null) {
                // removeCallbacks drops every pending post of this runnable, which breaks the
                // self-reposting chain.
                handler.removeCallbacks(refreshRunnable);
            }
        }

        /**
         * Rebuilds the completed groups from the stored records, diffs them against the current
         * list, updates the adapter and switches between the list and the empty placeholder.
         */
        private void loadData() {
            List<DownloadItem> allItems = DownloadService.readDownloadRecords();

            List<DownloadItem> completed = new ArrayList<>();
            for (DownloadItem item : allItems) {
                // Only records whose status is exactly "completed" are kept; DownloadingFragment
                // keeps every other status, so the two tabs split the records by this one test.
                if ("completed".equals(item.status)) {
                    completed.add(item);
                }
            }

            // LinkedHashMap keeps groups in the order their key first appears in the records, so
            // the on-screen order follows the record order.
            Map<String, CompletedGroup> groupMap = new LinkedHashMap<>();

            for (DownloadItem item : completed) {
                // The key joins title and source; for a title "A" from source "S" it is "A###S",
                // so the same title from two sources gives two separate groups.
                String key = item.name + "###" + item.sourceName;
                CompletedGroup group = groupMap.get(key);
                if (group == null) {
                    group = new CompletedGroup();
                    group.name = item.name;
                    group.pic = item.pic;
                    group.sourceName = item.sourceName;
                    groupMap.put(key, group);
                    // 保留已有的展开状态，新分组默认收起
                    expandStateMap.putIfAbsent(key, false);
                }
                // Each completed episode is appended to its group in record order, which is also
                // the grid order and the episode order passed to the player.
                group.items.add(item);
            }

            List<CompletedGroup> newGroups = new ArrayList<>(groupMap.values());
            // The callback holds a reference to groupList itself, so the diff has to be computed
            // here, before groupList is cleared below; calculateDiff runs synchronously, which
            // makes this order enough.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                    new CompletedGroupDiffCallback(groupList, newGroups)
            );

            // The list object stays the same, because the adapter reads this field, and its
            // contents are swapped before the updates are dispatched.
            groupList.clear();
            groupList.addAll(newGroups);
            // Dispatch comes after the swap, so when the adapter binds the changed positions it
            // reads the new groups.
            diffResult.dispatchUpdatesTo(adapter);

            // getView() is null when no view exists, and then the placeholder step is skipped.
            View emptyView = getView() != null ? getView().findViewWithTag("empty") : null;
            if (emptyView != null) {
                emptyView.setVisibility(groupList.isEmpty() ? View.VISIBLE : View.GONE);
            }
            // With no groups the list is hidden and the placeholder shown; with one or more groups
            // it is the other way round.
            rv.setVisibility(groupList.isEmpty() ? View.GONE : View.VISIBLE);
        }

        private void deleteItem(DownloadItem item) {
            // The list is reloaded at once, so the deleted episode disappears without waiting for
            // the next two-second tick.
            DownloadService.deleteTaskCompletely(item);
            loadData();
        }

        private void deleteGroup(CompletedGroup group) {
            // Each episode in the group is deleted one by one, then a single reload redraws the
            // list.
            for (DownloadItem item : group.items) {
                DownloadService.deleteTaskCompletely(item);
            }
            loadData();
        }

        /**
         * Converts dp to pixels by multiplying by the density and truncating; at density 2.75,
         * 12dp gives 33 pixels. requireContext throws if the fragment is not attached.
         */
        private int dp(int px) {
            return (int) (px * requireContext().getResources().getDisplayMetrics().density);
        }

        /**
         * Adapter for the completed cards; it reads groupList and expandStateMap from the
         * enclosing fragment.
         */
        private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupVH> {

            @NonNull
            @Override
            public GroupVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new GroupVH(createGroupCard(parent));
            }

            @Override
            public void onBindViewHolder(@NonNull GroupVH holder, int position) {
                CompletedGroup group = groupList.get(position);
                // The key is built exactly as in loadData; if the two formats differ, lookups miss
                // and every group shows collapsed.
                String key = group.name + "###" + group.sourceName;
                // Groups with no stored state count as collapsed.
                boolean expanded = expandStateMap.getOrDefault(key, false);
                holder.bind(group, expanded, key);
            }

            @Override
            public int getItemCount() {
                return groupList.size();
            }

            /**
             * Builds the card as card > cardContent > topRow > [cover, info(title, source, count),
             * arrow]. GroupVH finds these views by child index, so adding or reordering children
             * means changing the holder too.
             */
            private View createGroupCard(ViewGroup parent) {
                MaterialCardView card = new MaterialCardView(requireContext());
                card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                card.setRadius(dp(20));
                card.setCardElevation(0);
                card.setStrokeWidth(0);
                RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(-1, -2);
                cardParams.bottomMargin = dp(12);
                card.setLayoutParams(cardParams);

                LinearLayout cardContent = new LinearLayout(requireContext());
                cardContent.setOrientation(LinearLayout.VERTICAL);

                // ===== 顶部信息行（一行显示所有内容） =====
                LinearLayout topRow = new LinearLayout(requireContext());
                topRow.setOrientation(LinearLayout.HORIZONTAL);
                topRow.setGravity(Gravity.CENTER_VERTICAL);
                topRow.setPadding(dp(16), dp(16), dp(16), dp(16));

                // 封面（左侧）
                ImageView ivCover = new ImageView(requireContext());
                ivCover.setScaleType(ImageView.ScaleType.FIT_XY);
                // A fixed 80x106 dp cover; FIT_XY stretches the image to exactly that box.
                ivCover.setLayoutParams(new LinearLayout.LayoutParams(dp(80), dp(106)));
                topRow.addView(ivCover);

                // 中间区域（标题 + 源名称 + 已完成数量，纵向排列）
                LinearLayout infoLayout = new LinearLayout(requireContext());
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                infoLayout.setPadding(dp(6), 0, dp(8), 0);
                // Width 0 with weight 1 lets the text column take the space between the cover and
                // the arrow.
                infoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                MaterialTextView tvTitle = new MaterialTextView(requireContext());
                tvTitle.setTextSize(15);
                tvTitle.setTextColor(Theme.onSurface);
                tvTitle.getPaint().setFakeBoldText(true);
                infoLayout.addView(tvTitle);

                MaterialTextView tvSource = new MaterialTextView(requireContext());
                tvSource.setTextSize(12);
                tvSource.setTextColor(Theme.onSurfaceVariant);
                tvSource.setPadding(0, dp(2), 0, dp(2));
                infoLayout.addView(tvSource);

                MaterialTextView tvCount = new MaterialTextView(requireContext());
                tvCount.setTextSize(13);
                tvCount.setTextColor(Theme.primary);
                infoLayout.addView(tvCount);

                topRow.addView(infoLayout);

                // 展开/收起图标（最右侧）
                ImageView ivArrow = new ImageView(requireContext());
                int arrowSize = dp(24);
                ivArrow.setLayoutParams(new LinearLayout.LayoutParams(arrowSize, arrowSize));
                ivArrow.setScaleType(ImageView.ScaleType.CENTER_CROP);
                topRow.addView(ivArrow);

                cardContent.addView(topRow);

                card.addView(cardContent);
                return card;
            }

            /**
             * Holds the card's views for one group; the episode grid is added here and not in
             * createGroupCard.
             */
            class GroupVH extends RecyclerView.ViewHolder {
                MaterialCardView card;
                ImageView ivCover;
                MaterialTextView tvTitle;
                MaterialTextView tvSource;
                MaterialTextView tvCount;
                ImageView ivArrow;
                LinearLayout gridContainer;
                GridView gridView;

                GroupVH(View itemView) {
                    super(itemView);
                    card = (MaterialCardView) itemView;
                    // The indices follow createGroupCard's order: child 0 of the card, child 0 of
                    // that (the top row), then cover 0, info 1 and arrow 2, with title, source and
                    // count at 0, 1 and 2 inside the info column.
                    LinearLayout cardContent = (LinearLayout) card.getChildAt(0);
                    LinearLayout topRow = (LinearLayout) cardContent.getChildAt(0);
                    ivCover = (ImageView) topRow.getChildAt(0);
                    LinearLayout infoLayout = (LinearLayout) topRow.getChildAt(1);
                    tvTitle = (MaterialTextView) infoLayout.getChildAt(0);
                    tvSource = (MaterialTextView) infoLayout.getChildAt(1);
                    tvCount = (MaterialTextView) infoLayout.getChildAt(2);
                    ivArrow = (ImageView) topRow.getChildAt(2);
                    // 集数网格容器
                    gridContainer = new LinearLayout(requireContext());
                    gridContainer.setOrientation(LinearLayout.VERTICAL);
                    gridContainer.setPadding(dp(16), 0, dp(16), dp(16));
                    // The height spec is replaced by AT_MOST with Integer.MAX_VALUE >> 2, the
                    // largest size a MeasureSpec can hold beside its two mode bits. The grid
                    // therefore measures to the full height of all its rows and does not scroll
                    // inside the card.
                    gridView = new GridView(requireContext()) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                                    Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
                        }
                    };
                    // Three columns stretched across the width, with 8dp gaps between cells in
                    // both directions.
                    gridView.setNumColumns(3);
                    gridView.setHorizontalSpacing(dp(8));
                    gridView.setVerticalSpacing(dp(8));
                    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                    gridContainer.addView(gridView);
                    cardContent.addView(gridContainer);
                }

                /**
                 * Fills the card for one group and wires its arrow, cover, grid and long-press
                 * delete; it runs again for every DiffUtil change and every arrow toggle.
                 */
                void bind(CompletedGroup group, boolean expanded, String key) {
                    tvTitle.setText(group.name);
                    tvSource.setText(group.sourceName);
                    // Shows the number of completed episodes, such as "已完成 3 集" for a group of
                    // three.
                    tvCount.setText("已完成 " + group.items.size() + " 集");

                    // Collapsed uses GONE, so the hidden grid takes no space in the card.
                    if (expanded) {
                        ivArrow.setImageResource(R.drawable.IcRoundArrowDropUp);
                        gridContainer.setVisibility(View.VISIBLE);
                    } else {
                        ivArrow.setImageResource(R.drawable.IcRoundArrowDropDown);
                        gridContainer.setVisibility(View.GONE);
                    }

                    // The click stores the opposite of the state this bind was given, then
                    // notifyItemChanged rebinds the card, which reads the new value from
                    // expandStateMap.
                    ivArrow.setOnClickListener(v -> {
                        expandStateMap.put(key, !expanded);
                        notifyItemChanged(getAdapterPosition());
                    });

                    // Without a cover URL the pending Glide load is cleared, so a reused holder
                    // does not keep another group's cover.
                    if (!TextUtils.isEmpty(group.pic)) {
                        Glide.with(requireContext())
                                .load(group.pic)
                                .placeholder(new ColorDrawable(Theme.surfaceContainerHighest))
                                .transform(new RoundedCorners(dp(12)))
                                .into(ivCover);
                    } else {
                        Glide.with(requireContext()).clear(ivCover);
                    }

                    // A new grid adapter on each bind, built over the group's own items list.
                    CompletedGridAdapter adapter = new CompletedGridAdapter(group.items);
                    gridView.setAdapter(adapter);

                    // A long press on the card asks for confirmation, then deletes every episode
                    // of the group through deleteGroup; returning true consumes the long press.
                    card.setOnLongClickListener(v -> {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle("删除分组")
                                .setMessage("确定删除《" + group.name + "》的全部缓存？")
                                .setPositiveButton("删除", (dialog, which) -> deleteGroup(group))
                                .setNegativeButton("取消", null)
                                .show();
                        return true;
                    });
                }
            }

            // GridView 适配器
            private class CompletedGridAdapter extends BaseAdapter {
                /**
                 * The group's episode list. It supplies the grid cells and also the full episode
                 * list sent to the player.
                 */
                private final List<DownloadItem> itemList;
                CompletedGridAdapter(List<DownloadItem> list) {
                    this.itemList = list;
                }
                @Override
                public int getCount() { return itemList.size(); }
                @Override
                public Object getItem(int position) { return itemList.get(position); }
                /**
                 * An item's id is its position; the grid does not use stable ids.
                 */
                @Override
                public long getItemId(int position) { return position; }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LinearLayout item = new LinearLayout(requireContext());
                    item.setPadding(dp(10), dp(12), dp(10), dp(12));
                    item.setGravity(Gravity.CENTER);
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(Theme.surfaceContainer);
                    bg.setCornerRadius(dp(12));
                    item.setBackground(bg);
                    DownloadItem epItem = itemList.get(position);
                    MaterialTextView nameTv = new MaterialTextView(requireContext());
                    nameTv.setText(epItem.episodeName);
                    nameTv.setTextSize(13);
                    nameTv.setTextColor(Theme.onSurface);
                    nameTv.setGravity(Gravity.CENTER);
                    item.addView(nameTv);
                    // Opens PlayActivity in local mode on this episode's file, with the title, the
                    // cover and a fixed source label.
                    item.setOnClickListener(v -> {
                        Intent intent = new Intent(requireContext(), PlayActivity.class);
                        intent.putExtra("localMode", true);
                        intent.putExtra("localFilePath", epItem.filePath);
                        intent.putExtra("title", epItem.name);
                        // A missing cover is sent as an empty string, so the extra is never null.
                        intent.putExtra("cover", epItem.pic != null ? epItem.pic : "");
                        intent.putExtra("sourceName", "本地缓存");
                        // Builds a JSON array of {name, url} objects, one per episode in grid
                        // order, with url set to the local file path. currentEpisode indexes into
                        // it, so tapping the third cell sends currentEpisode 2.
                        JSONArray episodesArray = new JSONArray();
                        for (DownloadItem di : itemList) {
                            JSONObject obj = new JSONObject();
                            // JSONObject.put declares JSONException, so it is caught; an entry
                            // that throws is left out of the array.
                            try {
                                obj.put("name", di.episodeName);
                                obj.put("url", di.filePath);
                                episodesArray.put(obj);
                            } catch (Exception ignored) {}
                        }
                        intent.putExtra("localEpisodesJson", episodesArray.toString());
                        intent.putExtra("currentEpisode", position);
                        // Playback starts from the beginning of the file.
                        intent.putExtra("seekTo", 0L);
                        // FLAG_ACTIVITY_NEW_TASK is added because the activity is started from the
                        // fragment's context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        requireContext().startActivity(intent);
                    });
                    // A long press asks for confirmation and deletes only this episode; returning
                    // true stops the click from also firing.
                    item.setOnLongClickListener(v -> {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle("删除任务")
                                .setMessage("确定删除 " + epItem.episodeName + " ?")
                                .setPositiveButton("删除", (dialog, which) -> deleteItem(epItem))
                                .setNegativeButton("取消", null)
                                .show();
                        return true;
                    });
                    return item;
                }
            }
        }

        /**
         * Diff rules for completed groups: identity is title plus source, the same pair as the
         * loadData key.
         */
        static class CompletedGroupDiffCallback extends DiffUtil.Callback {
            private final List<CompletedGroup> oldList;
            private final List<CompletedGroup> newList;

            CompletedGroupDiffCallback(List<CompletedGroup> oldList, List<CompletedGroup> newList) {
                this.oldList = oldList;
                this.newList = newList;
            }

            @Override
            public int getOldListSize() { return oldList.size(); }

            @Override
            public int getNewListSize() { return newList.size(); }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                CompletedGroup old = oldList.get(oldItemPosition);
                CompletedGroup newItem = newList.get(newItemPosition);
                // Two groups are the same item when title and source both match, so a group stays
                // at its place in the list across refreshes.
                return old.name.equals(newItem.name) && old.sourceName.equals(newItem.sourceName);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                CompletedGroup old = oldList.get(oldItemPosition);
                CompletedGroup newItem = newList.get(newItemPosition);
                // Content counts as unchanged when the cover and the episode count match. An
                // episode replaced by another while the count stays the same is not rebound.
                return old.name.equals(newItem.name)
                        && old.sourceName.equals(newItem.sourceName)
                        && TextUtils.equals(old.pic, newItem.pic)
                        && old.items.size() == newItem.items.size();
            }
        }
    }

    // ===== 下载中 Fragment =====
    public static class DownloadingFragment extends Fragment {
        /**
         * Groups the adapter reads; loadData replaces the contents in place, after the diff
         * against the old contents.
         */
        private final List<DownloadGroup> groupList = new ArrayList<>();
        private RecyclerView rv;
        private GroupAdapter adapter;
        /**
         * A main-looper Handler, so the one-second refresh and every view change run on the UI
         * thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Built once and reused, so stopAutoRefresh can remove the instance that reposts itself.
         */
        private Runnable refreshRunnable;

        /**
         * One card on the downloading tab: the title, cover and source come from the first record
         * with the key, and items holds every unfinished episode in record order.
         */
        static class DownloadGroup {
            String name;
            String pic;
            String sourceName;
            List<DownloadItem> items = new ArrayList<>();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.VERTICAL);

            LinearLayout emptyLayout = new LinearLayout(requireContext());
            emptyLayout.setGravity(Gravity.CENTER);
            emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
            MaterialTextView emptyText = new MaterialTextView(requireContext());
            emptyText.setText("暂无下载中的任务");
            emptyText.setTextColor(Theme.onSurfaceVariant);
            emptyLayout.addView(emptyText);
            // The "empty" tag lets loadData find the placeholder again through findViewWithTag.
            emptyLayout.setTag("empty");
            layout.addView(emptyLayout);

            rv = new RecyclerView(requireContext());
            LinearLayout.LayoutParams rvParams = new LinearLayout.LayoutParams(-1, 0, 1);
            rvParams.setMargins(dp(16), dp(12), dp(16), dp(8));
            rv.setLayoutParams(rvParams);
            rv.setLayoutManager(new LinearLayoutManager(requireContext()));
            rv.setClipToPadding(false);
            // The item animator is removed so that the change notifications sent every second
            // redraw progress in place, without running a change animation on each card.
            rv.setItemAnimator(null);
            adapter = new GroupAdapter();
            rv.setAdapter(adapter);
            layout.addView(rv);

            return layout;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The first load is posted at once, and the one-second loop continues while the page
            // stays resumed.
            startAutoRefresh();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stopping in onPause ends the one-second reads when the tab or the screen is left.
            stopAutoRefresh();
        }

        private void startAutoRefresh() {
            if (refreshRunnable == null) {
                refreshRunnable = () -> {
                    loadData();
                    // Reposts itself 1000 ms after each load, giving a one-second refresh loop
                    // until stopAutoRefresh removes it.
                    handler.postDelayed(refreshRunnable, 1000);
                };
            }
            handler.post(refreshRunnable);
        }

        private void stopAutoRefresh() {
            if (refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
            }
        }

        /**
         * Rebuilds the unfinished groups from the stored records, diffs them against the current
         * list with a progress-aware callback, and toggles the empty placeholder.
         */
        private void loadData() {
            List<DownloadItem> allItems = DownloadService.readDownloadRecords();

            List<DownloadItem> downloading = new ArrayList<>();
            for (DownloadItem item : allItems) {
                // Every status other than "completed" is kept: downloading, paused, error, and any
                // other value, which is shown as waiting.
                if (!"completed".equals(item.status)) {
                    downloading.add(item);
                }
            }

            // LinkedHashMap keeps groups in the order their key first appears, and the key
            // "name###sourceName" matches the one the completed tab uses.
            Map<String, DownloadGroup> groupMap = new LinkedHashMap<>();

            for (DownloadItem item : downloading) {
                String key = item.name + "###" + item.sourceName;
                DownloadGroup group = groupMap.get(key);
                if (group == null) {
                    group = new DownloadGroup();
                    group.name = item.name;
                    group.pic = item.pic;
                    group.sourceName = item.sourceName;
                    groupMap.put(key, group);
                }
                group.items.add(item);
            }

            List<DownloadGroup> newGroups = new ArrayList<>(groupMap.values());

            // The anonymous callback reads groupList directly, so calculateDiff has to finish
            // before groupList is cleared below; it runs synchronously, which keeps this order.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() { return groupList.size(); }
                @Override
                public int getNewListSize() { return newGroups.size(); }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    DownloadGroup old = groupList.get(oldItemPosition);
                    DownloadGroup newItem = newGroups.get(newItemPosition);
                    // The same title and source make the same item, so a card keeps its place
                    // while its episodes make progress.
                    return old.name.equals(newItem.name) && old.sourceName.equals(newItem.sourceName);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    DownloadGroup old = groupList.get(oldItemPosition);
                    DownloadGroup newItem = newGroups.get(newItemPosition);

                    // A group that gained or lost an episode has changed.
                    if (old.items.size() != newItem.items.size()) return false;

                    // Episodes are compared by index, checking status, segment counts and byte
                    // counts; if downloadedTs goes from 10 to 11 for any episode, the group counts
                    // as changed and is redrawn.
                    for (int i = 0; i < old.items.size(); i++) {
                        DownloadItem oldItem = old.items.get(i);
                        DownloadItem newItemData = newItem.items.get(i);

                        if (!oldItem.status.equals(newItemData.status) ||
                                oldItem.downloadedTs != newItemData.downloadedTs ||
                                oldItem.totalTs != newItemData.totalTs ||
                                oldItem.downloadedBytes != newItemData.downloadedBytes ||
                                oldItem.totalBytes != newItemData.totalBytes) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                    // Every changed group gets the same non-null payload, so onBindViewHolder
                    // sends it to updateProgressOnly and does not rebuild the card.
                    return "progress_update";
                }
            });

            // Contents are swapped on the same list object the adapter reads, after the diff has
            // been computed.
            groupList.clear();
            groupList.addAll(newGroups);

            // Insertions, removals and payload changes reach the adapter only after the data swap,
            // so the binds read the new groups.
            diffResult.dispatchUpdatesTo(adapter);

            View emptyView = getView() != null ? getView().findViewWithTag("empty") : null;
            if (emptyView != null) {
                emptyView.setVisibility(groupList.isEmpty() ? View.VISIBLE : View.GONE);
            }
            rv.setVisibility(groupList.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /**
         * If any episode is downloading, only the downloading ones are paused; otherwise any
         * paused ones are resumed. With one downloading and one paused episode, the first click
         * pauses one and the next click resumes both. Episodes in error or waiting are not
         * touched.
         */
        private void toggleGroup(DownloadGroup group) {
            boolean hasDownloading = false;
            boolean hasPaused = false;
            for (DownloadItem item : group.items) {
                if ("downloading".equals(item.status)) hasDownloading = true;
                if ("paused".equals(item.status)) hasPaused = true;
            }

            if (hasDownloading) {
                for (DownloadItem item : group.items) {
                    if ("downloading".equals(item.status)) {
                        DownloadService.pauseTask(requireContext(), item.taskId);
                    }
                }
            } else if (hasPaused) {
                for (DownloadItem item : group.items) {
                    if ("paused".equals(item.status)) {
                        DownloadService.resumeTask(requireContext(), item.taskId);
                    }
                }
            }
            // Rebinds every card from groupList as it stands; the records are read again on the
            // next one-second pass of loadData.
            adapter.notifyDataSetChanged();
        }

        /**
         * Pauses a downloading episode or resumes a paused one, and shows a short toast when
         * DownloadService returns false; other statuses only lead to a redraw.
         */
        private void toggleItem(DownloadItem item) {
            if ("downloading".equals(item.status)) {
                boolean success = DownloadService.pauseTask(requireContext(), item.taskId);
                if (!success) {
                    Toast.makeText(requireContext(), "暂停失败", Toast.LENGTH_SHORT).show();
                }
            } else if ("paused".equals(item.status)) {
                boolean success = DownloadService.resumeTask(requireContext(), item.taskId);
                if (!success) {
                    Toast.makeText(requireContext(), "继续失败", Toast.LENGTH_SHORT).show();
                }
            }
            adapter.notifyDataSetChanged();
        }

        private void retry(DownloadItem item) {
            // The retried episode is requeued through DownloadService and a toast confirms it; its
            // new status comes with the next loadData pass.
            DownloadService.retryDownload(requireContext(), item);
            Toast.makeText(requireContext(), "已重新加入队列", Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
        }

        private void deleteItem(DownloadItem item) {
            DownloadService.deleteTaskCompletely(item);
            // An immediate reload removes the deleted episode without waiting for the next tick.
            loadData();
        }

        private void deleteGroup(DownloadGroup group) {
            // Each episode is deleted one by one, followed by a single reload.
            for (DownloadItem item : group.items) {
                DownloadService.deleteTaskCompletely(item);
            }
            loadData();
        }

        /**
         * Negative sizes show as "0B", and sizes under 1024 show in bytes. Larger sizes use KB or
         * MB with one decimal, then GB with two. For example, 1536 gives "1.5KB" and 5,242,880
         * gives "5.0MB". String.format follows the default locale, so the decimal mark can differ.
         */
        private String formatBytes(long bytes) {
            if (bytes < 0) return "0B";
            if (bytes < 1024) return bytes + "B";
            float kb = bytes / 1024f;
            if (kb < 1024) return String.format("%.1fKB", kb);
            float mb = kb / 1024f;
            if (mb < 1024) return String.format("%.1fMB", mb);
            float gb = mb / 1024f;
            return String.format("%.2fGB", gb);
        }

        /**
         * Converts dp to pixels by multiplying by the density and truncating; it needs the
         * fragment to be attached.
         */
        private int dp(int px) {
            return (int) (px * requireContext().getResources().getDisplayMetrics().density);
        }

        /**
         * Adapter for the downloading cards; it supports full binds and payload binds that only
         * update progress.
         */
        private class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {

            @NonNull
            @Override
            public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new GroupViewHolder(createGroupCard(parent));
            }

            @Override
            public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
                holder.bind(groupList.get(position));
            }

            @Override
            public void onBindViewHolder(@NonNull GroupViewHolder holder, int position, @NonNull List<Object> payloads) {
                // With no payload the three-argument super call falls through to the two-argument
                // onBindViewHolder and a full bind. With the "progress_update" payload only the
                // progress views and buttons change.
                if (payloads.isEmpty()) {
                    super.onBindViewHolder(holder, position, payloads);
                } else {
                    holder.updateProgressOnly(groupList.get(position));
                }
            }

            @Override
            public int getItemCount() {
                return groupList.size();
            }

            /**
             * Builds card > cardContent > [header(cover, info(title, source), group button),
             * itemsContainer]. GroupViewHolder reads these by child index, so the order of the
             * addView calls matters.
             */
            private View createGroupCard(ViewGroup parent) {
                MaterialCardView card = new MaterialCardView(requireContext());
                card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                card.setRadius(dp(20));
                card.setCardElevation(0);
                card.setStrokeWidth(0);
                RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(-1, -2);
                cardParams.bottomMargin = dp(12);
                card.setLayoutParams(cardParams);

                LinearLayout cardContent = new LinearLayout(requireContext());
                cardContent.setOrientation(LinearLayout.VERTICAL);
                card.addView(cardContent);

                // 头部（封面、标题、按钮）
                LinearLayout headerLayout = new LinearLayout(requireContext());
                headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                headerLayout.setGravity(Gravity.CENTER_VERTICAL);
                headerLayout.setPadding(dp(16), dp(16), dp(16), dp(16));
                cardContent.addView(headerLayout);

                ImageView ivCover = new ImageView(requireContext());
                ivCover.setScaleType(ImageView.ScaleType.FIT_XY);
                ivCover.setLayoutParams(new LinearLayout.LayoutParams(dp(80), dp(106)));
                headerLayout.addView(ivCover);

                LinearLayout infoLayout = new LinearLayout(requireContext());
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                infoLayout.setGravity(Gravity.START);
                infoLayout.setPadding(dp(6), 0, dp(8), 0);
                infoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                headerLayout.addView(infoLayout);

                MaterialTextView tvTitle = new MaterialTextView(requireContext());
                tvTitle.setTextSize(15);
                tvTitle.setTextColor(Theme.onSurface);
                tvTitle.getPaint().setFakeBoldText(true);
                infoLayout.addView(tvTitle);

                MaterialTextView tvSource = new MaterialTextView(requireContext());
                tvSource.setTextSize(12);
                tvSource.setTextColor(Theme.onSurfaceVariant);
                tvSource.setPadding(0, dp(2), 0, dp(2));
                infoLayout.addView(tvSource);

                // The outlined button style with zero stroke and a transparent background makes
                // the group action look like a text button.
                MaterialButton btnGroupAction = new MaterialButton(requireContext(), null, R.attr.materialButtonOutlinedStyle);
                btnGroupAction.setStrokeWidth(0);
                btnGroupAction.setTextSize(12);
                btnGroupAction.setPadding(dp(12), dp(6), dp(12), dp(6));
                btnGroupAction.setBackgroundColor(Color.TRANSPARENT);
                btnGroupAction.setTextColor(Theme.primary);
                headerLayout.addView(btnGroupAction);

                // 子项容器
                LinearLayout itemsContainer = new LinearLayout(requireContext());
                itemsContainer.setOrientation(LinearLayout.VERTICAL);
                cardContent.addView(itemsContainer);

                return card;
            }

            class GroupViewHolder extends RecyclerView.ViewHolder {
                MaterialCardView card;
                ImageView ivCover;
                MaterialTextView tvTitle;
                MaterialTextView tvSource;
                MaterialButton btnGroupAction;
                LinearLayout itemsContainer;

                /**
                 * The indices follow createGroupCard: header 0 and items container 1 in
                 * cardContent, then cover 0, info 1 and button 2 in the header, with title 0 and
                 * source 1 in the info column.
                 */
                GroupViewHolder(View itemView) {
                    super(itemView);
                    card = (MaterialCardView) itemView;
                    LinearLayout cardContent = (LinearLayout) card.getChildAt(0);
                    LinearLayout headerLayout = (LinearLayout) cardContent.getChildAt(0);
                    ivCover = (ImageView) headerLayout.getChildAt(0);
                    LinearLayout infoLayout = (LinearLayout) headerLayout.getChildAt(1);
                    tvTitle = (MaterialTextView) infoLayout.getChildAt(0);
                    tvSource = (MaterialTextView) infoLayout.getChildAt(1);
                    btnGroupAction = (MaterialButton) headerLayout.getChildAt(2);
                    itemsContainer = (LinearLayout) cardContent.getChildAt(1);
                }

                /**
                 * Full bind: title, source, cover, group button, and a rebuilt child view for each
                 * episode.
                 */
                void bind(DownloadGroup group) {
                    tvTitle.setText(group.name);
                    tvSource.setText(group.sourceName);

                    if (!TextUtils.isEmpty(group.pic)) {
                        Glide.with(requireContext())
                                .load(group.pic)
                                .placeholder(new ColorDrawable(Theme.surfaceContainerHighest))
                                .transform(new RoundedCorners(dp(12)))
                                .into(ivCover);
                    } else {
                        Glide.with(requireContext()).clear(ivCover);
                    }

                    // Scans the statuses once to choose the group button's label, using the same
                    // rules toggleGroup uses to act.
                    boolean hasDownloading = false;
                    boolean hasPaused = false;
                    for (DownloadItem item : group.items) {
                        if ("downloading".equals(item.status)) hasDownloading = true;
                        if ("paused".equals(item.status)) hasPaused = true;
                    }
                    // The labels mean "pause all" when any episode is downloading and "resume all"
                    // when only paused ones remain. Completed records never reach this tab, so the
                    // last label appears when every episode is in error or waiting.
                    if (hasDownloading) {
                        btnGroupAction.setText("暂停全部");
                    } else if (hasPaused) {
                        btnGroupAction.setText("继续全部");
                    } else {
                        btnGroupAction.setText("已完成");
                    }
                    btnGroupAction.setTextColor(Theme.primary);
                    // The button is enabled only when toggleGroup would pause or resume something.
                    btnGroupAction.setEnabled(hasDownloading || hasPaused);
                    btnGroupAction.setOnClickListener(v -> toggleGroup(group));

                    // Children are dropped and rebuilt on each full bind, each one given its index
                    // and the total, which set its corners, margins and view tags.
                    itemsContainer.removeAllViews();
                    int itemCount = group.items.size();
                    for (int i = 0; i < itemCount; i++) {
                        DownloadItem item = group.items.get(i);
                        View childView = createChildItemView(item, i, itemCount);
                        itemsContainer.addView(childView);
                    }

                    // A long press on the card asks for confirmation and then deletes every
                    // episode of the group.
                    card.setOnLongClickListener(v -> {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle("删除分组")
                                .setMessage("确定删除《" + group.name + "》的全部缓存？")
                                .setPositiveButton("删除", (dialog, which) -> deleteGroup(group))
                                .setNegativeButton("取消", null)
                                .show();
                        return true;
                    });
                }

                /**
                 * Payload path: if the number of episodes changed it falls back to bind. Otherwise
                 * it updates the group button and, for each child, finds its progress views by
                 * index tag and refreshes them in place.
                 */
                void updateProgressOnly(DownloadGroup group) {
                    int childCount = itemsContainer.getChildCount();
                    if (childCount != group.items.size()) {
                        bind(group);
                        return;
                    }

                    boolean hasDownloading = false;
                    boolean hasPaused = false;
                    for (DownloadItem item : group.items) {
                        if ("downloading".equals(item.status)) hasDownloading = true;
                        if ("paused".equals(item.status)) hasPaused = true;
                    }
                    if (hasDownloading) {
                        btnGroupAction.setText("暂停全部");
                    } else if (hasPaused) {
                        btnGroupAction.setText("继续全部");
                    } else {
                        btnGroupAction.setText("已完成");
                    }
                    btnGroupAction.setEnabled(hasDownloading || hasPaused);
                    btnGroupAction.setOnClickListener(v -> toggleGroup(group));

                    // Child i is matched to episode i, which depends on both lists keeping the
                    // record order that bind used.
                    for (int i = 0; i < childCount; i++) {
                        View childView = itemsContainer.getChildAt(i);
                        DownloadItem item = group.items.get(i);
                        // The tags carry the index, such as "progress_bar_0" for the first child,
                        // so a search inside child i only matches the views created for index i.
                        LinearProgressIndicator progressBar = childView.findViewWithTag("progress_bar_" + i);
                        MaterialTextView tvProgress = childView.findViewWithTag("tv_progress_" + i);
                        MaterialTextView tvSize = childView.findViewWithTag("tv_size_" + i);
                        MaterialButton btnAction = childView.findViewWithTag("btn_action_" + i);

                        // If a child lacks any of its tagged views, that child is left as it is.
                        if (progressBar != null && tvProgress != null && tvSize != null && btnAction != null) {
                            updateChildView(item, tvProgress, tvSize, progressBar, btnAction);
                        }
                    }
                }

                /**
                 * Builds one episode row: name, progress bar, then a row with percent, size and
                 * action button; long-pressing it deletes the episode.
                 */
                private View createChildItemView(DownloadItem item, int index, int total) {
                    LinearLayout childLayout = new LinearLayout(requireContext());
                    childLayout.setOrientation(LinearLayout.VERTICAL);
                    childLayout.setPadding(dp(16), dp(16), dp(16), dp(16));

                    // The corner shape depends on the position in the group. With three episodes,
                    // index 0 gets 20dp top corners and 6dp bottom corners, index 1 gets 6dp all
                    // round, and index 2 gets 6dp top corners and 20dp bottom corners.
                    boolean isFirst = (index == 0);
                    boolean isLast = (index == total - 1);
                    boolean isSingle = (total == 1);

                    float largeRadius = dp(20);
                    float smallRadius = dp(6);

                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(Theme.surfaceContainer);

                    float[] radii;
                    // Checked first because a lone episode is both first and last and needs all
                    // four corners large.
                    if (isSingle) {
                        radii = new float[]{
                                largeRadius, largeRadius,
                                largeRadius, largeRadius,
                                largeRadius, largeRadius,
                                largeRadius, largeRadius
                        };
                    } else if (isFirst && !isLast) {
                        radii = new float[]{
                                largeRadius, largeRadius,
                                largeRadius, largeRadius,
                                smallRadius, smallRadius,
                                smallRadius, smallRadius
                        };
                    } else if (!isFirst && isLast) {
                        radii = new float[]{
                                smallRadius, smallRadius,
                                smallRadius, smallRadius,
                                largeRadius, largeRadius,
                                largeRadius, largeRadius
                        };
                    } else {
                        radii = new float[]{
                                smallRadius, smallRadius,
                                smallRadius, smallRadius,
                                smallRadius, smallRadius,
                                smallRadius, smallRadius
                        };
                    }
                    // setCornerRadii takes x,y pairs for the top-left, top-right, bottom-right and
                    // bottom-left corners, so the first four values shape the top edge.
                    bg.setCornerRadii(radii);
                    childLayout.setBackground(bg);

                    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(-1, -2);
                    childParams.leftMargin = dp(16);
                    childParams.rightMargin = dp(16);
                    // The last row gets 16dp below it and every other row 4dp, so the stacked rows
                    // read as one block inside the card.
                    if (isLast) {
                        childParams.bottomMargin = dp(16);
                    } else {
                        childParams.bottomMargin = dp(4);
                    }
                    childLayout.setLayoutParams(childParams);

                    MaterialTextView tvName = new MaterialTextView(requireContext());
                    tvName.setText(item.episodeName);
                    tvName.setTextSize(14);
                    tvName.setTextColor(Theme.onSurface);
                    tvName.setPadding(0, 0, 0, dp(4));
                    childLayout.addView(tvName);

                    LinearProgressIndicator progressBar = new LinearProgressIndicator(requireContext());
                    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(4));
                    progressBar.setLayoutParams(progressParams);
                    progressBar.setTrackColor(Theme.outlineVariant);
                    progressBar.setIndicatorColor(Theme.primary);
                    // Tagged with its index so updateProgressOnly can find it later without
                    // keeping a reference.
                    progressBar.setTag("progress_bar_" + index);
                    childLayout.addView(progressBar);

                    LinearLayout infoRow = new LinearLayout(requireContext());
                    infoRow.setOrientation(LinearLayout.HORIZONTAL);
                    infoRow.setGravity(Gravity.CENTER_VERTICAL);
                    infoRow.setPadding(0, dp(6), 0, 0);

                    MaterialTextView tvProgress = new MaterialTextView(requireContext());
                    tvProgress.setTextSize(12);
                    tvProgress.setTextColor(Theme.primary);
                    tvProgress.setTag("tv_progress_" + index);
                    infoRow.addView(tvProgress);

                    MaterialTextView tvSize = new MaterialTextView(requireContext());
                    tvSize.setTextSize(12);
                    tvSize.setTextColor(Theme.onSurfaceVariant);
                    tvSize.setPadding(dp(12), 0, 0, 0);
                    // Width 0 with weight 1 lets the size text fill the space and push the action
                    // button to the right edge.
                    tvSize.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    tvSize.setTag("tv_size_" + index);
                    infoRow.addView(tvSize);

                    MaterialButton btnAction = new MaterialButton(requireContext(), null, R.attr.materialButtonOutlinedStyle);
                    btnAction.setStrokeWidth(0);
                    btnAction.setTextSize(11);
                    btnAction.setPadding(dp(8), dp(4), dp(8), dp(4));
                    btnAction.setBackgroundColor(Color.TRANSPARENT);
                    btnAction.setTag("btn_action_" + index);
                    infoRow.addView(btnAction);

                    childLayout.addView(infoRow);

                    // Fills progress, size and button from the episode's current state, using the
                    // same routine the payload path uses.
                    updateChildView(item, tvProgress, tvSize, progressBar, btnAction);

                    // Error rows retry and paused or downloading rows toggle; any other status
                    // shows a disabled "waiting" button.
                    if ("error".equals(item.status)) {
                        btnAction.setText("重试");
                        btnAction.setTextColor(Theme.error);
                        btnAction.setOnClickListener(v -> retry(item));
                    } else if ("paused".equals(item.status)) {
                        btnAction.setText("继续");
                        btnAction.setTextColor(Theme.secondary);
                        btnAction.setOnClickListener(v -> toggleItem(item));
                    } else if ("downloading".equals(item.status)) {
                        btnAction.setText("暂停");
                        btnAction.setTextColor(Theme.secondary);
                        btnAction.setOnClickListener(v -> toggleItem(item));
                    } else {
                        btnAction.setText("等待");
                        btnAction.setTextColor(Theme.onSurfaceVariant);
                        btnAction.setEnabled(false);
                    }

                    // A long press asks for confirmation and deletes only this episode; returning
                    // true consumes the press.
                    childLayout.setOnLongClickListener(v -> {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle("删除任务")
                                .setMessage("确定删除 " + item.episodeName + " ?")
                                .setPositiveButton("删除", (dialog, which) -> deleteItem(item))
                                .setNegativeButton("取消", null)
                                .show();
                        return true;
                    });

                    return childLayout;
                }

                /**
                 * Updates one row's progress views and button from the episode. Each branch sets
                 * text, colour, enabled state and listener, because the same views are reused from
                 * refresh to refresh.
                 */
                private void updateChildView(DownloadItem item, MaterialTextView tvProgress,
                                             MaterialTextView tvSize, LinearProgressIndicator progressBar,
                                             MaterialButton btnAction) {
                    if ("downloading".equals(item.status) || "paused".equals(item.status)) {
                        // Progress counts segments (downloadedTs of totalTs), not bytes.
                        int total = item.totalTs;
                        int downloaded = item.downloadedTs;
                        if (total > 0) {
                            // The long cast keeps downloaded * 100 from overflowing int, and the
                            // division truncates; 37 of 150 segments gives 3700 / 150 = 24
                            // percent.
                            int progress = (int) ((long) downloaded * 100 / total);
                            progressBar.setIndeterminate(false);
                            progressBar.setProgressCompat(progress, true);
                            tvProgress.setText(progress + "%");
                            String sizeText = formatBytes(item.downloadedBytes) + " / " +
                                    formatBytes(item.totalBytes > 0 ? item.totalBytes : total * 1024L * 1024);
                            tvSize.setText(sizeText);
                        } else {
                            // With no segment total yet, the bar turns indeterminate and only the
                            // bytes downloaded so far are shown.
                            progressBar.setIndeterminate(true);
                            tvProgress.setText("...");
                            tvSize.setText(formatBytes(item.downloadedBytes));
                        }
                    } else if ("completed".equals(item.status)) {
                        // A completed episode shows a full bar and its total size.
                        progressBar.setIndeterminate(false);
                        progressBar.setProgressCompat(100, true);
                        tvProgress.setText("100%");
                        tvSize.setText(formatBytes(item.totalBytes));
                    } else {
                        // Any other status, such as error or waiting, shows an indeterminate bar
                        // with "..." and "0B".
                        progressBar.setIndeterminate(true);
                        tvProgress.setText("...");
                        tvSize.setText(formatBytes(0));
                    }

                    // Each branch sets enabled explicitly, because a button disabled while waiting
                    // has to become clickable again once the episode starts downloading.
                    if ("error".equals(item.status)) {
                        btnAction.setText("重试");
                        btnAction.setTextColor(Theme.error);
                        btnAction.setEnabled(true);
                        btnAction.setOnClickListener(v -> retry(item));
                    } else if ("paused".equals(item.status)) {
                        btnAction.setText("继续");
                        btnAction.setTextColor(Theme.secondary);
                        btnAction.setEnabled(true);
                        btnAction.setOnClickListener(v -> toggleItem(item));
                    } else if ("downloading".equals(item.status)) {
                        btnAction.setText("暂停");
                        btnAction.setTextColor(Theme.secondary);
                        btnAction.setEnabled(true);
                        btnAction.setOnClickListener(v -> toggleItem(item));
                    } else {
                        btnAction.setText("等待");
                        btnAction.setTextColor(Theme.onSurfaceVariant);
                        btnAction.setEnabled(false);
                        // Removing the listener stops a row that has moved to waiting from keeping
                        // the click action of its earlier status.
                        btnAction.setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * Activity-level dp conversion: density times dp, truncated to whole pixels.
     */
    private int dp(int px) {
        return (int) (px * getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up a resource id by name, first as a mipmap, then as a drawable. getIdentifier returns
     * 0 when nothing matches, so 0 means neither exists.
     */
    private int getMipmapId(String name) {
        int id = getResources().getIdentifier(name, "mipmap", getPackageName());
        if (id != 0) return id;
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }
}
