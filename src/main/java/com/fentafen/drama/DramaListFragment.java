package com.fentafen.drama;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.loadingindicator.LoadingIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 短剧列表页 Fragment
 * 
 * - 布局: 瀑布流 (StaggeredGrid)
 * - 视觉风格: Material 3 卡片, 封面圆角
 */
public class DramaListFragment extends Fragment {

    // ==================== 常量 ====================
    
    private static final String ARG_TYPE = "type";
    /**
     * This fixed id is passed to the recommendation engine for every page.
     */
    private static final String USER_ID = "default_user";

    // ==================== 视图 ====================
    
    private RecyclerView recyclerView;
    private DramaGridAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loadingContainer;
    private LoadingIndicator loadingIndicator;
    private TextView emptyView;

    // ==================== 状态 ====================
    
    private String listType;
    /**
     * The adapter holds this same list, so every change to it must be followed by a notify call.
     */
    private List<DramaModels.VideoItem> dataList = new ArrayList<>();
    
    private boolean isLoading = false;
    private boolean isLastPage = false;
    private boolean isRefreshing = false;
    private String currentKeyword = "";
    private int currentRequestSerial = 0;
    private int consecutiveEmptyPages = 0;
    private Set<String> loadedBookIds = new HashSet<>();
    private OnDataLoadedListener pendingLoadListener;

    // ==================== 生命周期 ====================

    public static DramaListFragment newInstance(String type) {
        DramaListFragment fragment = new DramaListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listType = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // SwipeRefreshLayout
        swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 使用动态主题色（由 updateTheme 同步；切换主题时会被再次刷新）
        swipeRefreshLayout.setColorSchemeColors(com.fentafen.Theme.primary);
        swipeRefreshLayout.setOnRefreshListener(this::refreshData);
        
        // RecyclerView (StaggeredGrid)
        recyclerView = new RecyclerView(requireContext());
        // 2列瀑布流，垂直方向
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE); // 防止Item交错导致空隙难看
        recyclerView.setLayoutManager(layoutManager);
        
        int padding = dp(12);
        recyclerView.setPadding(padding, 0, padding, 0);
        int spacing = dp(8);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Half the spacing on each side adds up to a full gap between columns. For
                // example, 8dp spacing gives 4dp plus 4dp.
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
                outRect.top = spacing; // 统一使用 spacing 作为上下间距
                outRect.bottom = spacing;
            }
        });
        
        // Adapter
        adapter = new DramaGridAdapter(requireContext(), dataList, padding, videoItem -> {
            showEpisodeDialog(videoItem);
        });
        recyclerView.setAdapter(adapter);
        
        swipeRefreshLayout.addView(recyclerView);
        
        // Loading Indicator (MD3)
        loadingContainer = new LinearLayout(requireContext());
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setGravity(android.view.Gravity.CENTER);
        loadingContainer.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingContainer.setBackgroundColor(0x00000000);
        loadingContainer.setVisibility(View.GONE);
        
        loadingIndicator = new LoadingIndicator(requireContext());
        loadingIndicator.setIndicatorColor(com.fentafen.Theme.primary);
        loadingIndicator.setIndicatorSize(dp(48));
        loadingContainer.addView(loadingIndicator);
        
        // Empty View
        emptyView = new TextView(requireContext());
        emptyView.setText("暂无数据\n下拉重试");
        emptyView.setTextSize(16);
        emptyView.setTextColor(com.fentafen.Theme.onSurfaceVariant);
        emptyView.setGravity(android.view.Gravity.CENTER);
        emptyView.setVisibility(View.GONE);
        // Empty View Content (Top Aligned)
        emptyView.setPadding(0, dp(100), 0, 0);
        
        // Children added later draw on top, so the loading overlay and empty text cover the list.
        FrameLayout rootLayout = new FrameLayout(requireContext());
        rootLayout.addView(swipeRefreshLayout);
        rootLayout.addView(loadingContainer);
        rootLayout.addView(emptyView);
        
        // Scroll Listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Paging is checked only while scrolling toward the end (dy > 0).
                if (dy > 0) {
                    StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) rv.getLayoutManager();
                    if (lm == null) return;
                    
                    // Returns one position per span, two here, and the larger one is used.
                    int[] lastPositions = lm.findLastVisibleItemPositions(null);
                    int maxPos = max(lastPositions);
                    int totalCount = lm.getItemCount();
                    
                    // 预加载阈值: 剩余2个Item时加载
                    if (!isLoading && !isLastPage && maxPos >= totalCount - 2) {
                        loadMore();
                    }
                }
            }
        });
        
        // 初始加载
        loadData(null);
        
        return rootLayout;
    }
    
    /**
     * Expects a non-empty array. The two-span layout always gives two entries.
     */
    private int max(int[] nums) {
        int max = nums[0];
        for (int i = 1; i < nums.length; i++) {
            if (nums[i] > max) max = nums[i];
        }
        return max;
    }

    // ==================== 数据加载 ====================
    
    public void loadData(OnDataLoadedListener onLoad) {
        // The listener is stored even when no new load starts. It then fires at the end of
        // whichever load is running, and only once.
        this.pendingLoadListener = onLoad;
        // 防止重复触发
        if (!isLoading && !isRefreshing) {
            refreshData();
        }
    }
    
    private void refreshData() {
        // Ignores a second refresh while one is in progress, e.g. a pull gesture during the
        // initial load.
        if (isRefreshing) return;
        isRefreshing = true;
        isLastPage = false;
        consecutiveEmptyPages = 0;
        loadedBookIds.clear();
        dataList.clear();
        // The footer counts as an extra adapter position, so it is dropped together with the data
        // before notifying.
        adapter.setLoadingMore(false); // 停止旧的Footer
        adapter.notifyDataSetChanged();
        
        emptyView.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE); // 下拉刷新已有动画，不显示全屏Loading
        
        isLoading = true;
        
        // The keyword is picked only while it is empty. Later refreshes reuse the same keyword.
        if (TextUtils.isEmpty(currentKeyword)) {
            currentKeyword = DramaRecommendationEngine.getRandomKeyword();
        }

        // Each refresh gets a new serial. A search response whose serial no longer matches
        // currentRequestSerial has its items dropped.
        int reqSerial = ++currentRequestSerial;
        loadInitialCategoryData(reqSerial);
    }

    private void loadInitialCategoryData(int requestSerial) {
        // Lists other than "category" fetch nothing here and end the load at once.
        if (!"category".equals(listType)) {
            onDataLoaded();
            return;
        }

        // 首次自动加载时显示 loading
        if (dataList.isEmpty() && !isRefreshing) {
            loadingContainer.setVisibility(View.VISIBLE);
        }

        DramaApi.searchQimaoPublic(currentKeyword, 1, new DramaApi.ApiCallback<List<DramaModels.VideoItem>>() {
            @Override
            public void onSuccess(List<DramaModels.VideoItem> data) {
                // A response from an older request adds no items, but onDataLoaded still runs and
                // clears the loading flags.
                if (requestSerial != currentRequestSerial) {
                    onDataLoaded();
                    return;
                }

                List<DramaModels.VideoItem> newItems = new ArrayList<>();
                if (data != null) {
                    for (DramaModels.VideoItem item : data) {
                        // Items are deduplicated by book_id across all pages. loadedBookIds is
                        // cleared only by refreshData.
                        if (!loadedBookIds.contains(item.book_id)) {
                            loadedBookIds.add(item.book_id);
                            newItems.add(item);
                        }
                    }
                }

                if (!newItems.isEmpty()) {
                    dataList.addAll(newItems);
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.GONE);
                    consecutiveEmptyPages = 0;
                } else {
                    // An empty first page shows the empty view and sets isLastPage, so scrolling
                    // will not call loadMore until the next refresh.
                    emptyView.setVisibility(View.VISIBLE);
                    isLastPage = true;
                }

                onDataLoaded();
            }

            @Override
            public void onError(String error) {
                if (requestSerial != currentRequestSerial) {
                    onDataLoaded();
                    return;
                }
                Toast.makeText(getContext(), "加载失败: " + error, Toast.LENGTH_SHORT).show();
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("加载失败\n下拉重试");
                onDataLoaded();
            }
        });
    }
    
    private void loadMore() {
        if (isLoading || isLastPage) return;
        isLoading = true;
        adapter.setLoadingMore(true);
        
        DramaRecommendationEngine.getInstance().recommend(USER_ID, new DramaRecommendationEngine.RecommendCallback() {
            @Override
            public void onSuccess(List<DramaModels.VideoItem> data) {
                if (data != null && !data.isEmpty()) {
                    List<DramaModels.VideoItem> newItems = new ArrayList<>();
                    for (DramaModels.VideoItem item : data) {
                        if (!loadedBookIds.contains(item.book_id)) {
                            loadedBookIds.add(item.book_id);
                            newItems.add(item);
                        }
                    }
                    
                    // When a whole page is already shown, the fetch is retried while
                    // consecutiveEmptyPages is below 2 (0→1→2). A third all-duplicate page in a
                    // row ends paging. Any page with new items resets the count to 0.
                    if (newItems.isEmpty()) {
                        if (consecutiveEmptyPages < 2) {
                            consecutiveEmptyPages++;
                            // 全部重复时重试，需先释放加载标记
                            isLoading = false;
                            loadMore(); 
                            return;
                        } else {
                             isLastPage = true;
                             adapter.setLoadingMore(false);
                        }
                    } else {
                        consecutiveEmptyPages = 0;
                        // The start index is taken before appending. For example, with 10 items
                        // shown and 6 new ones, positions 10 to 15 are inserted.
                        int positionStart = dataList.size();
                        dataList.addAll(newItems);
                        adapter.notifyItemRangeInserted(positionStart, newItems.size());
                        adapter.setLoadingMore(false); // 加载完成，隐藏底部动画
                        
                        // Episodes are requested for each new item, and the results are discarded.
                        for(DramaModels.VideoItem item : newItems) {
                            prefetchEpisodes(item.book_id);
                        }
                    }
                } else {
                    isLastPage = true;
                    adapter.setLoadingMore(false);
                }
                onDataLoaded();
            }
            
            @Override
            public void onError(String error) {
                if (isAdded()) Toast.makeText(getContext(), "加载更多失败: " + error, Toast.LENGTH_SHORT).show();
                // After an error, automatic paging stays off. Only a refresh resets isLastPage.
                isLastPage = true; // 出错暂时不再尝试自动上拉加载
                adapter.setLoadingMore(false);
                onDataLoaded();
            }
        });
    }

    // 预取剧集，结果不在此处理
    private void prefetchEpisodes(String bookId) {
        DramaApi.getEpisodes(bookId, new DramaApi.ApiCallback<DramaApi.EpisodeResult>() {
            @Override
            public void onSuccess(DramaApi.EpisodeResult result) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }
    
    /**
     * Every load path ends here. It clears both flags, hides the overlay and the pull spinner,
     * then fires the pending listener once and drops it.
     */
    private void onDataLoaded() {
        isLoading = false;
        isRefreshing = false;
        loadingContainer.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (pendingLoadListener != null) {
            pendingLoadListener.onLoaded();
            pendingLoadListener = null;
        }
    }

    public void updateTheme() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeColors(com.fentafen.Theme.primary);
        }
    }

    // ==================== 交互逻辑 ====================
    
    private void showEpisodeDialog(DramaModels.VideoItem item) {
        // The full-screen overlay stays up during the episode fetch and is hidden on both
        // outcomes.
        loadingContainer.setVisibility(View.VISIBLE);
        
        DramaApi.getEpisodes(item.book_id, new DramaApi.ApiCallback<DramaApi.EpisodeResult>() {
            @Override
            public void onSuccess(DramaApi.EpisodeResult data) {
                loadingContainer.setVisibility(View.GONE);
                if (!isAdded()) return;
                
                EpisodeBottomSheet sheet = EpisodeBottomSheet.newInstance(item, data.episodes);
                sheet.setBookDetail(
                    data.bookName,
                    data.bookDesc,
                    data.bookPic,
                    data.author,
                    data.category,
                    data.duration,
                    data.totalEpisodes
                );
                
                sheet.setOnEpisodeSelectedListener((episode) -> {
                     // The playback target is looked up when an episode is picked: the activity
                     // first, then the parent fragment. If neither implements the callback,
                     // picking does nothing.
                     if (getActivity() instanceof DramaPlayCallback) {
                        ((DramaPlayCallback) getActivity()).playDramaWithEpisode(item, episode);
                    } else if (getParentFragment() instanceof DramaPlayCallback) {
                        ((DramaPlayCallback) getParentFragment()).playDramaWithEpisode(item, episode);
                    }
                });
                
                sheet.show(getParentFragmentManager(), "EpisodeBottomSheet");
            }
            
            @Override
            public void onError(String error) {
                loadingContainer.setVisibility(View.GONE);
                if (!isAdded()) return;
                Toast.makeText(getContext(), "获取剧集失败: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ==================== Adapter (Staggered) ====================
    
    static class DramaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_LOADING = 1;

        private Context context;
        private List<DramaModels.VideoItem> list;
        private OnItemClickListener listener;
        private int itemWidth;
        private int itemHeight; 
        private boolean isLoadingMore = false;
        
        interface OnItemClickListener {
            void onClick(DramaModels.VideoItem item);
        }
        
        DramaGridAdapter(Context ctx, List<DramaModels.VideoItem> list, int padding, OnItemClickListener listener) {
            this.context = ctx;
            this.list = list;
            this.listener = listener;
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            int spacing = dp(8);
            // For a 1080px screen at density 3: padding 36px and spacing 24px give 72 + 72 = 144.
            // The width is (1080 − 144) / 2 = 468px and the cover height is 702px.
            int totalPadding = padding * 2 + spacing * 3;
            itemWidth = (screenWidth - totalPadding) / 2;
            itemHeight = (int)(itemWidth * 1.5f); // 封面高宽比 1.5
        }
        
        public void setLoadingMore(boolean isLoading) {
            // Notifies only on a real change. The footer sits at position list.size(), so the
            // whole set is refreshed.
            if (this.isLoadingMore != isLoading) {
                this.isLoadingMore = isLoading;
                notifyDataSetChanged();
            }
        }
        
        @Override
        public int getItemViewType(int position) {
            // The footer is the one extra position after the last item, and only while loading
            // more.
            if (isLoadingMore && position == list.size()) return VIEW_TYPE_LOADING;
            return VIEW_TYPE_ITEM;
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_LOADING) {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(android.view.Gravity.CENTER);
                layout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(80)));
                
                LoadingIndicator pb = new LoadingIndicator(context);
                pb.setIndicatorColor(com.fentafen.Theme.primary);
                pb.setIndicatorSize(dp(32));
                layout.addView(pb);

                // 底部加载项横跨两列
                StaggeredGridLayoutManager.LayoutParams footerParams = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Full span makes the footer sit below both columns instead of inside one.
                footerParams.setFullSpan(true);
                layout.setLayoutParams(footerParams);
                return new LoadingViewHolder(layout);
            }
            
            // MD3 Card View
            MaterialCardView card = new MaterialCardView(context);
            // 宽度 MATCH_PARENT 由 span 决定，高度 WRAP_CONTENT
            card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            card.setCardBackgroundColor(com.fentafen.Theme.surface);
            card.setRadius(dp(16)); // MD3 Large Rounded
            card.setCardElevation(0f); // Flat style
            card.setStrokeWidth(0);
            
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            card.addView(content);
            
            // Cover Image Container (Rounded)
            FrameLayout coverContainer = new FrameLayout(context);
            coverContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); //  高度自适应
            coverContainer.setClipToOutline(true); // Enable rounded corners for image
            coverContainer.setBackgroundColor(com.fentafen.Theme.surfaceContainerHighest);
            
            ImageView cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Keeping view bounds unadjusted holds the cover at the fixed height set when binding.
            cover.setAdjustViewBounds(false); // 强制 CENTER_CROP
            // 高度在绑定时设置
            cover.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cover.setClipToOutline(true); // Enable rounded corners for image
            coverContainer.addView(cover);
            
            // Top Right Score (Overlay)
            TextView topScoreText = new TextView(context);
            topScoreText.setTextColor(0xFFFFFFFF);
            topScoreText.setTextSize(13);
            topScoreText.setPadding(dp(10), dp(10), dp(10), dp(10));
            
            FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams(-2, -2);
            scoreParams.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
            scoreParams.rightMargin = dp(10);
            scoreParams.topMargin = dp(10);
            topScoreText.setLayoutParams(scoreParams);
            coverContainer.addView(topScoreText);
            
            // Bottom Right Stats (Play Count)
            MaterialCardView playCountCard = new MaterialCardView(context);
            playCountCard.setRadius(dp(6));
            playCountCard.setCardElevation(0);
            playCountCard.setStrokeWidth(0);
            playCountCard.setCardBackgroundColor(com.fentafen.Theme.primary);
            
            FrameLayout.LayoutParams pcParams = new FrameLayout.LayoutParams(-2, -2);
            pcParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
            pcParams.rightMargin = dp(8);
            pcParams.bottomMargin = dp(8);
            playCountCard.setLayoutParams(pcParams);
            
            TextView playCountText = new TextView(context);
            playCountText.setTextColor(0xFFFFFFFF);
            playCountText.setTextSize(12);
            playCountText.setPadding(dp(8), dp(3), dp(8), dp(3));
            playCountCard.addView(playCountText);
            coverContainer.addView(playCountCard);
            
            content.addView(coverContainer);
            
            // Title
            TextView title = new TextView(context);
            title.setPadding(dp(12), dp(12), dp(12), dp(4));
            title.setTextSize(15);
            title.setTextColor(com.fentafen.Theme.onSurface);
            title.setMaxLines(2);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            content.addView(title);
            
            // Info
            TextView info = new TextView(context);
            info.setPadding(dp(12), 0, dp(12), dp(8));
            info.setTextSize(11);
            info.setTextColor(com.fentafen.Theme.onSurfaceVariant);
            info.setMaxLines(2);
            info.setEllipsize(android.text.TextUtils.TruncateAt.END);
            content.addView(info);
            
            // Desc
            TextView body = new TextView(context);
            body.setPadding(dp(12), 0, dp(12), dp(12));
            body.setTextSize(12);
            body.setTextColor(com.fentafen.Theme.onSurfaceVariant);
            body.setMaxLines(2); // 限制到2行
            body.setEllipsize(android.text.TextUtils.TruncateAt.END);
            body.setVisibility(View.GONE); // 默认隐藏，避免空间占用
            content.addView(body);
            
            return new ItemViewHolder(card, cover, title, info, body, topScoreText, playCountText, playCountCard);
        }
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder vh = (ItemViewHolder) holder;
                DramaModels.VideoItem item = list.get(position);
                
                // 1. 设置封面尺寸
                ViewGroup.LayoutParams lp = vh.cover.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Every cover gets the same fixed height, so column heights vary only with the
                // text below it.
                lp.height = itemHeight;
                vh.cover.setLayoutParams(lp);

                // 2. 设置标题
                String title = item.name != null ? item.name : item.series_title;
                vh.title.setText(title != null ? title : "未知剧名");
                
                // 3. 设置简介 info (标签或主演) - 第一行次要信息
                StringBuilder infoSb = new StringBuilder();
                // 优先显示标签 (category), 填补空白
                if (item.category != null && !item.category.isEmpty()) {
                    infoSb.append(item.category);
                }
                // 如果没标签, 显示演员和年份
                if (infoSb.length() == 0) {
                    if (item.actor != null && !item.actor.isEmpty()) infoSb.append(item.actor);
                    if (item.year != null && !item.year.isEmpty()) {
                         if (infoSb.length() > 0) infoSb.append(" · ");
                         infoSb.append(item.year);
                    }
                }
                if (infoSb.length() == 0) infoSb.append("短剧");
                vh.info.setText(infoSb.toString());
                
                // 4. 设置播放次数
                if (item.play_cnt != null && !item.play_cnt.isEmpty()) {
                    try {
                        long count = Long.parseLong(item.play_cnt);
                        // For example, 123456 gives "12.3万播放" and 9999 gives "9999次播放".
                        String countStr = count >= 10000 ? String.format("%.1f万播放", count / 10000.0) : count + "次播放";
                        vh.playCountText.setText(countStr);
                        vh.playCountCard.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                         // A value that does not parse as a long is shown unchanged.
                         vh.playCountText.setText(item.play_cnt);
                         vh.playCountCard.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Holders are reused, so each branch sets visibility both ways to avoid
                    // showing values left from another item.
                    vh.playCountCard.setVisibility(View.GONE);
                }

                // 5. 设置右上角分数
                if (item.score != null && !item.score.isEmpty()) {
                    vh.topScoreText.setText(item.score);
                    vh.topScoreText.setVisibility(View.VISIBLE);
                } else {
                    vh.topScoreText.setVisibility(View.GONE);
                }
                
                // 6. 设置详细描述 Body (第三行)
                if (item.description != null && !item.description.isEmpty() && item.description.length() > 10) {
                    vh.desc.setVisibility(View.VISIBLE);
                    vh.desc.setText(item.description);
                } else {
                    vh.desc.setVisibility(View.GONE);
                }

                // 7. 加载封面
                Glide.with(context)
                    .load(item.cover)
                    .placeholder(com.fentafen.Theme.surfaceContainerHighest)
                    .error(com.fentafen.Theme.surfaceContainerHighest)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .centerCrop()
                    .into(vh.cover);
                
                // The listener is set on every bind so the click uses the item now bound, not one
                // from an earlier use of this holder.
                vh.itemView.setOnClickListener(v -> listener.onClick(item));
            }
        }
        
        @Override
        public int getItemCount() { return list.size() + (isLoadingMore ? 1 : 0); }
        
        private int dp(int value) {
            // Adding 0.5 rounds to the nearest pixel. For example, 12dp at density 2.625 is 31.5,
            // which becomes 32.
            return (int)(value * context.getResources().getDisplayMetrics().density + 0.5f);
        }
        
        static class LoadingViewHolder extends RecyclerView.ViewHolder {
            public LoadingViewHolder(View itemView) { super(itemView); }
        }
        
        static class ItemViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            ImageView cover;
            TextView title;
            TextView info;
            TextView desc; 
            
            TextView topScoreText;
            TextView playCountText;
            MaterialCardView playCountCard;
            
            public ItemViewHolder(MaterialCardView card, ImageView cover, TextView title, TextView info, TextView desc, TextView scoreText, TextView pcText, MaterialCardView pcCard) {
                super(card);
                this.card = card;
                this.cover = cover;
                this.title = title;
                this.info = info;
                this.desc = desc;
                this.topScoreText = scoreText;
                this.playCountText = pcText;
                this.playCountCard = pcCard;
            }
        }
    }
    
    // ==================== Helpers ====================
    
    public interface OnDataLoadedListener { void onLoaded(); }
    public interface DramaPlayCallback {
        void playDramaWithEpisode(DramaModels.VideoItem item, DramaModels.Episode episode);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the listener keeps a load that finishes after the view is gone from calling
        // back.
        pendingLoadListener = null;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        // Bumping the serial makes any search still in flight be ignored when it returns after the
        // view is gone.
        currentRequestSerial++;
    }

    private int dp(int value) {
        return (int)(value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
