/*
 * Builds the category-browsing screen in code and fills its three-column grid from one of two
 * sources: a fixed web API with built-in category and filter tables (default mode), or the active
 * site's Spider plugin. The constructor builds the views, registers for site switches, then either
 * resolves the site through initSite or loads the default categories. Every category or filter
 * chip tap resets the page to 1 and calls loadData, which sends the request to a three-thread
 * pool. Results are posted back through mainHandler, and only there are the shared lists and flags
 * changed. Tapping a cloud-drive folder pushes a snapshot of the browsing state onto a stack and
 * shows the folder's contents, with breadcrumbs to pop back out; onDestroy stops pending work.
 */
package com.fentafen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.fentafen.tvbox.TvBoxConfig;
import com.fentafen.tvbox.TvBoxSite;
import com.github.catvod.crawler.Spider;
import com.github.catvod.crawler.SpiderNull;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.loadingindicator.LoadingIndicator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分类页面。
 * 结合百度视频和 TVbox 插件两种数据源，提供分类浏览、筛选和播放功能。
 */
public class CategoryPage implements HomePage.SiteSwitchListener {

    /**
     * Text sizes handed to TextView.setTextSize(float), which reads them as sp, so they scale with
     * the user's font setting.
     */
    private static final int FONT_H0 = 30;
    private static final int FONT_H1 = 22;
    private static final int FONT_H2 = 18;
    private static final int FONT_H3 = 16;
    private static final int FONT_H4 = 14;
    private static final int FONT_H5 = 10;

    private Context ctx;
    private LinearLayout root, filterContent, breadcrumbRow;
    private FrameLayout topBar, contentContainer;
    private LinearLayout headerView;
    private LinearLayout tagContainer;
    private HorizontalScrollView categoryScrollRow;
    private LinearLayout categoryChipRow;
    private HorizontalScrollView breadcrumbScroll;
    private RecyclerView recyclerView;
    private LinearLayout loadingContainer;
    private FloatingActionButton fab;
    private VideoAdapter adapter;
    private LoadingIndicator loadingIndicator;
    /**
     * Captured once in the constructor; VideoAdapter derives its fixed card width from it.
     */
    private int screenWidth;

    /**
     * Backing list of the grid. Adapter position p shows videoList[p - 1], because position 0 is
     * the header. It is only changed inside runnables posted to the main thread.
     */
    private List<JSONObject> videoList = new ArrayList<>();
    /**
     * One-based page sent to the spider or API; reset to 1 whenever category or filters change and
     * advanced by loadMore.
     */
    private int currentPage = 1;
    /**
     * Gate that stops a second load from starting while one is in flight. Each result and error
     * path must reset it, or paging stops.
     */
    private boolean isLoading = false;
    /**
     * True when the last page returned at least 20 items, the count treated here as a full page.
     */
    private boolean hasMore = true;
    /**
     * While true, the loading spinner is shown instead of the content. The first result or error
     * that arrives swaps the two and clears it.
     */
    private boolean isFirstLoad = true;

    /**
     * Network, spider and JSON work runs on these three threads. Results come back through
     * mainHandler before any view or shared list is touched.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private String currentSiteKey = "";
    private TvBoxSite currentSite = null;
    /**
     * Incremented for each spider page request; a result is applied only if its captured id still
     * matches, so an older response arriving after a category or filter change is dropped.
     */
    private volatile int requestId = 0;

    /**
     * In default mode the index becomes the typeId ("0" to "3"). The name selects the filter
     * tables, the API endpoint and the channel parameter, so the names must match the switch cases
     * below.
     */
    private static final String[] DEFAULT_CATEGORIES = {"电影", "电视剧", "动漫", "综艺"};

    /**
     * One category chip. typeId is what is sent to the spider's categoryContent; typeName is the
     * chip label and is compared with the default names. Categories taken from a site config use
     * the name for both.
     */
    public static class CategoryItem {
        public String typeId;
        public String typeName;
        public CategoryItem(String typeId, String typeName) {
            this.typeId = typeId;
            this.typeName = typeName;
        }
    }

    private List<CategoryItem> categories = new ArrayList<>();
    private int currentCategoryIndex = 0;

    /**
     * One filter row. categoryId ties the row to a category's typeId, and "" or "0" means it
     * applies to every category. key is the map key used both in currentFilterValues and in the
     * spider's extend map.
     */
    public static class FilterItem {
        public String categoryId;
        public String key;
        public String name;
        public List<FilterValue> values = new ArrayList<>();
    }

    /**
     * One selectable value. n is the chip text, and it is also what the default sort mapping
     * reads. v is compared to decide selection and is the value sent to the spider or API.
     */
    public static class FilterValue {
        public String n;
        public String v;
        public FilterValue(String n, String v) {
            this.n = n;
            this.v = v;
        }
    }

    /**
     * Filter rows for all categories of the current source; updateFilterRowsByCategory shows only
     * the ones that apply.
     */
    private List<FilterItem> filters = new ArrayList<>();
    /**
     * Selected value per filter key, kept in insertion order. Rows with no entry are filled in
     * when they are drawn.
     */
    private LinkedHashMap<String, FilterValue> currentFilterValues = new LinkedHashMap<>();
    /**
     * True while the built-in categories and web API are in use. It also makes a grid tap open
     * search instead of the spider detail or playback.
     */
    private boolean isDefaultMode = false;

    /**
     * Built-in filter tables. Each entry becomes a FilterValue whose n and v are equal, and the
     * first entry is preselected. "全部" (all) is left out of requests.
     */
    private static final String[] MOVIE_TYPES = {"全部", "动作", "战争", "恐怖", "爱情", "喜剧", "古装", "犯罪", "惊悚", "丧尸", "科幻", "动画", "剧情", "武侠", "家庭", "悬疑", "奇幻", "历史", "青春", "冒险", "传记", "歌舞", "音乐", "网络大电影", "其他"};
    private static final String[] MOVIE_AREAS = {"全部", "内地", "香港", "台湾", "韩国", "日本", "印度", "法国", "美国", "德国", "英国", "泰国", "欧洲地区", "东南亚地区", "其他"};
    /**
     * buildDefaultApiUrl maps these names to its order parameter; only these three names have
     * cases there.
     */
    private static final String[] MOVIE_SORTS = {"热门", "更新", "评价"};

    private static final String[] TV_TYPES = {"全部", "古装", "都市", "言情", "武侠", "战争", "青春", "喜剧", "家庭", "伦理", "谍战", "军旅", "犯罪", "动作", "奇幻", "神话", "剧情", "历史", "经典", "乡村", "情景", "科幻", "网剧", "其他"};
    private static final String[] TV_AREAS = {"全部", "内地", "韩国", "日本", "美国", "泰国", "香港", "台湾", "英国", "法国", "Singapore", "其他"};
    private static final String[] TV_SORTS = {"热门", "更新"};

    private static final String[] ANIME_TYPES = {"全部", "热血", "冒险", "战争", "搞笑", "科幻", "动作", "励志", "情感", "少女", "校园", "推理", "萝莉", "机战", "百合", "少年", "运动", "社会", "原创"};
    private static final String[] ANIME_AREAS = {"全部", "国产", "日本", "欧美", "其他"};
    private static final String[] ANIME_SORTS = {"热门", "更新"};

    private static final String[] VARIETY_TYPES = {"全部", "情感", "真人秀", "脱口秀", "音乐", "选秀", "生活", "养成", "访谈", "晚会", "美食", "曲艺", "游戏互动", "播报", "旅游", "求职", "网综"};
    private static final String[] VARIETY_AREAS = {"全部", "内地", "台湾", "日韩", "欧美", "其他"};
    private static final String[] VARIETY_SORTS = {"热门", "更新"};

    /**
     * "全部" followed by the years from 2026 down to 2000, 28 entries in all, filled in by the
     * static block below.
     */
    private static final String[] DEFAULT_YEARS;
    static {
        List<String> years = new ArrayList<>();
        years.add("全部");
        for (int y = 2026; y >= 2000; y--) {
            years.add(String.valueOf(y));
        }
        DEFAULT_YEARS = years.toArray(new String[0]);
    }

    /**
     * The layout is built first because loadDefaultCategories rebuilds chips and filter rows, and
     * the load callbacks use the adapter and containers.
     */
    public CategoryPage(Context context) {
        this.ctx = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        buildLayout();
        HomePage.setSiteSwitchListener(this);

        // An empty key means no plugin site is active, so the page starts in default mode and
        // fetches page 1 from the web API.
        String siteKey = HomePage.getCurrentActiveSiteKey();
        if (!TextUtils.isEmpty(siteKey)) {
            initSite(siteKey);
        } else {
            loadDefaultCategories();
            loadData(true);
        }
    }

    /**
     * Posted to the main thread because the caller's thread is not known here. Any cloud-drive
     * browsing is dropped before reloading, and an empty key returns the page to default mode with
     * page 1.
     */
    @Override
    public void onSiteSwitched(String siteKey) {
        mainHandler.post(() -> {
            if (!isContextValid()) return;
            exitCloudDriveMode();
            if (TextUtils.isEmpty(siteKey)) {
                currentSiteKey = "";
                currentSite = null;
                loadDefaultCategories();
                currentPage = 1;
                loadData(true);
            } else {
                initSite(siteKey);
            }
        });
    }

    /**
     * Resolves a site key to a usable spider. A missing config, an unknown key, a null or
     * SpiderNull spider, or any exception each falls back to the default categories and web API.
     * If the site config lists categories, those names are used directly and filters are fetched
     * in the background; otherwise categories, filters and the first page all come from the
     * spider's homeContent.
     */
    private void initSite(String siteKey) {
        currentSiteKey = siteKey;
        isDefaultMode = false;
        // Cleared so the previous source's selections are not sent as extend parameters to the new
        // site.
        currentFilterValues.clear();
        try {
            TvBoxConfig config = TvBoxConfig.getInstance(ctx);
            if (config == null) {
                loadDefaultCategories();
                loadData(true);
                return;
            }
            LinkedHashMap<String, TvBoxSite> siteMap = config.getSiteMap();
            currentSite = siteMap != null ? siteMap.get(siteKey) : null;
            if (currentSite == null) {
                loadDefaultCategories();
                loadData(true);
                return;
            }
            Spider spider = config.getCSP(currentSite);
            if (spider == null || spider instanceof SpiderNull) {
                loadDefaultCategories();
                loadData(true);
                return;
            }
            // Config categories give typeId == typeName, so the name is what categoryContent
            // receives for these sites.
            if (currentSite.categories != null && !currentSite.categories.isEmpty()) {
                buildCategoriesFromSiteConfig();
                loadFiltersFromSpider();
                currentPage = 1;
                loadData(true);
            } else {
                loadCategoriesAndFiltersFromSpider();
            }
        } catch (Exception e) {
            loadDefaultCategories();
            loadData(true);
        }
    }

    /**
     * Chips and filter rows are redrawn in a posted runnable, so they run after the current call
     * finishes. currentCategoryIndex goes back to the first category.
     */
    private void buildCategoriesFromSiteConfig() {
        categories.clear();
        for (String name : currentSite.categories) {
            categories.add(new CategoryItem(name, name));
        }
        currentCategoryIndex = 0;
        mainHandler.post(() -> {
            if (!isContextValid()) return;
            rebuildCategoryChips();
            updateFilterRowsByCategory();
        });
    }

    /**
     * Fetches homeContent(true) on a worker and expects a JSON object with "class"
     * (type_id/type_name), "filters" (category id to rows of key/name/value[n,v]) and "list"
     * (videos). Everything is parsed into local lists and swapped into the fields only inside the
     * posted runnable, so main-thread code never sees a half-filled list.
     */
    private void loadCategoriesAndFiltersFromSpider() {
        executorService.execute(() -> {
            try {
                Spider spider = TvBoxConfig.getInstance(ctx).getCSP(currentSite);
                if (spider == null || spider instanceof SpiderNull) {
                    mainHandler.post(() -> {
                        if (!isContextValid()) return;
                        loadDefaultCategories();
                        loadData(true);
                    });
                    return;
                }
                String homeResult = spider.homeContent(true);
                List<CategoryItem> parsedCategories = new ArrayList<>();
                List<FilterItem> parsedFilters = new ArrayList<>();
                List<JSONObject> parsedVideos = new ArrayList<>();

                if (!TextUtils.isEmpty(homeResult)) {
                    JSONObject homeJson = new JSONObject(homeResult);
                    JSONArray classArray = homeJson.optJSONArray("class");
                    if (classArray != null) {
                        for (int i = 0; i < classArray.length(); i++) {
                            JSONObject cls = classArray.getJSONObject(i);
                            String typeId = cls.optString("type_id", "");
                            String typeName = cls.optString("type_name", "");
                            // Entries without a name are skipped; an empty type_id is kept as it
                            // is.
                            if (!TextUtils.isEmpty(typeName)) {
                                parsedCategories.add(new CategoryItem(typeId, typeName));
                            }
                        }
                    }
                    JSONObject filtersJson = homeJson.optJSONObject("filters");
                    if (filtersJson != null) {
                        Iterator<String> catIt = filtersJson.keys();
                        while (catIt.hasNext()) {
                            String catId = catIt.next();
                            JSONArray filterArray = filtersJson.optJSONArray(catId);
                            if (filterArray == null) continue;
                            for (int i = 0; i < filterArray.length(); i++) {
                                JSONObject filterObj = filterArray.getJSONObject(i);
                                FilterItem fi = new FilterItem();
                                fi.categoryId = catId;
                                fi.key = filterObj.optString("key", "");
                                fi.name = filterObj.optString("name", "");
                                JSONArray valArray = filterObj.optJSONArray("value");
                                if (valArray != null) {
                                    for (int v = 0; v < valArray.length(); v++) {
                                        JSONObject vo = valArray.getJSONObject(v);
                                        fi.values.add(new FilterValue(vo.optString("n", ""), vo.optString("v", "")));
                                    }
                                }
                                // Rows without values are dropped, so no row is drawn with only a
                                // label.
                                if (!fi.values.isEmpty()) {
                                    parsedFilters.add(fi);
                                }
                            }
                        }
                    }
                    JSONArray listArray = homeJson.optJSONArray("list");
                    if (listArray != null) {
                        for (int i = 0; i < listArray.length(); i++) {
                            JSONObject item = listArray.optJSONObject(i);
                            if (item != null) parsedVideos.add(item);
                        }
                    }
                }

                mainHandler.post(() -> {
                    if (!isContextValid()) return;
                    // With no usable class list, defaults take over, which also switches
                    // isDefaultMode on.
                    if (!parsedCategories.isEmpty()) {
                        isDefaultMode = false;
                        categories.clear();
                        categories.addAll(parsedCategories);
                        currentCategoryIndex = 0;

                        filters.clear();
                        filters.addAll(parsedFilters);
                        rebuildCategoryChips();
                        updateFilterRowsByCategory();
                    } else {
                        loadDefaultCategories();
                    }

                    // The home list becomes page 1 directly, with no categoryContent call for it.
                    // For example, 24 items set hasMore and the next scroll asks for page 2; 12
                    // items stop paging. An empty list falls through to a normal page-1 load of
                    // the first category.
                    if (!parsedVideos.isEmpty()) {
                        currentPage = 1;
                        videoList.clear();
                        videoList.addAll(parsedVideos);
                        adapter.notifyDataSetChanged();
                        isLoading = false;
                        hasMore = parsedVideos.size() >= 20;
                        if (isFirstLoad) {
                            isFirstLoad = false;
                            loadingContainer.setVisibility(View.GONE);
                            contentContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        currentPage = 1;
                        loadData(true);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (!isContextValid()) return;
                    loadDefaultCategories();
                    loadData(true);
                });
            }
        });
    }

    /**
     * Same filter parsing as loadCategoriesAndFiltersFromSpider, but only the filter list is
     * replaced. If the spider is unusable or anything throws, the current filters stay as they
     * are.
     */
    private void loadFiltersFromSpider() {
        executorService.execute(() -> {
            try {
                Spider spider = TvBoxConfig.getInstance(ctx).getCSP(currentSite);
                if (spider == null || spider instanceof SpiderNull) return;
                String homeResult = spider.homeContent(true);
                List<FilterItem> parsedFilters = new ArrayList<>();
                if (!TextUtils.isEmpty(homeResult)) {
                    JSONObject homeJson = new JSONObject(homeResult);
                    JSONObject filtersJson = homeJson.optJSONObject("filters");
                    if (filtersJson != null) {
                        Iterator<String> catIt = filtersJson.keys();
                        while (catIt.hasNext()) {
                            String catId = catIt.next();
                            JSONArray filterArray = filtersJson.optJSONArray(catId);
                            if (filterArray == null) continue;
                            for (int i = 0; i < filterArray.length(); i++) {
                                JSONObject filterObj = filterArray.getJSONObject(i);
                                FilterItem fi = new FilterItem();
                                fi.categoryId = catId;
                                fi.key = filterObj.optString("key", "");
                                fi.name = filterObj.optString("name", "");
                                JSONArray valArray = filterObj.optJSONArray("value");
                                if (valArray != null) {
                                    for (int v = 0; v < valArray.length(); v++) {
                                        JSONObject vo = valArray.getJSONObject(v);
                                        fi.values.add(new FilterValue(vo.optString("n", ""), vo.optString("v", "")));
                                    }
                                }
                                if (!fi.values.isEmpty()) {
                                    parsedFilters.add(fi);
                                }
                            }
                        }
                    }
                }
                mainHandler.post(() -> {
                    if (!isContextValid()) return;
                    filters.clear();
                    filters.addAll(parsedFilters);
                    updateFilterRowsByCategory();
                });
            } catch (Exception e) {
                // filters are optional, don't crash
            }
        });
    }

    /**
     * Switches to the built-in source: typeIds "0" to "3", filters for the first category, and
     * each row's first value preselected, so buildDefaultApiUrl always finds a value for type,
     * area, year and sort. It touches views, so it must run on the main thread.
     */
    private void loadDefaultCategories() {
        isDefaultMode = true;
        categories.clear();
        for (int i = 0; i < DEFAULT_CATEGORIES.length; i++) {
            categories.add(new CategoryItem(String.valueOf(i), DEFAULT_CATEGORIES[i]));
        }
        currentCategoryIndex = 0;
        filters.clear();
        buildDefaultFiltersForCategory("电影");
        currentFilterValues.clear();
        for (FilterItem f : filters) {
            if (!f.values.isEmpty()) {
                currentFilterValues.put(f.key, f.values.get(0));
            }
        }
        rebuildCategoryChips();
        updateFilterRowsByCategory();
    }

    /**
     * Replaces filters with exactly four rows (type, area, year, sort) whose categoryId is "", so
     * they show under any category. An unknown name gets the movie tables. The keys must match the
     * ones buildDefaultApiUrl reads.
     */
    private void buildDefaultFiltersForCategory(String categoryName) {
        filters.clear();
        String[] types, areas, sorts;
        switch (categoryName) {
            case "电影":
                types = MOVIE_TYPES;
                areas = MOVIE_AREAS;
                sorts = MOVIE_SORTS;
                break;
            case "电视剧":
                types = TV_TYPES;
                areas = TV_AREAS;
                sorts = TV_SORTS;
                break;
            case "动漫":
                types = ANIME_TYPES;
                areas = ANIME_AREAS;
                sorts = ANIME_SORTS;
                break;
            case "综艺":
                types = VARIETY_TYPES;
                areas = VARIETY_AREAS;
                sorts = VARIETY_SORTS;
                break;
            default:
                types = MOVIE_TYPES;
                areas = MOVIE_AREAS;
                sorts = MOVIE_SORTS;
                break;
        }

        FilterItem typeFilter = new FilterItem();
        typeFilter.categoryId = "";
        typeFilter.key = "type";
        typeFilter.name = "类型";
        for (String t : types) {
            typeFilter.values.add(new FilterValue(t, t));
        }
        filters.add(typeFilter);

        FilterItem areaFilter = new FilterItem();
        areaFilter.categoryId = "";
        areaFilter.key = "area";
        areaFilter.name = "地区";
        for (String a : areas) {
            areaFilter.values.add(new FilterValue(a, a));
        }
        filters.add(areaFilter);

        FilterItem yearFilter = new FilterItem();
        yearFilter.categoryId = "";
        yearFilter.key = "year";
        yearFilter.name = "年份";
        for (String y : DEFAULT_YEARS) {
            yearFilter.values.add(new FilterValue(y, y));
        }
        filters.add(yearFilter);

        FilterItem sortFilter = new FilterItem();
        sortFilter.categoryId = "";
        sortFilter.key = "sort";
        sortFilter.name = "排序";
        for (String s : sorts) {
            sortFilter.values.add(new FilterValue(s, s));
        }
        filters.add(sortFilter);
    }

    /**
     * Posted callbacks check this before touching views or starting activities. A non-Activity
     * context always counts as valid.
     */
    private boolean isContextValid() {
        if (ctx == null) return false;
        if (ctx instanceof Activity) {
            Activity act = (Activity) ctx;
            return !act.isFinishing() && !act.isDestroyed();
        }
        return true;
    }

    /**
     * Reads the platform's status-bar dimension; if the resource is absent, 24dp is used instead.
     */
    private int getStatusBarHeight() {
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? ctx.getResources().getDimensionPixelSize(resourceId) : dp(24);
    }

    private GradientDrawable createCircle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /**
     * Looks the name up as a drawable, then as a mipmap, and returns 0 if neither exists or the
     * lookup throws; callers substitute a platform icon on 0.
     */
    private int getDrawableId(String name) {
        try {
            int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
            if (id != 0) return id;
            return ctx.getResources().getIdentifier(name, "mipmap", ctx.getPackageName());
        } catch (Exception e) { }
        return 0;
    }

    /**
     * Resolves one theme attribute to a color, falling back to Theme.onSurface when it is unset.
     * The TypedArray is recycled after reading.
     */
    private int getThemeColor(int attrId) {
        int[] attrs = new int[]{attrId};
        TypedArray ta = ctx.obtainStyledAttributes(attrs);
        int color = ta.getColor(0, Theme.onSurface);
        ta.recycle();
        return color;
    }

    /**
     * The root stacks the top bar, the spinner container and the content frame; the last two both
     * take weight 1, and only one of them is visible at a time. The tag and filter header is the
     * adapter's position 0, so it scrolls away with the grid.
     */
    private void buildLayout() {
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.surfaceContainerLow);

        buildTopBar();
        root.addView(topBar);

        loadingContainer = new LinearLayout(ctx);
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1
        );
        loadingContainer.setLayoutParams(loadingParams);

        loadingIndicator = new LoadingIndicator(ctx);
        loadingIndicator.setIndicatorColor(Theme.primary);
        loadingIndicator.setIndicatorSize(dp(48));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.gravity = Gravity.CENTER;
        loadingIndicator.setLayoutParams(lp);
        loadingContainer.addView(loadingIndicator);
        root.addView(loadingContainer);

        contentContainer = new FrameLayout(ctx);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -1, 1);
        contentContainer.setLayoutParams(contentParams);
        contentContainer.setVisibility(View.GONE);

        recyclerView = new RecyclerView(ctx);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        recyclerView.setPadding(dp(20), 0, dp(20), 0);
        recyclerView.setClipToPadding(false);

        // The header and the paging footer take all three columns, and each video takes one. The
        // null check covers lookups made before the adapter field is assigned.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(ctx, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter != null ? adapter.getItemViewType(position) : VideoAdapter.TYPE_ITEM;
                return (viewType == VideoAdapter.TYPE_HEADER || viewType == VideoAdapter.TYPE_FOOTER) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        headerView = createHeaderView();
        adapter = new VideoAdapter(headerView);
        recyclerView.setAdapter(adapter);
        contentContainer.addView(recyclerView);

        // Scroll-to-top button. It stays hidden until the header is no longer the first fully
        // visible position.
        fab = new FloatingActionButton(ctx);
        fab.setSize(FloatingActionButton.SIZE_NORMAL);
        fab.setBackgroundTintList(ColorStateList.valueOf(Theme.primaryContainer));
        fab.setCompatElevation(0);

        int topArrowId = ctx.getResources().getIdentifier("UilTopArrowToTop", "mipmap", ctx.getPackageName());
        fab.setImageResource(topArrowId != 0 ? topArrowId : android.R.drawable.ic_menu_revert);
        fab.setColorFilter(Theme.onPrimaryContainer);

        FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(dp(56), dp(56));
        fabParams.gravity = Gravity.BOTTOM | Gravity.END;
        fabParams.rightMargin = dp(16);
        fabParams.bottomMargin = dp(16);
        fab.setLayoutParams(fabParams);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(v -> {
            if (recyclerView != null) recyclerView.scrollToPosition(0);
        });
        contentContainer.addView(fab);
        root.addView(contentContainer);

        // Drives both the button and infinite scrolling. More is loaded only while scrolling down,
        // not loading, with more pages expected, and once the last fully visible position is
        // within three of the end. For example, 40 videos give 41 positions, so loading starts at
        // position 38.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                if (lm != null) {
                    int firstVisible = lm.findFirstCompletelyVisibleItemPosition();
                    fab.setVisibility(firstVisible > 0 ? View.VISIBLE : View.GONE);
                    if (!isLoading && hasMore && dy > 0 && lm.findLastCompletelyVisibleItemPosition() >= adapter.getItemCount() - 3) {
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * The bar's height is 56dp plus the status-bar height, with that same amount as top padding,
     * so its title and search button sit below the status bar.
     */
    private void buildTopBar() {
        int statusBarHeight = getStatusBarHeight();
        topBar = new FrameLayout(ctx);
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(56) + statusBarHeight
        );
        topBar.setLayoutParams(topBarParams);
        topBar.setPadding(dp(20), statusBarHeight, dp(20), 0);
        topBar.setBackgroundColor(Theme.surfaceContainerLow);

        TextView title = new TextView(ctx);
        title.setText("分类");
        title.setTextSize(FONT_H1);
        title.setTextColor(Theme.onSurface);
        title.getPaint().setFakeBoldText(true);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        title.setLayoutParams(titleParams);
        topBar.addView(title);

        LinearLayout actionRow = new LinearLayout(ctx);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        actionParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        actionRow.setLayoutParams(actionParams);

        FrameLayout searchCircle = new FrameLayout(ctx);
        LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        searchCircle.setLayoutParams(circleParams);
        searchCircle.setBackground(createCircle(Theme.primaryContainer));

        ImageView searchIcon = new ImageView(ctx);
        int searchId = getDrawableId("MaterialSymbolsSearchRounded");
        searchIcon.setImageResource(searchId != 0 ? searchId : android.R.drawable.ic_menu_search);
        searchIcon.setColorFilter(Theme.onPrimaryContainer);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(22), dp(22));
        iconParams.gravity = Gravity.CENTER;
        searchIcon.setLayoutParams(iconParams);
        searchCircle.addView(searchIcon);
        actionRow.addView(searchCircle);
        topBar.addView(actionRow);

        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when ctx is not an Activity.
        searchCircle.setOnClickListener(v -> {
            Intent intent = new Intent(ctx, SearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        });
    }

    /**
     * tagContainer holds, from top to bottom, the breadcrumb row (visible only while browsing a
     * cloud drive), the category chips and the filter rows. The returned header is handed to the
     * adapter as position 0.
     */
    private LinearLayout createHeaderView() {
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(Theme.surfaceContainerLow);
        header.setPadding(0, 0, 0, 0);

        tagContainer = new LinearLayout(ctx);
        tagContainer.setOrientation(LinearLayout.VERTICAL);
        tagContainer.setPadding(0, dp(8), 0, dp(8));
        tagContainer.setBackgroundColor(Theme.surfaceContainerLow);
        header.addView(tagContainer);

        breadcrumbScroll = new HorizontalScrollView(ctx);
        breadcrumbScroll.setHorizontalScrollBarEnabled(false);
        breadcrumbScroll.setPadding(0, 0, 0, dp(4));
        breadcrumbScroll.setVisibility(View.GONE);
        LinearLayout.LayoutParams breadScrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        breadcrumbScroll.setLayoutParams(breadScrollParams);
        breadcrumbRow = new LinearLayout(ctx);
        breadcrumbRow.setOrientation(LinearLayout.HORIZONTAL);
        breadcrumbRow.setPadding(0, 0, 0, 0);
        breadcrumbScroll.addView(breadcrumbRow);
        tagContainer.addView(breadcrumbScroll);

        categoryScrollRow = new HorizontalScrollView(ctx);
        categoryScrollRow.setHorizontalScrollBarEnabled(false);
        categoryScrollRow.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams catScrollParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        catScrollParams.bottomMargin = dp(8);
        categoryScrollRow.setLayoutParams(catScrollParams);
        categoryChipRow = new LinearLayout(ctx);
        categoryChipRow.setOrientation(LinearLayout.HORIZONTAL);
        categoryChipRow.setPadding(0, dp(4), 0, dp(4));
        categoryScrollRow.addView(categoryChipRow);
        tagContainer.addView(categoryScrollRow);

        filterContent = new LinearLayout(ctx);
        filterContent.setOrientation(LinearLayout.VERTICAL);
        filterContent.setPadding(0, 0, 0, 0);
        tagContainer.addView(filterContent);

        return header;
    }

    /**
     * Recreates one chip per category, highlighting currentCategoryIndex. Outer margins are zero
     * at both ends so the row lines up with the padding. A tap rebuilds the built-in filters
     * (first values selected) in default mode, or clears the selections for plugin sites so they
     * are chosen afresh when redrawn. Either way, page 1 is reloaded.
     */
    private void rebuildCategoryChips() {
        if (categoryChipRow == null) return;
        categoryChipRow.removeAllViews();
        int count = categories.size();
        for (int i = 0; i < count; i++) {
            final CategoryItem item = categories.get(i);
            final int idx = i;
            boolean isSelected = (i == currentCategoryIndex);
            Chip chip = createCategoryChip(item.typeName, isSelected);
            LinearLayout.LayoutParams chipParams = (LinearLayout.LayoutParams) chip.getLayoutParams();
            if (chipParams == null) chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chipParams.leftMargin = (i == 0) ? 0 : dp(4);
            chipParams.rightMargin = (i == count - 1) ? 0 : dp(4);
            chip.setLayoutParams(chipParams);
            chip.setOnClickListener(v -> {
                currentCategoryIndex = idx;
                updateCategorySelection(categoryChipRow, item.typeName);
                if (isDefaultMode) {
                    buildDefaultFiltersForCategory(item.typeName);
                    currentFilterValues.clear();
                    for (FilterItem f : filters) {
                        if (!f.values.isEmpty()) currentFilterValues.put(f.key, f.values.get(0));
                    }
                } else {
                    currentFilterValues.clear();
                }
                updateFilterRowsByCategory();
                currentPage = 1;
                loadData(true);
            });
            categoryChipRow.addView(chip);
        }
    }

    /**
     * Shows rows whose categoryId equals the current typeId, or is "0" or "". If none match, every
     * row is shown. A value is highlighted when its v equals the stored selection. A row with no
     * stored selection selects and stores its value with an empty v, for example ("全部","") among
     * [("全部",""),("内地","内地")]. If a row has no empty-v value, nothing is selected or stored.
     */
    private void updateFilterRowsByCategory() {
        if (filterContent == null) return;
        filterContent.removeAllViews();

        if (filters.isEmpty()) {
            filterContent.setVisibility(View.GONE);
            return;
        }
        filterContent.setVisibility(View.VISIBLE);

        CategoryItem currentCat = getCurrentCategory();
        String currentTid = currentCat != null ? currentCat.typeId : "";

        List<FilterItem> applicableFilters = new ArrayList<>();
        for (FilterItem item : filters) {
            if (item.categoryId.equals(currentTid) || item.categoryId.equals("0") || item.categoryId.equals("")) {
                applicableFilters.add(item);
            }
        }
        // Covers sources whose filter category ids never equal any typeId, for instance
        // config-named categories against id-keyed filters; all rows appear rather than none.
        if (applicableFilters.isEmpty() && !filters.isEmpty()) {
            applicableFilters.addAll(filters);
        }
        if (applicableFilters.isEmpty()) {
            filterContent.setVisibility(View.GONE);
            return;
        }

        for (FilterItem item : applicableFilters) {
            HorizontalScrollView sv = new HorizontalScrollView(ctx);
            sv.setHorizontalScrollBarEnabled(false);
            sv.setPadding(0, 0, 0, 0);
            sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(2), 0, dp(2));
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // 标签
            MaterialCardView labelCard = new MaterialCardView(ctx);
            labelCard.setCardBackgroundColor(Theme.primaryContainer);
            labelCard.setRadius(dp(16));
            labelCard.setCardElevation(0);
            labelCard.setStrokeWidth(0);
            labelCard.setUseCompatPadding(true);
            LinearLayout.LayoutParams labelCardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelCardParams.rightMargin = dp(8);
            labelCard.setLayoutParams(labelCardParams);

            TextView labelTv = new TextView(ctx);
            labelTv.setText(item.name);
            labelTv.setTextSize(FONT_H4);
            labelTv.setTextColor(Theme.onPrimaryContainer);
            labelTv.setTypeface(Typeface.DEFAULT_BOLD);
            labelTv.setPadding(dp(16), dp(6), dp(16), dp(6));
            labelCard.addView(labelTv);
            row.addView(labelCard);

            // 筛选值
            int count = item.values.size();
            for (int i = 0; i < count; i++) {
                final FilterValue fv = item.values.get(i);
                boolean selected;
                if (currentFilterValues.containsKey(item.key)) {
                    selected = currentFilterValues.get(item.key).v.equals(fv.v);
                } else {
                    selected = fv.v.isEmpty();
                    if (selected) {
                        currentFilterValues.put(item.key, fv);
                    }
                }
                Chip chip = createFilterChip(fv.n, selected);
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipParams.leftMargin = (i == 0) ? 0 : dp(6);
                chipParams.rightMargin = (i == count - 1) ? 0 : dp(6);
                chip.setLayoutParams(chipParams);
                // Only the tapped row is repainted, not the whole filter area, before page 1
                // reloads with the new selection.
                chip.setOnClickListener(v -> {
                    currentFilterValues.put(item.key, fv);
                    updateChipSelectionInRow(row, fv);
                    currentPage = 1;
                    loadData(true);
                });
                row.addView(chip);
            }
            sv.addView(row);
            filterContent.addView(sv);
        }
    }

    /**
     * Repaints by comparing chip text with n, so two values with the same text would both look
     * selected. The label card is not a Chip and is skipped by the type check. The styles must
     * match createFilterChip.
     */
    private void updateChipSelectionInRow(LinearLayout row, FilterValue selected) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof Chip) {
                Chip c = (Chip) child;
                if (!c.isClickable()) continue;
                boolean isSel = c.getText().toString().equals(selected.n);
                c.setChipBackgroundColor(ColorStateList.valueOf(isSel ? Theme.primaryContainer : Theme.surfaceContainerHighest));
                c.setTextColor(isSel ? Theme.onPrimaryContainer : Theme.onSurface);
                c.setChipStrokeWidth(isSel ? dp(1) : 0);
            }
        }
    }

    /**
     * Returns null when the index is out of range, for example when categories is empty; loadData
     * then stops without a request.
     */
    private CategoryItem getCurrentCategory() {
        if (currentCategoryIndex >= 0 && currentCategoryIndex < categories.size()) {
            return categories.get(currentCategoryIndex);
        }
        return null;
    }

    /**
     * Selected chips use the primary fill; updateCategorySelection repaints with the same two
     * colors without rebuilding the chips.
     */
    private Chip createCategoryChip(String text, boolean selected) {
        Chip chip = new Chip(ctx);
        chip.setText(text);
        chip.setTextSize(FONT_H4);
        chip.setChipBackgroundColor(ColorStateList.valueOf(selected ? Theme.primary : Theme.surfaceContainerHighest));
        chip.setTextColor(selected ? Theme.onPrimary : Theme.onSurface);
        chip.setChipStrokeWidth(0);
        chip.setCheckable(false);
        chip.setClickable(true);
        chip.setPadding(dp(14), dp(6), dp(14), dp(6));
        return chip;
    }

    /**
     * Selected values use the container fill plus a 1dp primary stroke; the stroke color is always
     * set, and the width of 0 hides it when not selected.
     */
    private Chip createFilterChip(String text, boolean selected) {
        Chip chip = new Chip(ctx);
        chip.setText(text);
        chip.setTextSize(FONT_H4);
        chip.setChipBackgroundColor(ColorStateList.valueOf(selected ? Theme.primaryContainer : Theme.surfaceContainerHighest));
        chip.setTextColor(selected ? Theme.onPrimaryContainer : Theme.onSurface);
        chip.setChipStrokeWidth(selected ? dp(1) : 0);
        chip.setChipStrokeColor(ColorStateList.valueOf(Theme.primary));
        chip.setCheckable(false);
        chip.setClickable(true);
        chip.setPadding(dp(10), dp(5), dp(10), dp(5));
        return chip;
    }

    /**
     * Matches chips by label, so categories with the same name are highlighted together. Every
     * child is cast to Chip, and this row only ever receives chips from rebuildCategoryChips.
     */
    private void updateCategorySelection(LinearLayout chipRow, String selectedName) {
        for (int i = 0; i < chipRow.getChildCount(); i++) {
            Chip c = (Chip) chipRow.getChildAt(i);
            boolean isSel = c.getText().toString().equals(selectedName);
            c.setChipBackgroundColor(ColorStateList.valueOf(isSel ? Theme.primary : Theme.surfaceContainerHighest));
            c.setTextColor(isSel ? Theme.onPrimary : Theme.onSurface);
        }
    }

    /**
     * A call made while another load is in flight returns without doing anything. The footer
     * spinner appears only when appending a later page. The default API is used in default mode,
     * when no site is resolved, or when the spider is unusable; otherwise the spider is used.
     */
    private void loadData(boolean clear) {
        if (isLoading) return;
        isLoading = true;
        if (!clear && hasMore) adapter.setShowFooter(true);

        CategoryItem cat = getCurrentCategory();
        if (cat == null) {
            isLoading = false;
            adapter.setShowFooter(false);
            return;
        }

        if (isDefaultMode || currentSite == null) {
            loadDataViaDefaultApi(cat, clear);
            return;
        }

        Spider spider = TvBoxConfig.getInstance(ctx).getCSP(currentSite);
        if (spider == null || spider instanceof SpiderNull) {
            loadDataViaDefaultApi(cat, clear);
            return;
        }

        loadDataViaSpider(cat, clear);
    }

    /**
     * Page, typeId and the extend map are captured on the main thread before the worker runs,
     * because the fields can change meanwhile. Empty and "全部" values are left out:
     * type=("动作","动作") with area=("全部","全部") gives the extend map {type=动作}.
     */
    private void loadDataViaSpider(final CategoryItem cat, final boolean clear) {
        final String typeId = cat.typeId;
        final String pg = String.valueOf(currentPage);
        final HashMap<String, String> extendMap = new HashMap<>();
        for (Map.Entry<String, FilterValue> entry : currentFilterValues.entrySet()) {
            String v = entry.getValue().v;
            if (!TextUtils.isEmpty(v) && !"全部".equals(v)) {
                extendMap.put(entry.getKey(), v);
            }
        }
        final int reqId = ++requestId;

        executorService.execute(() -> {
            try {
                Spider spider = TvBoxConfig.getInstance(ctx).getCSP(currentSite);
                if (spider == null || spider instanceof SpiderNull) {
                    onLoadError(clear);
                    return;
                }

                String result = spider.categoryContent(typeId, pg, true, extendMap);
                List<JSONObject> videos = parseVideoList(result);

                // When categoryContent yields nothing, the home list is used instead. This applies
                // only to the first page.
                if (videos.isEmpty() && "1".equals(pg)) {
                    String homeResult = spider.homeContent(false);
                    videos = parseVideoList(homeResult);
                }

                final List<JSONObject> finalVideos = videos;
                mainHandler.post(() -> {
                    // A newer request (higher requestId) has superseded this one, or the screen is
                    // gone, so the result is discarded.
                    if (reqId != requestId || !isContextValid()) return;
                    if (clear) videoList.clear();
                    videoList.addAll(finalVideos);
                    adapter.setShowFooter(false);
                    adapter.notifyDataSetChanged();
                    isLoading = false;
                    // For example, a page of 20 items keeps paging on, while 19 items end it.
                    hasMore = finalVideos.size() >= 20;

                    if (isFirstLoad) {
                        isFirstLoad = false;
                        loadingContainer.setVisibility(View.GONE);
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                onLoadError(clear);
            }
        });
    }

    /**
     * Clears the loading state and footer and reveals the content area even on failure, so the
     * first-load spinner cannot stay up; the existing video list is left unchanged.
     */
    private void onLoadError(boolean clear) {
        mainHandler.post(() -> {
            if (!isContextValid()) return;
            isLoading = false;
            adapter.setShowFooter(false);
            if (isFirstLoad) {
                isFirstLoad = false;
                loadingContainer.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Accepts three response shapes in turn: top-level "list", "data.list", then
     * "videoshow.videos". Empty or unparseable input gives an empty list. If an element is not an
     * object, parsing stops there and the items read before it are still returned.
     */
    private List<JSONObject> parseVideoList(String jsonStr) {
        List<JSONObject> videos = new ArrayList<>();
        if (TextUtils.isEmpty(jsonStr)) return videos;
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray listArray = json.optJSONArray("list");
            if (listArray == null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) listArray = data.optJSONArray("list");
            }
            if (listArray == null) {
                JSONObject vod = json.optJSONObject("videoshow");
                if (vod != null) listArray = vod.optJSONArray("videos");
            }
            if (listArray != null) {
                for (int i = 0; i < listArray.length(); i++) {
                    videos.add(listArray.getJSONObject(i));
                }
            }
        } catch (Exception e) {
        }
        return videos;
    }

    /**
     * The page number is advanced before loadData(false), which appends the new page and shows the
     * footer.
     */
    private void loadMore() {
        if (!hasMore || isLoading) return;
        currentPage++;
        loadData(false);
    }

    /**
     * The URL is built on the calling thread, so it reflects the page and filters at call time.
     * The body is read as a GET with 8-second connect and read timeouts. An HTTP error status
     * makes getInputStream throw, which takes the same error path as a network failure.
     */
    private void loadDataViaDefaultApi(final CategoryItem cat, final boolean clear) {
        String url = buildDefaultApiUrl(cat);
        executorService.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, which does not change the JSON. The
                // connection is released even when reading fails.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally {
                    conn.disconnect();
                }

                // Parsing the body here makes a non-JSON response throw into the error path;
                // parseVideoList then picks the list out of the re-serialized object.
                JSONObject json = new JSONObject(sb.toString());
                List<JSONObject> videos = parseVideoList(json.toString());

                mainHandler.post(() -> {
                    if (!isContextValid()) return;
                    if (clear) videoList.clear();
                    videoList.addAll(videos);
                    adapter.setShowFooter(false);
                    adapter.notifyDataSetChanged();
                    isLoading = false;
                    hasMore = videos.size() >= 20;

                    if (isFirstLoad) {
                        isFirstLoad = false;
                        loadingContainer.setVisibility(View.GONE);
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (!isContextValid()) return;
                    isLoading = false;
                    adapter.setShowFooter(false);
                    if (isFirstLoad) {
                        isFirstLoad = false;
                        loadingContainer.setVisibility(View.GONE);
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * The endpoint comes from the category name, and unknown names use the movie endpoint. For
     * example, 电视剧 with type 古装, area 全部, year 2020, sort 更新 and page 2 gives
     * ?filter=true&type=<UTF-8 encoded 古装>&start=2020&order=pubtime&channel=tvplay&pn=2.
     */
    private String buildDefaultApiUrl(CategoryItem cat) {
        String baseUrl;
        switch (cat.typeName) {
            case "电视剧":
                baseUrl = "http://v.baidu.com/commonapi/tvplay2level/";
                break;
            case "动漫":
                baseUrl = "http://v.baidu.com/commonapi/comic2level/";
                break;
            case "综艺":
                baseUrl = "http://v.baidu.com/commonapi/tvshow2level/";
                break;
            default:
                baseUrl = "http://v.baidu.com/commonapi/movie2level/";
                break;
        }

        StringBuilder url = new StringBuilder(baseUrl);
        url.append("?filter=true");

        try {
            String type = currentFilterValues.containsKey("type") ? currentFilterValues.get("type").v : "";
            String area = currentFilterValues.containsKey("area") ? currentFilterValues.get("area").v : "";
            if (!TextUtils.isEmpty(type) && !"全部".equals(type)) {
                url.append("&type=").append(URLEncoder.encode(type, "UTF-8"));
            }
            if (!TextUtils.isEmpty(area) && !"全部".equals(area)) {
                url.append("&area=").append(URLEncoder.encode(area, "UTF-8"));
            }
        } catch (Exception ignored) {}

        // Year values come from DEFAULT_YEARS, which are digits, so they are appended without
        // encoding.
        String year = currentFilterValues.containsKey("year") ? currentFilterValues.get("year").v : "";
        if (!TextUtils.isEmpty(year) && !"全部".equals(year)) {
            url.append("&start=").append(year);
        }

        String orderVal;
        // The sort is read from the display text n, not v. A missing entry or "全部" becomes 热门,
        // which maps to hot.
        String sort = currentFilterValues.containsKey("sort") ? currentFilterValues.get("sort").n : "热门";
        if ("全部".equals(sort)) sort = "热门";
        switch (sort) {
            case "热门":
                orderVal = "hot";
                break;
            case "评价":
                orderVal = "rating";
                break;
            case "更新":
                orderVal = "pubtime";
                break;
            default:
                orderVal = "hot";
                break;
        }

        url.append("&order=").append(orderVal);
        url.append("&channel=").append(getChannel(cat.typeName));
        url.append("&pn=").append(currentPage);

        return url.toString();
    }

    /**
     * Uses the same name-to-source mapping as the endpoint switch in buildDefaultApiUrl; the two
     * must stay aligned.
     */
    private String getChannel(String typeName) {
        switch (typeName) {
            case "电视剧":
                return "tvplay";
            case "动漫":
                return "comic";
            case "综艺":
                return "tvshow";
            default:
                return "movie";
        }
    }

    /**
     * The resolved site's key is passed when there is one, otherwise the raw key. Any failure
     * while building or starting the intent becomes a short toast.
     */
    private void openPlayActivity(JSONObject item) {
        try {
            Intent intent = playIntent(ctx, item, currentSite != null ? currentSite.key : currentSiteKey);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ctx, "播放失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so it needs no page instance. Each field tries the spider's vod_* key first, then
     * keys used by other sources, ending in an empty string. Optional extras are added only when
     * non-empty, and the whole item is also passed as JSON.
     */
    static Intent playIntent(Context ctx, JSONObject item, String siteKey) {
        String id = item.optString("vod_id", item.optString("id", ""));
        String name = item.optString("vod_name", item.optString("title", ""));
        String pic = item.optString("vod_pic", item.optString("imgv_url", item.optString("pic", "")));
        String year = item.optString("vod_year", item.optString("year", ""));
        String area = item.optString("vod_area", item.optString("area", ""));
        String actor = item.optString("vod_actor", item.optString("actor", ""));
        String director = item.optString("vod_director", item.optString("director", ""));
        String desc = item.optString("vod_content", item.optString("vod_blurb", item.optString("desc", "")));
        String type = item.optString("vod_class", item.optString("type_name", item.optString("type", "")));
        String note = item.optString("vod_remarks", item.optString("date", item.optString("remark", "")));
        String lang = item.optString("vod_lang", item.optString("lang", ""));

        Intent intent = new Intent(ctx, PlayActivity.class);
        intent.putExtra("playMode", "tvbox");
        intent.putExtra("detailUrl", id);
        intent.putExtra("sourceName", siteKey);
        intent.putExtra("title", name);
        intent.putExtra("cover", pic);
        if (!TextUtils.isEmpty(year)) intent.putExtra("year", year);
        if (!TextUtils.isEmpty(area)) intent.putExtra("area", area);
        if (!TextUtils.isEmpty(actor)) intent.putExtra("actor", actor);
        if (!TextUtils.isEmpty(director)) intent.putExtra("director", director);
        if (!TextUtils.isEmpty(desc)) intent.putExtra("desc", desc);
        if (!TextUtils.isEmpty(type)) intent.putExtra("type", type);
        if (!TextUtils.isEmpty(note)) intent.putExtra("note", note);
        if (!TextUtils.isEmpty(lang)) intent.putExtra("lang", lang);
        intent.putExtra("listItemJson", item.toString());
        return intent;
    }

    /**
     * Video ids in this set, or starting with one of these words followed by "_" or "/", are
     * treated as plugin settings entries rather than playable videos.
     */
    private static final Set<String> PLUGIN_CONFIG_IDS = new HashSet<>(Arrays.asList(
        "play_settings", "site", "settings", "strategy", "filter",
        "help", "reset", "order", "max", "keywords", "channels",
        "bili_login", "bilibili", "douyin", "parse", "proxy",
        "config", "about", "cache", "clear", "update", "check"
    ));

    /**
     * Accepts an exact match or a prefix followed by "_" or "/". For example, "site_2" and
     * "config/x" match, but "sitemap" does not. The loop checks all 22 entries linearly.
     */
    private boolean isPluginConfigId(String id) {
        if (TextUtils.isEmpty(id)) return false;
        if (PLUGIN_CONFIG_IDS.contains(id)) return true;
        for (String prefix : PLUGIN_CONFIG_IDS) {
            if (id.startsWith(prefix + "_") || id.startsWith(prefix + "/")) return true;
        }
        return false;
    }

    /**
     * Asks the current spider for the entry's detail on a worker thread. Nothing on this page
     * changes in response, and any failure is swallowed.
     */
    private void executePluginConfig(String vodId, String title) {
        if (!isContextValid()) return;
        executorService.execute(() -> {
            try {
                TvBoxConfig config = TvBoxConfig.getInstance(ctx);
                if (config != null) {
                    Spider spider = config.getCSP(currentSite);
                    if (spider != null && !(spider instanceof SpiderNull)) {
                        spider.detailContent(Arrays.asList(vodId));
                    }
                }
            } catch (Exception e) {
                // config detail not available
            }
        });
    }

    /**
     * Identifies cloud-drive entries by a fixed marker substring in the id; isCloudDriveFolder
     * must also hold before the grid navigates into one.
     */
    private boolean isCloudDriveItem(String id) {
        if (TextUtils.isEmpty(id)) return false;
        return id.contains("wodepan");
    }

    private boolean isCloudDriveFolder(JSONObject item) {
        return "folder".equals(item.optString("vod_tag", ""));
    }

    /**
     * Keeps the part before the first "######" separator. For example, "a/b######x" gives "a/b".
     * An id without the separator, or one that starts with it, is returned unchanged.
     */
    private String extractCloudDrivePath(String id) {
        if (!TextUtils.isEmpty(id)) {
            int idx = id.indexOf("######");
            if (idx > 0) {
                return id.substring(0, idx);
            }
        }
        return id;
    }

    /**
     * The current browsing state is pushed before the request so any failure can restore it. The
     * lists are copied, but the JSONObjects inside are shared. isLoading stays true so scrolling
     * cannot page while the folder loads. Up to five lookups are tried in order, and the first
     * non-empty result is shown.
     */
    private void navigateIntoCloudDrive(JSONObject item) {
        String vodId = item.optString("vod_id", item.optString("id", ""));
        String title = item.optString("vod_name", item.optString("title", ""));
        if (TextUtils.isEmpty(vodId)) {
            Toast.makeText(ctx, "无效的网盘链接", Toast.LENGTH_SHORT).show();
            return;
        }

        CloudDriveState state = new CloudDriveState();
        state.categories = new ArrayList<>(categories);
        state.currentCategoryIndex = currentCategoryIndex;
        state.videoList = new ArrayList<>(videoList);
        state.filters = new ArrayList<>(filters);
        state.currentFilterValues = new LinkedHashMap<>(currentFilterValues);
        state.currentPage = currentPage;
        state.hasMore = hasMore;
        state.title = title;
        cloudDriveStack.push(state);

        isCloudDriveMode = true;
        currentCloudDrivePath = vodId;
        isLoading = true;
        if (adapter != null) adapter.setShowFooter(false);

        // A newer folder tap raises this counter, and every posted callback compares against it,
        // so only the latest navigation updates the screen.
        final int reqId = ++cloudDriveRequestId;
        final String spiderPath = extractCloudDrivePath(vodId);

        executorService.execute(() -> {
            try {
                Spider spider = TvBoxConfig.getInstance(ctx).getCSP(currentSite);
                if (spider == null || spider instanceof SpiderNull) {
                    mainHandler.post(() -> {
                        // Failure restores the pushed snapshot. If that leaves the stack empty,
                        // cloud-drive mode ends entirely and the normal category view is back.
                        if (reqId != cloudDriveRequestId || !isContextValid()) return;
                        if (!cloudDriveStack.isEmpty()) restoreCloudDriveState(cloudDriveStack.pop());
                        if (cloudDriveStack.isEmpty()) exitCloudDriveMode();
                        isLoading = false;
                        Toast.makeText(ctx, "插件不可用", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                List<JSONObject> videos = null;

                // Lookup order: the stripped path on page 1 with the filter flag true, then with
                // it false, then the full id, then page 2 of the path, and finally the id's detail
                // listing.
                videos = tryParseAndExtract(
                    spider.categoryContent(spiderPath, "1", true, new HashMap<>()), spiderPath, reqId);
                if (videos != null && !videos.isEmpty()) {
                    deliverResult(videos, vodId, title, reqId);
                    return;
                }

                videos = tryParseAndExtract(
                    spider.categoryContent(spiderPath, "1", false, new HashMap<>()), spiderPath, reqId);
                if (videos != null && !videos.isEmpty()) {
                    deliverResult(videos, vodId, title, reqId);
                    return;
                }

                videos = tryParseAndExtract(
                    spider.categoryContent(vodId, "1", true, new HashMap<>()), vodId, reqId);
                if (videos != null && !videos.isEmpty()) {
                    deliverResult(videos, vodId, title, reqId);
                    return;
                }

                videos = tryParseAndExtract(
                    spider.categoryContent(spiderPath, "2", true, new HashMap<>()), spiderPath, reqId);
                if (videos != null && !videos.isEmpty()) {
                    deliverResult(videos, vodId, title, reqId);
                    return;
                }

                // The detail listing is filtered so the folder being opened does not appear as its
                // own child.
                videos = parseVideoList(spider.detailContent(Arrays.asList(vodId)));
                videos = filterSelfItem(videos, vodId);
                if (videos != null && !videos.isEmpty()) {
                    deliverResult(videos, vodId, title, reqId);
                    return;
                }

                mainHandler.post(() -> {
                    if (reqId != cloudDriveRequestId || !isContextValid()) return;
                    if (!cloudDriveStack.isEmpty()) {
                        CloudDriveState prev = cloudDriveStack.pop();
                        restoreCloudDriveState(prev);
                    }
                    if (cloudDriveStack.isEmpty()) {
                        exitCloudDriveMode();
                    }
                    isLoading = false;
                    Toast.makeText(ctx, "此文件夹为空", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (reqId != cloudDriveRequestId || !isContextValid()) return;
                    if (!cloudDriveStack.isEmpty()) restoreCloudDriveState(cloudDriveStack.pop());
                    if (cloudDriveStack.isEmpty()) exitCloudDriveMode();
                    isLoading = false;
                    Toast.makeText(ctx, "加载网盘内容失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Returns null once a newer navigation has started. The caller then treats the attempt as
     * empty and moves on, and the posted callbacks recheck the id, so nothing stale reaches the
     * screen.
     */
    private List<JSONObject> tryParseAndExtract(String result, String path, int reqId) {
        // 请求已过期时返回 null
        if (reqId != cloudDriveRequestId) return null;
        return parseVideoList(result);
    }

    /**
     * Drops entries whose vod_id (or id) equals the folder's id; a null input gives an empty list.
     */
    private List<JSONObject> filterSelfItem(List<JSONObject> videos, String vodId) {
        if (videos == null) return new ArrayList<>();
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject v : videos) {
            String vid = v.optString("vod_id", v.optString("id", ""));
            if (!vid.equals(vodId)) {
                filtered.add(v);
            }
        }
        return filtered;
    }

    /**
     * Shows the folder as a single category chip whose typeId is the folder id, with no filters.
     * hasMore is false so there is no paging inside a folder. The empty branch restores the
     * previous state the same way the failure paths do.
     */
    private void deliverResult(List<JSONObject> videos, String vodId, String title, int reqId) {
        mainHandler.post(() -> {
            if (reqId != cloudDriveRequestId || !isContextValid()) return;
            if (videos.isEmpty()) {
                if (!cloudDriveStack.isEmpty()) {
                    CloudDriveState prev = cloudDriveStack.pop();
                    restoreCloudDriveState(prev);
                }
                if (cloudDriveStack.isEmpty()) {
                    exitCloudDriveMode();
                }
                isLoading = false;
                Toast.makeText(ctx, "此文件夹为空", Toast.LENGTH_SHORT).show();
                return;
            }

            categories.clear();
            categories.add(new CategoryItem(vodId, title));
            currentCategoryIndex = 0;
            videoList.clear();
            videoList.addAll(videos);
            filters.clear();
            currentFilterValues.clear();
            currentPage = 1;
            hasMore = false;
            isLoading = false;
            isFirstLoad = false;
            rebuildCategoryChips();
            updateFilterRowsByCategory();
            rebuildBreadcrumbs();
            if (adapter != null) adapter.notifyDataSetChanged();
            if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
            if (contentContainer != null) contentContainer.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Restores the most recent snapshot. If that was the bottom one, it is the original browsing
     * state and cloud-drive mode ends. For example, with snapshots [root, A] while viewing B, one
     * call shows A and leaves one snapshot; the path then becomes A's folder id, taken from the
     * single category deliverResult created.
     */
    private void navigateBackFromCloudDrive() {
        if (cloudDriveStack.isEmpty()) {
            exitCloudDriveMode();
            return;
        }
        CloudDriveState prev = cloudDriveStack.pop();
        restoreCloudDriveState(prev);
        if (cloudDriveStack.isEmpty()) {
            exitCloudDriveMode();
            return;
        }
        currentCloudDrivePath = categories.get(currentCategoryIndex).typeId;
    }

    /**
     * Puts every saved list and value back, then redraws chips, filter rows, breadcrumbs and the
     * grid. The caller has already popped the stack, so the breadcrumbs reflect the new depth.
     */
    private void restoreCloudDriveState(CloudDriveState state) {
        categories.clear();
        categories.addAll(state.categories);
        currentCategoryIndex = state.currentCategoryIndex;
        videoList.clear();
        videoList.addAll(state.videoList);
        filters.clear();
        filters.addAll(state.filters);
        currentFilterValues.clear();
        currentFilterValues.putAll(state.currentFilterValues);
        currentPage = state.currentPage;
        hasMore = state.hasMore;
        rebuildCategoryChips();
        updateFilterRowsByCategory();
        rebuildBreadcrumbs();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Discards all snapshots without restoring any, so callers that need the previous view restore
     * it first. onSiteSwitched calls it before loading the new source.
     */
    private void exitCloudDriveMode() {
        isCloudDriveMode = false;
        currentCloudDrivePath = "";
        cloudDriveStack.clear();
        if (breadcrumbScroll != null) breadcrumbScroll.setVisibility(View.GONE);
    }

    /**
     * Draws a back arrow, then one chip per snapshot from the bottom of the stack up. Each chip is
     * labelled with the folder entered when that snapshot was pushed. A chip pops down to its own
     * snapshot and restores it, returning to the view the folder was opened from: with [root "A",
     * S1 "B"], tapping "A" shows the root, and tapping "B" shows A.
     */
    private void rebuildBreadcrumbs() {
        if (breadcrumbRow == null || breadcrumbScroll == null) return;
        breadcrumbRow.removeAllViews();

        if (!isCloudDriveMode || cloudDriveStack.isEmpty()) {
            breadcrumbScroll.setVisibility(View.GONE);
            return;
        }
        breadcrumbScroll.setVisibility(View.VISIBLE);

        ImageView backBtn = new ImageView(ctx);
        backBtn.setImageResource(R.drawable.MaterialSymbolsArrowBackIosRounded);
        backBtn.setColorFilter(Theme.onPrimaryContainer);
        int iconSize = dp(20);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        backParams.gravity = Gravity.CENTER_VERTICAL;
        backParams.setMargins(dp(4), 0, dp(4), 0);
        backBtn.setLayoutParams(backParams);
        backBtn.setOnClickListener(v -> navigateBackFromCloudDrive());
        breadcrumbRow.addView(backBtn);

        for (int i = 0; i < cloudDriveStack.size(); i++) {
            final CloudDriveState state = cloudDriveStack.get(i);
            final int depth = i;

            ImageView separator = new ImageView(ctx);
            separator.setImageResource(R.drawable.MaterialSymbolsArrowForwardIosRounded);
            separator.setColorFilter(Theme.onSurfaceVariant);
            int sepSize = dp(16);
            LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(sepSize, sepSize);
            sepParams.gravity = Gravity.CENTER_VERTICAL;
            sepParams.setMargins(dp(2), 0, dp(2), 0);
            separator.setLayoutParams(sepParams);
            breadcrumbRow.addView(separator);

            Chip chip = new Chip(ctx);
            chip.setText(state.title);
            chip.setTextSize(FONT_H3);
            chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.surfaceContainerHighest));
            chip.setTextColor(Theme.onSurface);
            chip.setChipStrokeWidth(0);
            chip.setCheckable(false);
            chip.setClickable(true);
            chip.setPadding(dp(8), dp(4), dp(8), dp(4));
            chip.setMinWidth(0);
            chip.setMinHeight(0);

            chip.setOnClickListener(v -> {
                while (cloudDriveStack.size() > depth + 1) {
                    cloudDriveStack.pop();
                }
                navigateBackFromCloudDrive();
            });
            breadcrumbRow.addView(chip);
        }
    }

    /**
     * Reapplies Theme colors to views built earlier. The top bar is walked by view type (title
     * TextView, action row, circle FrameLayouts with their icons). Filter rows are rebuilt
     * outright, and the grid is rebound.
     */
    public void refreshTheme() {
        if (root != null) root.setBackgroundColor(Theme.surfaceContainerLow);
        if (topBar != null) {
            topBar.setBackgroundColor(Theme.surfaceContainerLow);
            for (int i = 0; i < topBar.getChildCount(); i++) {
                View child = topBar.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(Theme.onSurface);
                }
                if (child instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout) child;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        View c = row.getChildAt(j);
                        if (c instanceof FrameLayout) {
                            FrameLayout circle = (FrameLayout) c;
                            circle.setBackground(createCircle(Theme.primaryContainer));
                            for (int k = 0; k < circle.getChildCount(); k++) {
                                View iv = circle.getChildAt(k);
                                if (iv instanceof ImageView) {
                                    ((ImageView) iv).setColorFilter(Theme.onPrimaryContainer);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (tagContainer != null) {
            tagContainer.setBackgroundColor(Theme.surfaceContainerLow);
        }
        if (headerView != null) {
            headerView.setBackgroundColor(Theme.surfaceContainerLow);
        }
        if (categoryChipRow != null) {
            CategoryItem cat = getCurrentCategory();
            if (cat != null) updateCategorySelection(categoryChipRow, cat.typeName);
        }
        updateFilterRowsByCategory();
        if (fab != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(Theme.primaryContainer));
        }
        if (loadingIndicator != null) {
            loadingIndicator.setIndicatorColor(Theme.primary);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Root view for the host to attach; the page does not attach it itself.
     */
    public View getView() {
        return root;
    }

    /**
     * shutdownNow interrupts running work and removing all callbacks stops any pending result from
     * touching views. After this, the executor rejects new tasks, so the page should not be used
     * again.
     */
    public void onDestroy() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Converts dp to pixels, truncating toward zero: at density 2.75, dp(6) is 16.5, which becomes
     * 16.
     */
    private int dp(int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Snapshot of everything deliverResult overwrites, plus the title of the folder being entered,
     * which is later used as that breadcrumb's label.
     */
    private static class CloudDriveState {
        List<CategoryItem> categories;
        int currentCategoryIndex;
        List<JSONObject> videoList;
        List<FilterItem> filters;
        LinkedHashMap<String, FilterValue> currentFilterValues;
        int currentPage;
        boolean hasMore;
        String title;
    }

    /**
     * The bottom entry is always the normal category view from before the first folder was
     * entered.
     */
    private Stack<CloudDriveState> cloudDriveStack = new Stack<>();
    private boolean isCloudDriveMode = false;
    private String currentCloudDrivePath = "";
    private volatile int cloudDriveRequestId = 0;

    /**
     * Position 0 is the shared header, positions 1 to n are videos (videoList[pos - 1]), and an
     * optional footer spinner comes last while a further page is loading.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int TYPE_HEADER = 0;
        static final int TYPE_ITEM = 1;
        static final int TYPE_FOOTER = 2;

        private LinearLayout headerView;
        private int itemWidth, imageHeight;
        private int space;
        private boolean showFooter = false;

        /**
         * Card width is the screen width minus 2×20dp padding and 2×6dp spacing, divided by 3; the
         * image height is 1.25× that. For example, 1080px at density 2.75 gives (1080 - 110 - 32)
         * / 3 = 312 wide and 390 tall.
         */
        VideoAdapter(LinearLayout header) {
            headerView = header;
            space = dp(6);
            int padding = dp(20) * 2;
            int totalSpace = padding + space * 2;
            itemWidth = (screenWidth - totalSpace) / 3;
            imageHeight = (int) (itemWidth * 1.25f);
        }

        /**
         * Notifies only on an actual change, because toggling the footer changes the item count.
         */
        public void setShowFooter(boolean show) {
            if (this.showFooter != show) {
                this.showFooter = show;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int pos) {
            if (pos == 0) return TYPE_HEADER;
            // The footer takes the last position only while it is shown; otherwise the last
            // position is a video.
            if (showFooter && pos == getItemCount() - 1) return TYPE_FOOTER;
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return videoList.size() + 1 + (showFooter ? 1 : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new HeaderViewHolder(headerView);
            } else if (viewType == TYPE_FOOTER) {
                LinearLayout footerLayout = new LinearLayout(ctx);
                footerLayout.setOrientation(LinearLayout.VERTICAL);
                footerLayout.setGravity(Gravity.CENTER);
                footerLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, dp(80)));

                LoadingIndicator indicator = new LoadingIndicator(ctx);
                indicator.setIndicatorColor(Theme.primary);
                indicator.setIndicatorSize(dp(32));
                footerLayout.addView(indicator);

                return new FooterViewHolder(footerLayout);
            }

            MaterialCardView card = new MaterialCardView(ctx);
            card.setCardBackgroundColor(Theme.surface);
            card.setRadius(dp(12));
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setClipToOutline(true);

            // The card is the image height plus 36dp. Title and remark overlay the bottom of the
            // image, with a dark gradient behind them for contrast.
            int cardHeight = imageHeight + dp(36);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(itemWidth, cardHeight);
            params.leftMargin = space / 2;
            params.rightMargin = space / 2;
            params.bottomMargin = dp(12);
            card.setLayoutParams(params);

            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setAdjustViewBounds(false);
            FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(-1, -1);
            iv.setLayoutParams(ivParams);
            card.addView(iv);

            View scrim = new View(ctx);
            FrameLayout.LayoutParams scrimParams = new FrameLayout.LayoutParams(-1, dp(50));
            scrimParams.gravity = Gravity.BOTTOM;
            scrim.setLayoutParams(scrimParams);
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xCC000000, 0x00000000});
            scrim.setBackground(grad);
            card.addView(scrim);

            LinearLayout textContainer = new LinearLayout(ctx);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setPadding(dp(8), dp(4), dp(8), dp(8));
            FrameLayout.LayoutParams tcp = new FrameLayout.LayoutParams(-1, -2);
            tcp.gravity = Gravity.BOTTOM;
            textContainer.setLayoutParams(tcp);

            TextView tv = new TextView(ctx);
            tv.setTextSize(FONT_H4);
            tv.setTextColor(Color.WHITE);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            textContainer.addView(tv);

            TextView tvRemark = new TextView(ctx);
            tvRemark.setTextSize(FONT_H5);
            tvRemark.setTextColor(Color.WHITE);
            tvRemark.setAlpha(0.8f);
            tvRemark.setMaxLines(1);
            tvRemark.setEllipsize(TextUtils.TruncateAt.END);
            textContainer.addView(tvRemark);
            card.addView(textContainer);

            RippleDrawable ripple = new RippleDrawable(
                    ColorStateList.valueOf(Theme.primary), null, null);
            card.setForeground(ripple);
            return new ItemViewHolder(card, iv, tv, tvRemark);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder ih = (ItemViewHolder) holder;
                final JSONObject item = videoList.get(pos - 1);

                String name = item.optString("vod_name", item.optString("title", ""));
                String pic = item.optString("vod_pic", item.optString("imgv_url", item.optString("pic", "")));
                String remark = item.optString("vod_remarks", item.optString("date", item.optString("remark", "")));
                final String vodId = item.optString("vod_id", item.optString("id", ""));

                ih.title.setText(name);
                ih.note.setText(remark);

                if (!TextUtils.isEmpty(pic) && !pic.startsWith("http")) pic = "https:" + pic;

                ColorDrawable placeholder = new ColorDrawable(Theme.surfaceContainerHighest);
                // The load is skipped once the screen is finishing, since Glide refuses a
                // destroyed Activity.
                if (isContextValid()) {
                    Glide.with(ctx)
                        .load(pic)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ih.iv);
                }

                // Taps are routed in a fixed order: default-mode items open search with the title;
                // plugin settings ids go to the spider; cloud-drive folders are navigated into;
                // everything else opens playback. An id that is both a settings id and a
                // cloud-drive folder is treated as settings.
                ih.itemView.setOnClickListener(v -> {
                    if (isDefaultMode) {
                        Intent intent = new Intent(ctx, SearchActivity.class);
                        intent.putExtra("auto_search", name);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        return;
                    }
                    if (isPluginConfigId(vodId)) {
                        executePluginConfig(vodId, name);
                        return;
                    }
                    if (isCloudDriveItem(vodId) && isCloudDriveFolder(item)) {
                        navigateIntoCloudDrive(item);
                        return;
                    }
                    openPlayActivity(item);
                });
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(View v) { super(v); }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            FooterViewHolder(View v) { super(v); }
        }

        /**
         * Keeps the card's image and two text views so binding can update them without searching
         * the view tree.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            ImageView iv;
            TextView title, note;
            ItemViewHolder(View v, ImageView i, TextView t, TextView n) {
                super(v);
                card = (MaterialCardView) v;
                iv = i;
                title = t;
                note = n;
            }
        }
    }
}
