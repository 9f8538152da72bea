/*
 * Search screen whose whole UI is built in code: a pill-shaped search field above a three-column
 * grid of results, plus a loading indicator and an empty-results label. Submitting a keyword (icon
 * tap or the keyboard search action) resets paging state and asks DramaApi.search for page 1.
 * Scrolling near the end asks for the next page. A generation counter drops callbacks from earlier
 * searches, and isLoading and isLastPage gate paging. Tapping a result fetches its episodes and,
 * when there are any, opens EpisodeSwipeActivity starting at 1.
 */
package com.fentafen.drama;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.fentafen.Theme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DramaSearchActivity extends AppCompatActivity {

    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS).build();

    private RecyclerView rvResults;
    private TextView tvEmpty;
    private EditText etSearch;
    private LinearLayout loadingContainer;
    private LoadingIndicator loadingIndicator;
    private ResultAdapter adapter;
    private final List<DramaModels.VideoItem> resultList = new ArrayList<>();

    /**
     * Last page number that came back with items; loadNextPage asks for currentPage + 1, so after
     * an error the same page number is requested again on the next scroll.
     */
    private int currentPage = 1;
    private String currentKeyword = "";
    /**
     * Set only by loadNextPage and cleared by the current search's callbacks, so onScrolled, which
     * fires many times per fling, starts at most one next-page request at a time.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Bumped by each doSearch; every request captures the value, and a callback whose captured
     * value no longer matches returns untouched, so pages from an older keyword never mix into the
     * list.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
        buildLayout();
    }

    private void initTheme() {
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds
        // itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Theme.surfaceContainerLow);
        // The light status bar flag exists from API 23 and switches the status bar icons to dark,
        // for a light surface colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void buildLayout() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Theme.surfaceContainerLow);
        setContentView(root);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(content);

        // Search bar with theme color
        MaterialCardView searchCard = new MaterialCardView(this);
        searchCard.setCardBackgroundColor(Theme.surfaceContainerHighest);
        // A radius of 28dp on a 56dp-tall card is half the height, which gives fully rounded ends.
        searchCard.setRadius(dp(28));
        searchCard.setCardElevation(0);
        LinearLayout.LayoutParams searchCardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        searchCardLp.leftMargin = dp(16); searchCardLp.rightMargin = dp(16); searchCardLp.topMargin = dp(16);
        searchCard.setLayoutParams(searchCardLp);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(dp(20), 0, dp(20), 0);
        searchCard.addView(searchRow);

        // Search icon
        ImageView searchIcon = new ImageView(this);
        // The icon is looked up by name at run time, first among drawables and then mipmaps;
        // getIdentifier returns 0 when none matches, and the platform search icon is used instead.
        int resId = getResources().getIdentifier("MaterialSymbolsSearchRounded", "drawable", getPackageName());
        if (resId == 0) resId = getResources().getIdentifier("MaterialSymbolsSearchRounded", "mipmap", getPackageName());
        searchIcon.setImageResource(resId != 0 ? resId : android.R.drawable.ic_menu_search);
        searchIcon.setColorFilter(Theme.onSurfaceVariant);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        searchRow.addView(searchIcon);

        etSearch = new EditText(this);
        etSearch.setHint("搜索短剧名称");
        etSearch.setHintTextColor(Theme.onSurfaceVariant);
        etSearch.setTextSize(16);
        etSearch.setTextColor(Theme.onSurface);
        etSearch.setBackgroundColor(Color.TRANSPARENT);
        etSearch.setSingleLine(true);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Zero width with weight 1 lets the field take all the width left beside the 24dp icon.
        etSearch.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        searchRow.addView(etSearch);

        content.addView(searchCard);

        // Result list: 3 columns
        rvResults = new RecyclerView(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        rvResults.setLayoutManager(gridLayoutManager);
        rvResults.setPadding(dp(12), dp(8), dp(12), dp(24));
        rvResults.setClipToPadding(false);
        rvResults.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Each cell gets 4dp on both sides (8dp between neighbours) and 8dp below; positions
            // 0–2 form the first row and get no top offset, so later rows sit 16dp apart (8dp
            // bottom plus 8dp top).
            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == RecyclerView.NO_POSITION) return;
                int space = dp(8);
                outRect.left = space / 2; outRect.right = space / 2;
                outRect.top = (pos < 3) ? 0 : space;
                outRect.bottom = space;
            }
        });
        adapter = new ResultAdapter(resultList);
        rvResults.setAdapter(adapter);
        rvResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                int total = lm.getItemCount();
                // Prefetches before the real end: with 20 items, total - 4 = 16, so the next page
                // is requested once position 16 is visible.
                if (!isLoading && !isLastPage && lastVisible >= total - 4) {
                    loadNextPage();
                }
            }
        });
        // Zero height with weight 1 makes the grid fill the space below the search card.
        content.addView(rvResults, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Loading indicator
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingLayout.setVisibility(View.GONE);
        loadingContainer = loadingLayout;

        loadingIndicator = new LoadingIndicator(this);
        loadingIndicator.setIndicatorColor(Theme.primary);
        loadingIndicator.setIndicatorSize(dp(48));
        loadingLayout.addView(loadingIndicator);
        content.addView(loadingLayout);

        // Empty text
        tvEmpty = new TextView(this);
        tvEmpty.setText("暂无搜索结果");
        tvEmpty.setTextSize(16);
        tvEmpty.setTextColor(Theme.onSurfaceVariant);
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setVisibility(View.GONE);
        content.addView(tvEmpty);

        // Search icon click and keyboard search action
        searchIcon.setOnClickListener(v -> doSearch());
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); return true; }
            return false;
        });
    }

    private void doSearch() {
        String keyword = etSearch.getText().toString().trim();
        // Whitespace-only input is trimmed to empty, so it only shows a toast and leaves the
        // current results and paging state as they are.
        if (TextUtils.isEmpty(keyword)) { Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show(); return; }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        // Bumped before any state changes, so a request still in flight for the previous keyword
        // is ignored when it returns.
        searchGeneration++;
        currentKeyword = keyword;
        currentPage = 1;
        isLastPage = false;
        resultList.clear();
        adapter.notifyDataSetChanged();
        loadingContainer.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The grid stays hidden until a first page with items arrives; if page 1 fails, neither
        // the grid nor the empty label is shown.
        rvResults.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        searchByKeyword(currentKeyword, currentPage);
    }

    private void searchByKeyword(String keyword, int page) {
        // Captured per request and compared in both callbacks below.
        final int generation = searchGeneration;
        DramaApi.search(keyword, page, new DramaApi.ApiCallback<List<DramaModels.VideoItem>>() {
            @Override public void onSuccess(List<DramaModels.VideoItem> items) {
                if (generation != searchGeneration) return;
                isLoading = false;
                loadingContainer.setVisibility(View.GONE);
                // An empty first page means no matches and shows the empty label; an empty later
                // page means the previous page was the last one.
                if (items == null || items.isEmpty()) {
                    if (page == 1) {
                        resultList.clear(); adapter.notifyDataSetChanged();
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else { isLastPage = true; }
                    return;
                }
                if (page == 1) resultList.clear();
                resultList.addAll(items);
                adapter.notifyDataSetChanged();
                rvResults.setVisibility(View.VISIBLE);
                currentPage = page;
                // A page holding fewer than 20 items is treated as the last; for example, 13 items
                // stops paging. A final page of exactly 20 is followed by one more request, whose
                // empty reply sets isLastPage above.
                if (items.size() < 20) isLastPage = true;
            }
            @Override public void onError(String msg) {
                if (generation != searchGeneration) return;
                isLoading = false;
                loadingContainer.setVisibility(View.GONE);
                Toast.makeText(DramaSearchActivity.this, "搜索失败: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadNextPage() {
        // Repeats the scroll listener's check so that every caller honours the same gate.
        if (isLoading || isLastPage) return;
        isLoading = true;
        searchByKeyword(currentKeyword, currentPage + 1);
    }

    /**
     * Converts dp to pixels by truncating; at density 2.75, dp(8) gives 22.
     */
    private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density); }

    @Override
    protected void onResume() {
        super.onResume();
        // The Umeng session calls are made in pairs here and in onPause, which lets it time how
        // long the screen is in use.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // ── Adapter ──
    private class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.VH> {
        private final List<DramaModels.VideoItem> items;
        /**
         * Fixed cell width: the 48dp taken away is the grid's 12dp padding on each side plus 3
         * cells × 8dp of decoration. At 1080px and density 3, the sum is (1080 - 96 - 48) / 3 =
         * 312px.
         */
        private final int itemW;
        ResultAdapter(List<DramaModels.VideoItem> list) {
            // Holds the activity's own resultList, so the clear and addAll calls in
            // searchByKeyword followed by notifyDataSetChanged are what update the grid.
            items = list;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            itemW = (dm.widthPixels - dp(32) - dp(8) * 2) / 3;
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MaterialCardView card = new MaterialCardView(DramaSearchActivity.this);
            card.setCardBackgroundColor(Theme.surface);
            card.setRadius(dp(16));
            card.setCardElevation(0);
            card.setLayoutParams(new RecyclerView.LayoutParams(itemW, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout ll = new LinearLayout(DramaSearchActivity.this);
            ll.setOrientation(LinearLayout.VERTICAL);
            card.addView(ll);

            ImageView img = new ImageView(DramaSearchActivity.this);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            // Covers are stretched by FIT_XY into a fixed 160dp height, so every row has the same
            // height whatever the image's shape.
            img.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));
            img.setClipToOutline(true);
            ll.addView(img);

            TextView title = new TextView(DramaSearchActivity.this);
            title.setTextSize(13); title.setTextColor(Theme.onSurface);
            title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dp(8), dp(8), dp(8), 0);
            ll.addView(title);

            TextView info = new TextView(DramaSearchActivity.this);
            info.setTextSize(10); info.setTextColor(Theme.onSurfaceVariant);
            info.setPadding(dp(8), dp(4), dp(8), dp(8));
            ll.addView(info);

            return new VH(card, img, title, info);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int pos) {
            DramaModels.VideoItem item = items.get(pos);
            holder.title.setText(item.name);
            // Shows the episode count with the 集 suffix when present, and the category otherwise.
            holder.info.setText(TextUtils.isEmpty(item.episode_cnt) ? item.category : item.episode_cnt + "集");
            // Loads through the activity's Glide lifecycle, shows a flat colour while the image
            // loads and rounds the bitmap's corners by 12dp.
            Glide.with(DramaSearchActivity.this)
                    .load(item.cover)
                    .placeholder(new ColorDrawable(Theme.surfaceContainerHighest))
                    .transform(new RoundedCorners(dp(12)))
                    .into(holder.cover);
            // Episodes are fetched at click time, one request per tap. A non-empty list opens the
            // swipe player with the item, its episodes and a start of 1, and an empty list shows a
            // toast.
            holder.itemView.setOnClickListener(v -> {
                DramaApi.getEpisodes(item.book_id, new DramaApi.ApiCallback<DramaApi.EpisodeResult>() {
                    @Override public void onSuccess(DramaApi.EpisodeResult r) {
                        if (r.episodes != null && !r.episodes.isEmpty())
                            EpisodeSwipeActivity.start(DramaSearchActivity.this, item, r.episodes, 1);
                        else Toast.makeText(DramaSearchActivity.this, "暂无剧集", Toast.LENGTH_SHORT).show();
                    }
                    @Override public void onError(String msg) { Toast.makeText(DramaSearchActivity.this, "获取剧集失败", Toast.LENGTH_SHORT).show(); }
                });
            });
        }

        @Override public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            ImageView cover; TextView title, info;
            /**
             * Keeps the cover, title and info views built in onCreateViewHolder so binding can set
             * them directly.
             */
            VH(View v, ImageView c, TextView t, TextView i) { super(v); cover=c; title=t; info=i; }
        }
    }
}
