/*
 * Builds the home screen entirely in code. It has a full-width banner pager with page dots, a
 * horizontal picks row, a daily-update row, category rows generated from site data, and a top bar
 * with site-switch and search buttons that fades out as the page scrolls. Content comes either
 * from two default web feeds or, once a site is chosen, from that site's Spider obtained through
 * TvBoxConfig; the chosen key is kept in the "home_prefs" preferences and restored by the
 * constructor. Network and spider work runs on a two-thread pool, and every result is posted back
 * to the main looper, where isActivityAlive is checked before most view updates. Static listeners
 * hear about site switches and receive the raw home JSON, and release stops the pool and drops the
 * context so later callbacks return early.
 */
package com.fentafen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fentafen.tvbox.TvBoxConfig;
import com.fentafen.tvbox.TvBoxSite;
import com.github.catvod.crawler.Spider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.loadingindicator.LoadingIndicator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance fields hold the view tree and the data lists, while the active site key and both
 * listeners are static, so they are shared by every instance and survive release.
 */
public class HomePage {

    // 静态变量：当前激活的站点key
    private static String currentActiveSiteKey = "";

    // 公开方法：设置站点切换监听器
    public static void setSiteSwitchListener(SiteSwitchListener listener) {
        // Only one listener is kept: a second call replaces the first, and null stops switch
        // notifications. It is fired by a successful constructor retry, by switchToDefault with an
        // empty key and by switchSite.
        siteSwitchListener = listener;
    }

    // 公开方法：获取站点切换监听器
    public static SiteSwitchListener getSiteSwitchListener() {
        return siteSwitchListener;
    }

    // 公开方法：获取当前激活的站点key
    public static String getCurrentActiveSiteKey() {
        // Empty while the default feeds are shown, including after retryLoadSiteData gives up;
        // otherwise it holds the key last set by the constructor, a successful retry or
        // switchSite. Unlike selectedSiteKey it is static and is not persisted.
        return currentActiveSiteKey;
    }

    // 站点数据回调接口（将站点首页数据传给监听方）
    public interface SiteDataListener {
        /**
         * Called on the main thread with the site key and the spider's homeContent JSON after a
         * site load. It is called with two empty strings when the user returns to the default
         * feeds.
         */
        void onSiteData(String siteKey, String homeContentJson);
    }

    /**
     * A single static slot like siteSwitchListener; while it is null the raw home data is simply
     * not delivered.
     */
    private static SiteDataListener siteDataListener;

    // 公开方法：设置站点数据回调
    public static void setSiteDataListener(SiteDataListener listener) {
        siteDataListener = listener;
    }

    /**
     * Set in the constructor and cleared by release. isActivityAlive treats a null or non-Activity
     * context as not alive, so every posted update that checks it is skipped in those cases.
     */
    private Context ctx;
    private FrameLayout root;
    private ScrollView scrollView;
    private FrameLayout topBar;
    private LinearLayout rightGroup;

    // Hero Section
    private FrameLayout heroSection;
    /**
     * Horizontal RecyclerView paired with a PagerSnapHelper so that it moves one card at a time
     * like a pager. It stays GONE until a feed has produced at least one item.
     */
    private RecyclerView heroPager;
    private LinearLayout loadingContainer;
    private LoadingIndicator loadingIndicator;
    private LinearLayout pageIndicatorLayout;
    private int currentHeroIndex = 0;
    /**
     * Guard for fetchBannerData. It is set to true as soon as a fetch starts and the fetch itself
     * never clears it, so further calls are ignored until the retry button, switchToDefault or
     * loadDefaultData sets it back to false.
     */
    private boolean isDataLoaded = false;
    private HeroAdapter heroAdapter;
    private VideoCarouselAdapter videoCarouselAdapter;

    // Video Section
    private LinearLayout videoSection;
    private TextView videoRowTitle;
    private RecyclerView videoCarousel;
    /**
     * Both lists are handed by reference to the carousel and hero adapters, so every load path
     * clears and refills them and then creates a fresh adapter. heroItems gets at most the first
     * eight shuffled items and videoItems gets the rest.
     */
    private final List<VideoItem> videoItems = new ArrayList<>();
    private final List<VideoItem> heroItems = new ArrayList<>();

    // Comic Section
    private LinearLayout comicSection;
    private TextView comicTitleTextView;
    private TextView comicDateText;
    private LinearLayout comicLoadingContainer;
    private RecyclerView comicRecyclerView;
    private ComicAdapter comicAdapter;

    /**
     * Two worker threads, so the banner and comic requests started together by the constructor or
     * switchToDefault can run at the same time; loadSiteHomeData also submits its spider work
     * here. shutdownNow in release interrupts whatever is running.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(2);

    private SharedPreferences prefs;
    /**
     * Persisted site choice read from "home_selected_site_key", where an empty string means the
     * default feeds. Only switchSite and switchToDefault change it, so a failed site load that
     * falls back to the defaults keeps it.
     */
    private String selectedSiteKey = "";
    
    // 站点切换回调接口
    public interface SiteSwitchListener {
        /**
         * Receives an empty key when the default feeds are restored.
         */
        void onSiteSwitched(String siteKey);
    }
    
    private static SiteSwitchListener siteSwitchListener;
    // 动态创建的区块列表
    private final List<LinearLayout> dynamicSections = new ArrayList<>();
    /**
     * Vertical container placed after the comic section. Category rows built from site data are
     * added here and removed together by clearDynamicSections, which also empties dynamicSections.
     */
    private LinearLayout dynamicSectionsContainer;

    /**
     * The order matters here: the saved key is read and published to the static active key, then
     * the views are built, and only then does loading start, because every load path writes to
     * those views. A saved key goes through retryLoadSiteData, which waits for the site
     * configuration; with no key both default feeds are fetched at once.
     */
    public HomePage(Context ctx) {
        this.ctx = ctx;
        this.prefs = ctx.getSharedPreferences("home_prefs", Context.MODE_PRIVATE);
        this.selectedSiteKey = prefs.getString("home_selected_site_key", "");
        currentActiveSiteKey = selectedSiteKey;
        buildLayout();
        if (!selectedSiteKey.isEmpty()) {
            // 已保存站点：等待站点配置就绪后加载
            retryLoadSiteData(selectedSiteKey, 0);
        } else {
            fetchBannerData();
            fetchComicData();
        }
    }

    /**
     * Returns true only for an Activity that is neither finishing nor destroyed; a context cleared
     * by release or a non-Activity context gives false.
     */
    private boolean isActivityAlive() {
        if (ctx == null) return false;
        if (ctx instanceof Activity) {
            Activity act = (Activity) ctx;
            return !act.isDestroyed() && !act.isFinishing();
        }
        return false;
    }

    /**
     * 返回当前已保存的站点key（未选择站点时返回空字符串）
     */
    public String getSelectedSiteKey() {
        // Unlike getCurrentActiveSiteKey, this stays set even when the saved site failed to load
        // and the default feeds are showing.
        return selectedSiteKey;
    }

    /**
     * 站点未就绪时，延迟重试加载站点首页数据；超过 10 次则回退到默认数据
     */
    private void retryLoadSiteData(String siteKey, int retryCount) {
        // Polls on the main thread until the site can actually be used: the config exists, its
        // site list is non-empty, the key is in that list and the spider jar is loaded. An unmet
        // condition or a thrown exception schedules the next attempt. Attempts 0 through 10 are
        // made, eleven in all; at retryCount 11 the active key is cleared and the default feeds
        // are fetched, while selectedSiteKey and the saved preference stay as they were.
        if (retryCount > 10) {
            currentActiveSiteKey = "";
            try {
                fetchBannerData();
                fetchComicData();
            } catch (Exception e) {
            }
            return;
        }
        // The backoff grows linearly: 300 ms for attempt 0, 500 ms for attempt 1, up to 2300 ms
        // for attempt 10. Giving up therefore takes about 14.3 seconds of accumulated delay.
        int delay = 300 + retryCount * 200;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // A finished Activity ends the chain without another attempt and without any
                // fallback.
                if (!isActivityAlive()) return;
                TvBoxConfig config = TvBoxConfig.getInstance(ctx);
                if (config == null) {
                    retryLoadSiteData(siteKey, retryCount + 1);
                    return;
                }
                List<TvBoxSite> sites = config.getSiteList();
                if (sites == null || sites.isEmpty()) {
                    retryLoadSiteData(siteKey, retryCount + 1);
                    return;
                }
                TvBoxSite site = findSiteByKey(siteKey);
                if (site == null) {
                    retryLoadSiteData(siteKey, retryCount + 1);
                    return;
                }
                if (!config.isJarLoaded()) {
                    retryLoadSiteData(siteKey, retryCount + 1);
                    return;
                }
                // The active key is published before the listener fires, so the listener can read
                // it through getCurrentActiveSiteKey.
                currentActiveSiteKey = siteKey;
                if (siteSwitchListener != null) {
                    siteSwitchListener.onSiteSwitched(siteKey);
                }
                // loadSiteHomeData first resets the page to its loading state and then does the
                // spider work on the pool.
                loadSiteHomeData(siteKey);
            } catch (Exception e) {
                // Exceptions from the config or site lookup count as a failed attempt, so they too
                // lead to the eventual fallback.
                retryLoadSiteData(siteKey, retryCount + 1);
            }
        }, delay);
    }

    /**
     * Resolves a resource name against this package's drawables first and its mipmaps second. When
     * neither exists getIdentifier yields 0, and that 0 is returned as is; the system search icon
     * is used only when the lookup throws.
     */
    private int getDrawableId(String name) {
        try {
            int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
            return id != 0 ? id : ctx.getResources().getIdentifier(name, "mipmap", ctx.getPackageName());
        } catch (Exception e) {
            return android.R.drawable.ic_menu_search;
        }
    }

    /**
     * Assembles the fixed skeleton. The root FrameLayout holds the ScrollView with the section
     * column, and the top bar is added after it so that it is drawn over the scrolling content.
     * setupScrollFade must run after buildTopBar because it returns early while topBar is null.
     */
    private void buildLayout() {
        root = new FrameLayout(ctx);
        root.setBackgroundColor(Theme.background);

        scrollView = new ScrollView(ctx);
        // In layout params throughout this class, -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        root.addView(scrollView);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        // Extra space below the last section so that it can scroll clear of the bottom of the
        // screen.
        content.setPadding(0, 0, 0, dp(32));
        scrollView.addView(content);

        buildHeroSection(content);
        buildVideoSection(content);
        buildComicSection(content);

        // 创建动态区块容器
        dynamicSectionsContainer = new LinearLayout(ctx);
        dynamicSectionsContainer.setOrientation(LinearLayout.VERTICAL);
        dynamicSectionsContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        content.addView(dynamicSectionsContainer);

        buildTopBar();

        setupScrollFade();
    }

    /**
     * Maps the scroll position linearly to top-bar opacity over the first 200dp: fully opaque at
     * 0, 0.5 at 100dp, and transparent from 200dp on. Once alpha is 0.01 or lower the bar is set
     * GONE, so it stops taking taps over the content, and it becomes VISIBLE again when the user
     * scrolls back up.
     */
    private void setupScrollFade() {
        if (scrollView == null || topBar == null) return;
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (topBar == null) return;
            int scrollY = scrollView.getScrollY();
            float alpha;
            int fadeDist = dp(200);
            if (scrollY <= 0) alpha = 1f;
            else if (scrollY >= fadeDist) alpha = 0f;
            else alpha = 1f - (float) scrollY / fadeDist;
            topBar.setAlpha(alpha);
            topBar.setVisibility(alpha <= 0.01f ? View.GONE : View.VISIBLE);
        });
    }

    // ═══════════════════════════════════════
    //  Hero Section — 轮播横幅 + 分页指示点
    // ═══════════════════════════════════════

    private void buildHeroSection(LinearLayout parent) {
        // The hero frame is a fixed 620dp tall and stacks, in drawing order, the loading
        // indicator, the pager and the page dots. showRetryButton later adds its overlay to this
        // same frame.
        heroSection = new FrameLayout(ctx);
        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(-1, dp(620));
        heroSection.setLayoutParams(heroLp);

        // Loading
        loadingContainer = new LinearLayout(ctx);
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setGravity(Gravity.CENTER);
        loadingContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        loadingIndicator = new LoadingIndicator(ctx);
        // The spinner takes the theme primary color here, and refreshTheme recolors it later.
        loadingIndicator.setIndicatorColor(Theme.primary);
        loadingIndicator.setIndicatorSize(dp(40));
        loadingContainer.addView(loadingIndicator);
        heroSection.addView(loadingContainer);

        // 轮播横幅
        heroPager = new RecyclerView(ctx);
        heroPager.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false));
        heroPager.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Snaps drags and flings to a single card, which is what lets updatePageIndicator treat
        // the first visible position as the current page.
        new PagerSnapHelper().attachToRecyclerView(heroPager);
        heroPager.setClipToPadding(false);
        heroPager.setHasFixedSize(true);
        heroPager.setVisibility(View.GONE);

        // The dots follow the drag continuously through onScrolled and are settled once more when
        // scrolling stops.
        heroPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                updatePageIndicator();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updatePageIndicator();
            }
        });

        // 水平滑动时阻止外层 ScrollView 拦截触摸事件
        heroPager.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Per-gesture state: the touch start point in screen coordinates, and whether this
            // gesture has been claimed as a horizontal swipe.
            private float downX, downY;
            private boolean lockedHorizontal = false;

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Only observes events and always returns false, so the RecyclerView still does
                // its own scrolling. Its one effect is to tell the outer ScrollView to stop
                // intercepting once a gesture is clearly horizontal.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX(); downY = e.getRawY(); lockedHorizontal = false; break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(e.getRawX() - downX);
                        float dy = Math.abs(e.getRawY() - downY);
                        // A gesture locks as horizontal once horizontal travel exceeds both
                        // vertical travel and 8dp. For example, 12dp across and 5dp down locks;
                        // 6dp across does not lock yet; 10dp across and 15dp down does not lock on
                        // that move.
                        if (!lockedHorizontal && dx > dy && dx > dp(8)) {
                            lockedHorizontal = true;
                            scrollView.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The disallow request is lifted on release or cancel only if it was made,
                        // and the lock resets for the next gesture.
                        if (lockedHorizontal) scrollView.requestDisallowInterceptTouchEvent(false);
                        lockedHorizontal = false; break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallow) {}
        });
        heroSection.addView(heroPager);

        // 页码点
        pageIndicatorLayout = new LinearLayout(ctx);
        pageIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        pageIndicatorLayout.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams indLp = new FrameLayout.LayoutParams(-2, -2);
        // The dots sit in the bottom-right corner of the hero, inset 20dp from both edges.
        indLp.gravity = Gravity.BOTTOM | Gravity.END;
        indLp.rightMargin = dp(20);
        indLp.bottomMargin = dp(20);
        pageIndicatorLayout.setLayoutParams(indLp);
        pageIndicatorLayout.setVisibility(View.GONE);
        heroSection.addView(pageIndicatorLayout);

        parent.addView(heroSection);
    }

    // ═══════════════════════════════════════
    //  Video Carousel Section
    // ═══════════════════════════════════════

    private void buildVideoSection(LinearLayout parent) {
        // This row starts VISIBLE but transparent and shifted down 20dp, so it takes up space
        // while loading. animateSectionIn fades it in once items arrive, and the load paths set it
        // GONE when there are none.
        videoSection = new LinearLayout(ctx);
        videoSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(26); lp.leftMargin = dp(20); lp.rightMargin = dp(20);
        videoSection.setLayoutParams(lp);
        videoSection.setAlpha(0f);
        videoSection.setTranslationY(dp(20));

        videoRowTitle = new TextView(ctx);
        videoRowTitle.setText("热门精选");
        videoRowTitle.setTextSize(FONT_H2);
        videoRowTitle.setTextColor(Theme.onSurface);
        videoRowTitle.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.bottomMargin = dp(12);
        videoRowTitle.setLayoutParams(titleLp);
        videoSection.addView(videoRowTitle);

        videoCarousel = new RecyclerView(ctx);
        videoCarousel.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false));
        videoCarousel.setNestedScrollingEnabled(false);
        videoCarousel.setHasFixedSize(true);
        videoCarousel.setClipToPadding(false);
        // A 20dp end padding with clipToPadding off gives the last card room to scroll clear of
        // the edge, while the other cards still draw into the padding.
        videoCarousel.setPadding(0, 0, dp(20), 0);
        videoCarousel.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        videoSection.addView(videoCarousel);

        parent.addView(videoSection);
    }

    // ═══════════════════════════════════════
    //  Comic Section
    // ═══════════════════════════════════════

    private void buildComicSection(LinearLayout parent) {
        // Unlike the video row, this section starts GONE. It becomes visible only through
        // animateSectionIn, after the default daily feed or a site's video list loads, and a
        // failed default fetch keeps it hidden.
        comicSection = new LinearLayout(ctx);
        comicSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(30); lp.leftMargin = dp(20); lp.rightMargin = dp(20);
        comicSection.setLayoutParams(lp);
        comicSection.setVisibility(View.GONE);
        comicSection.setAlpha(0f);
        comicSection.setTranslationY(dp(20));

        LinearLayout headerRow = new LinearLayout(ctx);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.bottomMargin = dp(12);
        headerRow.setLayoutParams(headerLp);

        comicTitleTextView = new TextView(ctx);
        comicTitleTextView.setText("今日更新动漫");
        comicTitleTextView.setTextSize(FONT_H2);
        comicTitleTextView.setTextColor(Theme.onSurface);
        comicTitleTextView.getPaint().setFakeBoldText(true);
        headerRow.addView(comicTitleTextView);

        View spacer = new View(ctx);
        // Zero width with weight 1 takes up the free space and pushes the date text to the end of
        // the row.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        headerRow.addView(spacer);

        comicDateText = new TextView(ctx);
        comicDateText.setTextSize(FONT_H4);
        comicDateText.setTextColor(Theme.onSurfaceVariant);
        headerRow.addView(comicDateText);
        comicSection.addView(headerRow);

        comicLoadingContainer = new LinearLayout(ctx);
        comicLoadingContainer.setOrientation(LinearLayout.VERTICAL);
        comicLoadingContainer.setGravity(Gravity.CENTER);
        // A fixed 140dp placeholder holds the spinner until the list replaces it; the list itself
        // stays GONE until then.
        comicLoadingContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(140)));
        LoadingIndicator compactLoading = new LoadingIndicator(ctx);
        compactLoading.setIndicatorColor(Theme.primary);
        compactLoading.setIndicatorSize(dp(32));
        comicLoadingContainer.addView(compactLoading);
        comicSection.addView(comicLoadingContainer);

        comicRecyclerView = new RecyclerView(ctx);
        comicRecyclerView.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false));
        comicRecyclerView.setVisibility(View.GONE);
        comicRecyclerView.setHasFixedSize(true);
        comicRecyclerView.setNestedScrollingEnabled(false);
        comicRecyclerView.setClipToPadding(false);
        comicRecyclerView.setPadding(0, 0, dp(20), 0);
        comicRecyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        comicSection.addView(comicRecyclerView);
        parent.addView(comicSection);
    }

    // ═══════════════════════════════════════
    //  TopBar — 标题 + 站点切换 + 搜索
    // ═══════════════════════════════════════

    private void buildTopBar() {
        // The bar is 56dp plus the status bar height, with that height used as top padding, so the
        // logo and buttons sit below the status bar region.
        int statusBarH = getStatusBarHeight();
        topBar = new FrameLayout(ctx);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1, dp(56) + statusBarH);
        fp.gravity = Gravity.TOP;
        topBar.setLayoutParams(fp);
        topBar.setPadding(dp(20), statusBarH, dp(20), 0);

        TextView logo = new TextView(ctx);
        logo.setText("Movie CH");
        logo.setTextSize(FONT_H1);
        logo.setTextColor(Theme.onSurface);
        logo.getPaint().setFakeBoldText(true);
        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(-2, -2);
        logoLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        logo.setLayoutParams(logoLp);
        topBar.addView(logo);

        // Right-hand button group, with the site-switch button first and search second.
        // refreshTheme walks into this LinearLayout to recolor the circular FrameLayout buttons
        // and their icons, so changing this nesting also means changing refreshTheme.
        rightGroup = new LinearLayout(ctx);
        rightGroup.setOrientation(LinearLayout.HORIZONTAL);
        rightGroup.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams rightLp = new FrameLayout.LayoutParams(-2, -2);
        rightLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rightGroup.setLayoutParams(rightLp);

        // 站点切换按钮
        FrameLayout changeSiteBtn = new FrameLayout(ctx);
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(dp(40), dp(40));
        cbLp.rightMargin = dp(8);
        changeSiteBtn.setLayoutParams(cbLp);
        changeSiteBtn.setBackground(makeCircle(Theme.primaryContainer));
        ImageView changeSiteIcon = new ImageView(ctx);
        changeSiteIcon.setImageResource(getDrawableId("IcRoundLegendToggle"));
        changeSiteIcon.setColorFilter(Theme.onPrimaryContainer);
        FrameLayout.LayoutParams csIconLp = new FrameLayout.LayoutParams(dp(22), dp(22));
        csIconLp.gravity = Gravity.CENTER;
        changeSiteIcon.setLayoutParams(csIconLp);
        changeSiteBtn.addView(changeSiteIcon);
        rightGroup.addView(changeSiteBtn);

        FrameLayout searchBtn = new FrameLayout(ctx);
        searchBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        searchBtn.setBackground(makeCircle(Theme.primaryContainer));
        ImageView searchIcon = new ImageView(ctx);
        searchIcon.setImageResource(getDrawableId("MaterialSymbolsSearchRounded"));
        searchIcon.setColorFilter(Theme.onPrimaryContainer);
        FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(22), dp(22));
        iconLp.gravity = Gravity.CENTER;
        searchIcon.setLayoutParams(iconLp);
        searchBtn.addView(searchIcon);
        rightGroup.addView(searchBtn);
        topBar.addView(rightGroup);
        root.addView(topBar);

        searchBtn.setOnClickListener(v -> {
            android.content.Intent intent = new android.content.Intent(ctx, SearchActivity.class);
            // NEW_TASK lets the start succeed even when ctx is not an Activity context.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        });

        changeSiteBtn.setOnClickListener(v -> showSiteSwitchDialog());
    }

    // ═══════════════════════════════════════
    //  漫画更新数据
    // ═══════════════════════════════════════

    private void fetchComicData() {
        // Runs entirely on the pool. It downloads the daily-update JSON, requires code 200 and a
        // non-empty data array, picks today's entry, and turns that entry's text array into
        // ComicItems. Every failed check throws, and the single catch posts a task that hides the
        // whole comic section, so a failure leaves no partial list behind.
        executorService.execute(() -> {
            try {
                URL url = new URL("https://api.52vmy.cn/api/query/bilibili/upd?type=1");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // 8-second connect and read timeouts limit how long a worker thread can be held.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                } finally {
                    // Disconnecting in finally releases the connection even when reading fails.
                    conn.disconnect();
                }

                JSONObject response = new JSONObject(sb.toString());
                if (response.optInt("code", -1) != 200)
                    throw new Exception("API 请求失败: " + response.optString("msg"));

                JSONArray dataArray = response.optJSONArray("data");
                if (dataArray == null || dataArray.length() == 0)
                    throw new Exception("没有获取到数据");

                Calendar cal = Calendar.getInstance();
                // Today's key is the month and day without zero padding, e.g. March 5 gives 3-5;
                // it is compared against each entry's date_time.
                String todayStr = (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
                JSONObject todayObj = null;
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    if (todayStr.equals(item.optString("date_time"))) { todayObj = item; break; }
                }
                // With no entry for today, the last element of the array is used, so the section
                // still shows dated data.
                if (todayObj == null) todayObj = dataArray.getJSONObject(dataArray.length() - 1);

                String dateTime = todayObj.optString("date_time");
                JSONArray textArray = todayObj.optJSONArray("text");
                if (textArray == null || textArray.length() == 0)
                    throw new Exception("该日期无更新数据");

                List<ComicItem> list = new ArrayList<>();
                for (int i = 0; i < textArray.length(); i++) {
                    JSONObject item = textArray.getJSONObject(i);
                    // Missing fields become empty strings, so the adapter never receives null from
                    // this path.
                    list.add(new ComicItem(
                            item.optString("title", ""),
                            item.optString("ep_cover", ""),
                            item.optString("cover", ""),
                            item.optString("link", ""),
                            item.optString("pub_index", ""),
                            item.optString("pub_time", "")
                    ));
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isActivityAlive()) return;
                    comicLoadingContainer.setVisibility(View.GONE);
                    comicRecyclerView.setVisibility(View.VISIBLE);
                    // A site's list may have retitled the section; the default feed sets its own.
                    comicTitleTextView.setText("今日更新动漫");
                    // A two-part date such as 3-5 is shown as 3月5日; any other shape is shown
                    // unchanged.
                    String[] parts = dateTime.split("-");
                    if (parts.length == 2) {
                        int m = Integer.parseInt(parts[0]), d = Integer.parseInt(parts[1]);
                        comicDateText.setText(m + "月" + d + "日");
                    } else comicDateText.setText(dateTime);
                    // A new adapter is created on each load instead of refilling the old one.
                    comicAdapter = new ComicAdapter(list);
                    comicRecyclerView.setAdapter(comicAdapter);
                    animateSectionIn(comicSection, 500);
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isActivityAlive()) return;
                    // Any network, JSON or empty-data failure hides the section. It is requested
                    // again only by another default load.
                    comicSection.setVisibility(View.GONE);
                });
            }
        });
    }

    // ═══════════════════════════════════════
    //  Banner 轮播数据（默认数据）
    // ═══════════════════════════════════════

    private void fetchBannerData() {
        // The flag is set on the calling thread before any work is queued, so back-to-back calls
        // start at most one request.
        if (isDataLoaded) return;
        isDataLoaded = true;

        // Hiding the dots and any retry overlay is posted to the main thread, so it runs after the
        // current main-thread task.
        runOnUiThread(() -> {
            if (pageIndicatorLayout != null) pageIndicatorLayout.setVisibility(View.GONE);
            hideRetryButton();
        });

        // Download, parsing and shuffling happen on the pool; only the list split and the view
        // updates are posted back.
        executorService.execute(() -> {
            try {
                URL url = new URL("http://www.baofeng.com/po/v10/config/channelhome?nav_id=203&pg=1&cp=fr4k0se&cl=newweb_baofeng");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                } finally {
                    conn.disconnect();
                }

                JSONObject json = new JSONObject(sb.toString());
                List<VideoItem> allValid = new ArrayList<>();
                // Collects every content item of every block whose poster, or its still image when
                // the poster is empty, starts with http. Items without a usable image are dropped
                // instead of being shown blank.
                JSONArray blocks = json.optJSONArray("blocks");
                if (blocks != null) {
                    for (int i = 0; i < blocks.length(); i++) {
                        JSONArray contents = blocks.getJSONObject(i).optJSONArray("contents");
                        if (contents == null) continue;
                        for (int j = 0; j < contents.length(); j++) {
                            JSONObject item = contents.getJSONObject(j);
                            String posterUrl = item.optString("poster");
                            if (posterUrl.isEmpty()) posterUrl = item.optString("still");
                            if (!posterUrl.startsWith("http")) continue;

                            allValid.add(new VideoItem(posterUrl,
                                    item.optString("name", ""), item.optString("aword", ""),
                                    item.optString("actor", ""), item.optString("category", ""),
                                    item.optString("update", ""), item.optString("score", "")));
                        }
                    }
                }

                // Shuffling gives a different banner selection on each load.
                Collections.shuffle(allValid);

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isActivityAlive()) return;
                    // Split example: 20 valid items give 8 hero cards and 12 carousel cards; 5
                    // items give 5 hero cards and an empty carousel, and the empty carousel hides
                    // the video row.
                    heroItems.clear(); videoItems.clear();
                    if (!allValid.isEmpty()) {
                        int heroCount = Math.min(8, allValid.size());
                        heroItems.addAll(allValid.subList(0, heroCount));
                        if (allValid.size() > heroCount)
                            videoItems.addAll(allValid.subList(heroCount, allValid.size()));
                    }
                    loadingContainer.setVisibility(View.GONE);
                    // An empty feed is handled like a failure, and the retry overlay is shown in
                    // the hero frame.
                    if (allValid.isEmpty()) {
                        showRetryButton();
                        heroPager.setVisibility(View.GONE);
                        pageIndicatorLayout.setVisibility(View.GONE);
                    } else {
                        hideRetryButton();

                        heroAdapter = new HeroAdapter(heroItems);
                        heroPager.setAdapter(heroAdapter);
                        // The pager fades in and rises 30dp into place after 100 ms; the dots
                        // follow at 400 ms, so they appear after the cards.
                        heroPager.setAlpha(0f);
                        heroPager.setTranslationY(dp(30));
                        heroPager.setVisibility(View.VISIBLE);
                        heroPager.animate().alpha(1f).translationY(0f)
                                .setStartDelay(100).setDuration(500)
                                .setInterpolator(new OvershootInterpolator(0.7f)).start();

                        pageIndicatorLayout.setVisibility(View.VISIBLE);
                        // The dots are rebuilt to match the new hero count, with the first one
                        // selected.
                        createPageIndicators(heroItems.size());
                        pageIndicatorLayout.setAlpha(0f);
                        pageIndicatorLayout.animate().alpha(1f).setStartDelay(400).setDuration(350).start();

                        if (!videoItems.isEmpty()) {
                            videoCarouselAdapter = new VideoCarouselAdapter(videoItems);
                            videoCarousel.setAdapter(videoCarouselAdapter);
                            animateSectionIn(videoSection, 300);
                        } else videoSection.setVisibility(View.GONE);
                    }
                    heroPager.requestLayout();
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isActivityAlive()) return;
                    // A network or JSON failure leaves isDataLoaded true, so only the retry
                    // button, which resets it, fetches the banner again.
                    loadingContainer.setVisibility(View.GONE);
                    showRetryButton();
                    heroPager.setVisibility(View.GONE);
                    pageIndicatorLayout.setVisibility(View.GONE);
                });
            }
        });
    }

    // ═══════════════════════════════════════
    //  页码指示点
    // ═══════════════════════════════════════

    private void createPageIndicators(int count) {
        // One dot per hero item. The first is drawn selected at 20dp wide and the others at 6dp,
        // all 5dp tall with 4dp spacing. updatePageIndicator later resizes and recolors these same
        // views.
        pageIndicatorLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(ctx);
            dot.setBackground(makeDot(i == 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(i == 0 ? 20 : 6), dp(5));
            lp.rightMargin = dp(4);
            dot.setLayoutParams(lp);
            pageIndicatorLayout.addView(dot);
        }
    }

    private void updatePageIndicator() {
        // Picks the page from the first visible card and how far it has slid off. The offset is
        // the fraction of its width scrolled past the left edge, capped at 1, and past one half
        // the next page is chosen unless the first card is the last item. Example: a 1000px card
        // whose left edge is at -600 gives offset 0.6, so dot firstVisible+1 is highlighted.
        if (pageIndicatorLayout.getChildCount() == 0) return;
        LinearLayoutManager lm = (LinearLayoutManager) heroPager.getLayoutManager();
        if (lm == null) return;
        int firstVisible = lm.findFirstVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) return;

        View firstView = lm.findViewByPosition(firstVisible);
        float offset = firstView != null
                ? Math.min(1f, (float) Math.abs(firstView.getLeft()) / firstView.getWidth()) : 0;
        int selected = offset > 0.5f && firstVisible + 1 < heroItems.size() ? firstVisible + 1 : firstVisible;

        for (int i = 0; i < pageIndicatorLayout.getChildCount(); i++) {
            View dot = pageIndicatorLayout.getChildAt(i);
            boolean isSelected = i == selected;
            int targetWidth = dp(isSelected ? 20 : 6);
            int targetColor = isSelected ? Theme.primary : withAlpha(Theme.onSurface, 0x55);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
            // Width and color are written only when they differ, so the scroll callback does not
            // request a relayout on every frame.
            if (lp.width != targetWidth) { lp.width = targetWidth; dot.setLayoutParams(lp); }
            // The cast relies on every dot background coming from makeDot.
            GradientDrawable bg = (GradientDrawable) dot.getBackground();
            if (bg != null && bg.getColor().getDefaultColor() != targetColor) bg.setColor(targetColor);
        }
    }

    // ═══════════════════════════════════════
    //  重试按钮
    // ═══════════════════════════════════════

    private View retryButton;

    private void showRetryButton() {
        // The overlay is built once and added to the hero frame; later calls just make that same
        // view visible again.
        if (retryButton == null) {
            LinearLayout container = new LinearLayout(ctx);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER);
            container.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            MaterialCardView retryCard = new MaterialCardView(ctx);
            retryCard.setRadius(dp(28));
            retryCard.setCardElevation(0);
            retryCard.setCardBackgroundColor(Theme.primaryContainer);
            retryCard.setClickable(true);
            retryCard.setFocusable(true);
            retryCard.setLayoutParams(new LinearLayout.LayoutParams(dp(140), dp(48)));

            LinearLayout retryRow = new LinearLayout(ctx);
            retryRow.setOrientation(LinearLayout.HORIZONTAL);
            retryRow.setGravity(Gravity.CENTER);
            retryRow.setPadding(dp(16), dp(12), dp(16), dp(12));
            retryCard.addView(retryRow);

            TextView retryText = new TextView(ctx);
            retryText.setText("重试");
            retryText.setTextSize(FONT_H4);
            retryText.setTextColor(Theme.onPrimaryContainer);
            retryRow.addView(retryText);

            retryCard.setOnClickListener(v -> {
                hideRetryButton();
                // With a saved site, the retry reloads that site. Otherwise it clears the banner
                // guard and fetches only the banner feed again, leaving the comic section as it
                // is.
                if (!selectedSiteKey.isEmpty()) loadSiteHomeData(selectedSiteKey);
                else {
                    // 允许重新请求默认数据
                    isDataLoaded = false;
                    fetchBannerData();
                }
            });

            container.addView(retryCard);
            retryButton = container;
            heroSection.addView(retryButton);
        } else retryButton.setVisibility(View.VISIBLE);
    }

    private void hideRetryButton() {
        if (retryButton != null) retryButton.setVisibility(View.GONE);
    }

    // ═══════════════════════════════════════
    //  Helpers
    // ═══════════════════════════════════════

    private static final int FONT_H0 = 30;
    /**
     * Text sizes passed to TextView.setTextSize, which reads them as sp, from 30 for the hero
     * title down to 10 for small labels.
     */
    private static final int FONT_H1 = 22;
    private static final int FONT_H2 = 18;
    private static final int FONT_H3 = 16;
    private static final int FONT_H4 = 14;
    private static final int FONT_H5 = 10;

    /**
     * Always posts, even from the main thread, so the runnable runs after the current task;
     * nothing is posted once ctx is null.
     */
    private void runOnUiThread(Runnable r) {
        if (ctx != null) new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Joins score and update with a spaced dot and skips empty parts. Score 8.5 with update
     * Episode 10 gives "8.5 分  ·  Episode 10"; when both are empty the result is an empty string,
     * which onBindViewHolder uses to hide the meta line.
     */
    private String buildHeroMeta(VideoItem item) {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(item.score)) parts.add(item.score.trim() + " 分");
        if (!TextUtils.isEmpty(item.update)) parts.add(item.update.trim());
        return TextUtils.join("  ·  ", parts);
    }

    /**
     * Same join as the hero meta, but the update comes first and the score has no unit, e.g.
     * "Episode 10  ·  8.5".
     */
    private String buildCarouselMeta(VideoItem item) {
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(item.update)) parts.add(item.update.trim());
        if (!TextUtils.isEmpty(item.score)) parts.add(item.score.trim());
        return TextUtils.join("  ·  ", parts);
    }

    // ═══════════════════════════════════════
    //  MD3 Dynamic Color
    // ═══════════════════════════════════════

    private float calculateChroma(int color) {
        // Chroma here is the spread between the largest and smallest RGB channel, mapped to 0–100
        // and clamped to 30–72. Red 200, green 100 and blue 50 give 150 / 2.55 ≈ 58.8, while a
        // grey with no spread is raised to 30.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
        return Math.max(30f, Math.min(72f, (mx - mn) / 2.55f));
    }

    /**
     * Standard HSL to RGB conversion, with hue in degrees and saturation and lightness as
     * percentages clamped to 0–100. Example: hue 0, saturation 100 and lightness 50 give c 1, x 0
     * and m 0, so the result is pure red, 255, 0, 0.
     */
    private int hslToColor(float h, float s, float l) {
        s = Math.min(100, s); s = Math.max(0, s) / 100f;
        l = Math.max(0, Math.min(100, l)) / 100f;
        float c = (1 - Math.abs(2 * l - 1)) * s;
        float x = c * (1 - Math.abs(((h / 60) % 2) - 1));
        float m = l - c / 2;
        float r = 0, g = 0, b = 0;
        if (h < 60) { r = c; g = x; }
        else if (h < 120) { r = x; g = c; }
        else if (h < 180) { g = c; b = x; }
        else if (h < 240) { g = x; b = c; }
        else if (h < 300) { r = x; b = c; }
        else { r = c; b = x; }
        return Color.rgb((int) ((r + m) * 255), (int) ((g + m) * 255), (int) ((b + m) * 255));
    }

    /**
     * Turns a chroma value into HSL saturation by dividing it by 1.2, capped at 100, with a
     * further 10% cut for hues strictly between 30 and 210 degrees; tone is used directly as
     * lightness. Example: chroma 60 at hue 120 gives saturation 45.
     */
    private int generateMd3Color(float hue, float chroma, float tone) {
        float adj = Math.min(100, chroma / 1.2f);
        if (hue > 30 && hue < 210) adj *= 0.9f;
        return hslToColor(hue, adj, tone);
    }

    /**
     * Derives six colors from a poster's average color, in the fixed order primary, onPrimary,
     * onSurface, onSurfaceVariant, gradient start and gradient end; the hero adapter reads them by
     * index. A null bitmap, zero samples or any exception returns the matching Theme colors in the
     * same order.
     */
    private int[] extractMd3ColorsFromBitmap(Bitmap bitmap) {
        int[] defaults = { Theme.primary, Theme.onPrimary, Theme.onSurface,
                Theme.onSurfaceVariant, Theme.background, Theme.background };
        if (bitmap == null) return defaults;
        try {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // The sampling step is a twentieth of each side and at least 1. A 1000×1500 poster is
            // read every 50 by 75 pixels, about 400 samples, while a 10-pixel-wide image is read
            // on every column.
            int sx = Math.max(1, w / 20), sy = Math.max(1, h / 20);
            long r = 0, g = 0, b = 0; int count = 0;
            for (int y = 0; y < h; y += sy)
                for (int x = 0; x < w; x += sx) {
                    int p = bitmap.getPixel(x, y);
                    // Channels are taken out by bit shifts, which ignores alpha, and summed into
                    // longs.
                    r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
                    count++;
                }
            if (count == 0) return defaults;
            int avgR = (int) (r / count), avgG = (int) (g / count), avgB = (int) (b / count);
            int seed = Color.rgb(avgR, avgG, avgB);
            float[] hsv = new float[3]; Color.RGBToHSV(avgR, avgG, avgB, hsv);
            float hue = hsv[0];
            float chroma = Math.max(30f, Math.min(72f, calculateChroma(seed)));
            // The tone for each role switches with Theme.isDark: dark mode gets light text on dark
            // backgrounds, e.g. onSurface at 95 against a background of 12–15, and light mode gets
            // the reverse. The text roles use only 30% and 20% of the chroma, so they stay close
            // to neutral.
            int primary = generateMd3Color(hue, chroma, Theme.isDark ? 80 : 40);
            int onPrimary = generateMd3Color(hue, chroma, Theme.isDark ? 20 : 100);
            int onSurface = generateMd3Color(hue, chroma * 0.3f, Theme.isDark ? 95 : 15);
            int onSurfaceVariant = generateMd3Color(hue, chroma * 0.2f, Theme.isDark ? 80 : 15);
            int bgStart = generateMd3Color(hue, chroma, Theme.isDark ? 12 : 75);
            int bgEnd = generateMd3Color(hue, chroma, Theme.isDark ? 15 : 65);
            return new int[] { primary, onPrimary, onSurface, onSurfaceVariant, bgStart, bgEnd };
        } catch (Exception e) { return defaults; }
    }

    /**
     * Four stops, from fully transparent page background at the top, through alpha 0x99 and 0xE6,
     * to opaque background at the bottom. This is the default hero scrim shown before a poster
     * palette arrives.
     */
    private GradientDrawable makeBottomGradient() {
        int b = Theme.background;
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { withAlpha(b, 0), withAlpha(b, 0x99), withAlpha(b, 0xE6), b });
    }

    /**
     * Eight stops listed from the bottom up: the opaque page background; the background blended
     * 25, 50 and 75 percent toward the poster color; the opaque color itself; then the color
     * fading through alpha 0xCC and 0x66 to transparent at the top.
     */
    private GradientDrawable makeBottomGradientFromColor(int color) {
        int bg = Theme.background;
        int c25 = blendColor(bg, color, 0.25f);
        int c50 = blendColor(bg, color, 0.5f);
        int c75 = blendColor(bg, color, 0.75f);
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { bg, c25, c50, c75, 0xFF000000 | color,
                        withAlpha(color, 0xCC), withAlpha(color, 0x66), withAlpha(color, 0) });
    }

    /**
     * 在两个颜色之间进行线性插值
     * @param color1 起始颜色
     * @param color2 目标颜色
     * @param ratio 插值比例 (0.0 ~ 1.0)
     * @return 插值后的颜色
     */
    private int blendColor(int color1, int color2, float ratio) {
        // Each channel is mixed separately and truncated; red 0 and 200 at ratio 0.25 give 50. The
        // result is opaque because Color.rgb sets alpha to 0xFF.
        float inverseRatio = 1 - ratio;
        int r = (int) (Color.red(color1) * inverseRatio + Color.red(color2) * ratio);
        int g = (int) (Color.green(color1) * inverseRatio + Color.green(color2) * ratio);
        int b = (int) (Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio);
        return Color.rgb(r, g, b);
    }

    /**
     * Mirror of the bottom scrim for the top of the card: the opaque color at the top fades
     * through 0xE6, 0x99 and 0x33 to transparent.
     */
    private GradientDrawable makeTopGradientFromColor(int color) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF000000 | color, withAlpha(color, 0xE6), withAlpha(color, 0x99),
                        withAlpha(color, 0x33), withAlpha(color, 0) });
    }

    /**
     * Filled rounded rectangle. With a 28dp radius on the 56dp-tall watch button it becomes a full
     * capsule.
     */
    private GradientDrawable makePill(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE); d.setColor(color);
        d.setCornerRadius(radius); return d;
    }

    /**
     * Translucent fill at alpha 0x33 with a 1dp outline at 0x66 of the same color, used behind the
     * category badge.
     */
    private Drawable makeBlurPill(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(withAlpha(color, 0x33));
        d.setCornerRadius(radius);
        d.setStroke(dp(1), withAlpha(color, 0x66));
        return d;
    }

    private GradientDrawable makeCircle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(color); return d;
    }

    /**
     * Initial look of a dot. updatePageIndicator recolors it with the same two colors: primary
     * when selected and onSurface at alpha 0x55 otherwise.
     */
    private GradientDrawable makeDot(boolean selected) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(selected ? Theme.primary : withAlpha(Theme.onSurface, 0x55));
        d.setCornerRadius(dp(3)); return d;
    }

    /**
     * Makes the view visible and resets its alpha and offset before animating, so calling it again
     * replays the entrance. The overshoot interpolator lets the section rise slightly past its
     * place before it settles.
     */
    private void animateSectionIn(View v, long delay) {
        if (v == null) return;
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f); v.setTranslationY(dp(24));
        v.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(450)
                .setInterpolator(new OvershootInterpolator(0.8f)).start();
    }

    /**
     * Linear scan for the first site whose key equals siteKey. Returns null when the config or
     * list is missing, when no key matches, or when anything throws. It is called on the main
     * thread by retryLoadSiteData and on a pool thread by loadSiteHomeData.
     */
    private TvBoxSite findSiteByKey(String siteKey) {
        try {
            TvBoxConfig config = TvBoxConfig.getInstance(ctx);
            if (config == null) return null;
            List<TvBoxSite> sites = config.getSiteList();
            if (sites == null) return null;
            for (TvBoxSite s : sites) {
                if (s != null && s.key != null && s.key.equals(siteKey)) return s;
            }
        } catch (Exception e) {
        }
        return null;
    }

    // ═══════════════════════════════════════
    //  站点切换对话框 — 两列网格 + MD3，始终展开
    // ═══════════════════════════════════════

    private class SiteSelectAdapter extends RecyclerView.Adapter<SiteSelectAdapter.ViewHolder> {
        /**
         * The adapter shows one extra first row for restoring defaults, so site positions are
         * shifted by one and row p shows sites.get(p - 1). Choosing a row dismisses the dialog
         * before onSelect runs, with "__default__" for the first row.
         */
        private List<TvBoxSite> sites;
        private String currentKey;
        private BottomSheetDialog dialog;
        private Context context;
        private java.util.function.Consumer<String> onSelect;

        SiteSelectAdapter(List<TvBoxSite> sites, String currentKey, BottomSheetDialog dialog, java.util.function.Consumer<String> onSelect) {
            this.sites = sites;
            this.currentKey = currentKey;
            this.dialog = dialog;
            this.onSelect = onSelect;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
            // The parent's context is saved here because onBindViewHolder needs it for resource
            // lookups; binding happens only after a holder has been created, so it is set by then.
            this.context = p.getContext();

            // MD3 风格卡片
            MaterialCardView card = new MaterialCardView(p.getContext());
            card.setRadius(dp(16));
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setClickable(true);
            card.setFocusable(true);
            // Fixed 64dp cards, so both grid columns line up row by row.
            card.setLayoutParams(new ViewGroup.LayoutParams(-1, dp(64)));

            card.setContentPadding(dp(12), 0, dp(12), 0);

            LinearLayout row = new LinearLayout(p.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            card.addView(row);

            // 图标
            ImageView icon = new ImageView(p.getContext());
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(24), dp(24));
            icon.setLayoutParams(ilp);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // INVISIBLE rather than GONE keeps the 24dp slot, so names line up whether or not the
            // check mark shows.
            icon.setVisibility(View.INVISIBLE);
            row.addView(icon);

            // 名称
            TextView tvName = new TextView(p.getContext());
            tvName.setTextSize(FONT_H4);
            tvName.setTextColor(Theme.onSurface);
            tvName.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            tvName.setGravity(Gravity.START);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1);
            nlp.leftMargin = dp(8);
            tvName.setLayoutParams(nlp);
            row.addView(tvName);

            return new ViewHolder(card, icon, tvName);
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int position) {
            // 第一个卡片是"默认还原"选项
            if (position == 0) {
                vh.tvName.setText("默认还原");
                // The default row is highlighted when no site key is saved.
                boolean isDefault = currentKey == null || currentKey.isEmpty();
                if (isDefault) {
                    vh.card.setCardBackgroundColor(Theme.primaryContainer);
                    vh.card.setStrokeWidth(dp(2));
                    vh.card.setStrokeColor(Theme.primary);
                    // The check icon is resolved by name at bind time.
                    vh.ivIcon.setImageResource(context.getResources().getIdentifier("IcRoundDone", "drawable", context.getPackageName()));
                    vh.ivIcon.setColorFilter(Theme.primary);
                    vh.ivIcon.setVisibility(View.VISIBLE);
                    vh.tvName.setTextColor(Theme.primary);
                } else {
                    vh.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                    vh.card.setStrokeWidth(0);
                    vh.ivIcon.setVisibility(View.INVISIBLE);
                    vh.tvName.setTextColor(Theme.onSurface);
                }
                // "__default__" is a reserved value that the dialog's callback turns into
                // switchToDefault.
                vh.card.setOnClickListener(v -> {
                    dialog.dismiss();
                    onSelect.accept("__default__");
                });
                return;
            }
            TvBoxSite site = sites.get(position - 1);
            // Both the selected and unselected branches set every attribute, because recycled
            // holders keep the look of their previous row.
            boolean isSelected = site.key.equals(currentKey);
            vh.tvName.setText(site.name);

            if (isSelected) {
                vh.card.setCardBackgroundColor(Theme.primaryContainer);
                vh.card.setStrokeWidth(dp(2));
                vh.card.setStrokeColor(Theme.primary);
                vh.ivIcon.setImageResource(context.getResources().getIdentifier("IcRoundDone", "drawable", context.getPackageName()));
                vh.ivIcon.setColorFilter(Theme.primary);
                vh.ivIcon.setVisibility(View.VISIBLE);
                vh.tvName.setTextColor(Theme.primary);
            } else {
                vh.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                vh.card.setStrokeWidth(0);
                vh.ivIcon.setVisibility(View.INVISIBLE);
                vh.tvName.setTextColor(Theme.onSurface);
            }

            // Tapping the site that is already selected only closes the sheet, so its data is not
            // reloaded.
            vh.card.setOnClickListener(v -> {
                if (!site.key.equals(currentKey)) {
                    dialog.dismiss();
                    onSelect.accept(site.key);
                } else {
                    dialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() { return sites.size() + 1; }

        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            ImageView ivIcon;
            TextView tvName;
            ViewHolder(MaterialCardView card, ImageView ivIcon, TextView tvName) {
                super(card);
                this.card = card; this.ivIcon = ivIcon; this.tvName = tvName;
            }
        }
    }

    /**
     * Opens a bottom sheet listing every configured site in two columns. With no config it returns
     * silently, and with an empty site list it shows a toast instead. The choice goes to
     * switchSite or switchToDefault.
     */
    private void showSiteSwitchDialog() {
        TvBoxConfig config = TvBoxConfig.getInstance();
        if (config == null) return;
        List<TvBoxSite> sites = config.getSiteList();
        if (sites == null || sites.isEmpty()) {
            Toast.makeText(ctx, "没有可用的站点", Toast.LENGTH_SHORT).show();
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(ctx);
        // Material 3 底部弹窗风格：展开+背景设置
        dialog.setOnShowListener(d -> {
            BottomSheetDialog bsd = (BottomSheetDialog) d;
            FrameLayout sheet = bsd.findViewById(com.fentafen.R.id.design_bottom_sheet);
            if (sheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                // The sheet opens fully expanded; the 600dp peek height applies if it is dragged
                // down to the collapsed state.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(false);
                behavior.setPeekHeight(dp(600));
                // MD3 surface-container-low 背景
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surfaceContainerLow);
                float r = dp(24);
                // Corner radii come in pairs clockwise from the top-left, so only the two top
                // corners are rounded.
                bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                sheet.setBackgroundDrawable(bg);
            }
        });

        // This local root is the sheet content; inside this method it hides the page's root field.
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(32));
        root.setBackgroundColor(Color.TRANSPARENT);

        // MD3 拖拽手柄
        View handle = new View(ctx);
        // A 36×5dp rounded bar at 60% opacity is drawn as the drag handle.
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(36), dp(5));
        handleLp.gravity = Gravity.CENTER;
        handleLp.bottomMargin = dp(16);
        handle.setLayoutParams(handleLp);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(Theme.outlineVariant);
        handleBg.setCornerRadius(dp(3));
        handle.setBackgroundDrawable(handleBg);
        handle.setAlpha(0.6f);
        root.addView(handle);

        RecyclerView rv = new RecyclerView(ctx);
        // Height 0 with weight 1 lets the grid fill the space left under the drag handle.
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, 0, 1);
        rv.setLayoutParams(rlp);

        // GridLayoutManager 两列
        GridLayoutManager gridLayoutManager = new GridLayoutManager(ctx, 2);
        rv.setLayoutManager(gridLayoutManager);
        rv.setClipToPadding(false);

        // 两列网格的间距装饰器
        final int gap = dp(10);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Column is pos % 2 and row is pos / 2. The left column gets a 5dp right inset and
                // the right column a 5dp left inset, which makes a 10dp gap, and every row after
                // the first gets a 10dp top inset. Example: position 3 is row 1, column 1, giving
                // left 5dp, right 0 and top 10dp.
                int pos = parent.getChildAdapterPosition(view);
                if (pos == RecyclerView.NO_POSITION) return;
                int col = pos % 2;
                outRect.left = col == 0 ? 0 : gap / 2;
                outRect.right = col == 1 ? 0 : gap / 2;
                outRect.top = pos / 2 > 0 ? gap : 0;
            }
        });

        // The adapter gets the saved key, so the highlight reflects selectedSiteKey rather than
        // the static active key.
        SiteSelectAdapter adapter = new SiteSelectAdapter(sites, selectedSiteKey, dialog, (siteKey) -> {
            if ("__default__".equals(siteKey)) {
                // 切换到默认还原
                switchToDefault();
            } else {
                switchSite(siteKey);
            }
        });
        rv.setAdapter(adapter);

        // The scroll target uses the saved key, or the active key when nothing is saved, and adds
        // one to the list index for the default row. It is posted so that it runs once the list is
        // attached to the sheet being shown.
        final String activeKey = !selectedSiteKey.isEmpty() ? selectedSiteKey : currentActiveSiteKey;
        // 滚动到已选中的站点
        if (activeKey != null && !activeKey.isEmpty()) {
            int selectedIndex = -1;
            for (int i = 0; i < sites.size(); i++) {
                if (activeKey.equals(sites.get(i).key)) {
                    selectedIndex = i;
                    break;
                }
            }
            if (selectedIndex >= 0) {
                final int finalSelectedIndex = selectedIndex;
                rv.post(() -> gridLayoutManager.scrollToPositionWithOffset(finalSelectedIndex + 1, 0));
            }
        }

        root.addView(rv);

        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * 切换到默认还原，清除站点选择，恢复默认数据
     */
    private void switchToDefault() {
        // Clears the choice in memory, in preferences and in the static key, and notifies both
        // listeners with empty values. It then puts the page back into its loading state and
        // fetches both default feeds again. isDataLoaded has to be reset first, or fetchBannerData
        // would return at once.
        selectedSiteKey = "";
        currentActiveSiteKey = "";
        prefs.edit().remove("home_selected_site_key").apply();
        if (siteSwitchListener != null) siteSwitchListener.onSiteSwitched("");
        if (siteDataListener != null) siteDataListener.onSiteData("", "");

        isDataLoaded = false;
        loadingContainer.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        heroPager.setVisibility(View.GONE);
        if (pageIndicatorLayout != null) pageIndicatorLayout.setVisibility(View.GONE);
        // The video row goes back to its hidden pre-animation state so that animateSectionIn can
        // replay.
        videoSection.setAlpha(0f); videoSection.setTranslationY(dp(20));
        videoSection.setVisibility(View.VISIBLE);
        comicSection.setVisibility(View.GONE);
        clearDynamicSections();
        hideRetryButton();

        fetchBannerData();
        fetchComicData();
    }

    /**
     * 加载默认数据，用于站点数据失败时的降级处理
     */
    private void loadDefaultData() {
        // Fallback after a site load fails. It does the same reset and default fetches as
        // switchToDefault but leaves selectedSiteKey, the saved preference, the active key and the
        // listeners untouched. The site is therefore tried again on the next start, and the retry
        // button, if it shows, reloads that site.
        isDataLoaded = false;
        if (loadingContainer != null) loadingContainer.setVisibility(View.VISIBLE);
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
        if (heroPager != null) heroPager.setVisibility(View.GONE);
        if (pageIndicatorLayout != null) pageIndicatorLayout.setVisibility(View.GONE);
        if (videoSection != null) {
            videoSection.setAlpha(0f);
            videoSection.setTranslationY(dp(20));
            videoSection.setVisibility(View.VISIBLE);
        }
        if (comicSection != null) comicSection.setVisibility(View.GONE);
        clearDynamicSections();
        hideRetryButton();
        fetchBannerData();
        fetchComicData();
    }

    // ═══════════════════════════════════════
    //  站点切换
    // ═══════════════════════════════════════

    private void switchSite(String siteKey) {
        // 保证所有回调参数都是同一个siteKey
        selectedSiteKey = siteKey;
        // Memory, the static key and the preference all receive the same key before the listener
        // is called.
        currentActiveSiteKey = siteKey;
        // apply writes asynchronously; the constructor reads this value on the next start.
        prefs.edit().putString("home_selected_site_key", siteKey).apply();
        // 通知站点切换监听器
        if (siteSwitchListener != null) {
            siteSwitchListener.onSiteSwitched(siteKey);
        }

        if (loadingContainer != null) loadingContainer.setVisibility(View.VISIBLE);
        if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
        if (pageIndicatorLayout != null) pageIndicatorLayout.setVisibility(View.GONE);
        hideRetryButton();
        // loadSiteHomeData repeats the full loading reset, which also hides the pager and clears
        // the category rows.
        loadSiteHomeData(siteKey);
    }

    /**
     * 加载指定站点的首页数据
     */
    private void loadSiteHomeData(String siteKey) {
        // 先重置界面状态，失败也不影响后续数据加载
        try {
            // The loading reset runs inside its own try, so a view problem here cannot stop the
            // load below. The pool task then resolves the config, the site and the spider, and
            // each missing piece throws into the outer catch.
            if (loadingContainer != null) loadingContainer.setVisibility(View.VISIBLE);
            if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);
            if (heroPager != null) heroPager.setVisibility(View.GONE);
            if (pageIndicatorLayout != null) pageIndicatorLayout.setVisibility(View.GONE);
            if (videoSection != null) { videoSection.setAlpha(0f); videoSection.setTranslationY(dp(20)); videoSection.setVisibility(View.VISIBLE); }
            if (comicSection != null) comicSection.setVisibility(View.GONE);
            clearDynamicSections();
            hideRetryButton();
        } catch (Exception e) {
            // UI 清理失败不影响主逻辑
        }

        // 后台通过站点 Spider 获取首页内容
        executorService.execute(() -> {
            try {
                TvBoxConfig config = TvBoxConfig.getInstance(ctx);
                // A missing config, site or spider goes to the catch below, which falls back to
                // the default feeds.
                if (config == null) throw new IllegalStateException();
                TvBoxSite site = findSiteByKey(siteKey);
                if (site == null) throw new IllegalStateException();

                // 获取spider
                Spider spider = config.getCSP(site);
                if (spider == null) throw new IllegalStateException();

                // 获取首页内容（filter=true）与首页推荐视频
                String homeContent = null;
                String homeVideoContent = null;
                // The two spider calls are guarded separately, so a failure in one leaves its
                // string null while the other still counts; a null string parses to an empty list.
                try {
                    homeContent = spider.homeContent(true);
                } catch (Exception ignored) {
                }
                try {
                    homeVideoContent = spider.homeVideoContent();
                } catch (Exception ignored) {
                }

                final String finalHomeContent = homeContent;
                // 解析首页数据
                List<VideoItem> heroList = parseHomeContent(homeContent);
                List<VideoItem> videoList = parseHomeVideoContent(homeVideoContent);

                // 将首页原始数据回调给监听方
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Posted before the render task on the same main looper, so the listener gets
                    // the raw JSON first. This callback does not check isActivityAlive and is
                    // skipped only when homeContent is null.
                    if (siteDataListener != null && finalHomeContent != null) {
                        siteDataListener.onSiteData(siteKey, finalHomeContent);
                    }
                });

                // 主线程渲染
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (!isActivityAlive()) return;

                        // Only the homeContent list drives the banner. An empty one triggers the
                        // default fallback and a toast, even when homeVideoContent had items.
                        if (heroList != null && !heroList.isEmpty()) {
                            if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);

                            // 前 8 条作为轮播，其余作为视频列表
                            Collections.shuffle(heroList);
                            heroItems.clear();
                            videoItems.clear();

                            // Same split as the default feed: the first eight of the shuffled list
                            // go to the banner and the rest to the video row.
                            int heroCount = Math.min(8, heroList.size());
                            heroItems.addAll(heroList.subList(0, heroCount));
                            if (heroList.size() > heroCount) {
                                videoItems.addAll(heroList.subList(heroCount, heroList.size()));
                            }

                            if (heroPager != null) {
                                heroAdapter = new HeroAdapter(heroItems);
                                heroPager.setAdapter(heroAdapter);
                                heroPager.setAlpha(0f);
                                heroPager.setTranslationY(dp(30));
                                heroPager.setVisibility(View.VISIBLE);
                                heroPager.animate().alpha(1f).translationY(0f)
                                        .setStartDelay(100).setDuration(500)
                                        .setInterpolator(new OvershootInterpolator(0.7f)).start();
                                // A layout pass is requested after the adapter swap so the pager
                                // measures its new cards.
                                heroPager.requestLayout();
                            }

                            if (pageIndicatorLayout != null) {
                                pageIndicatorLayout.setVisibility(View.VISIBLE);
                                createPageIndicators(heroItems.size());
                                pageIndicatorLayout.setAlpha(0f);
                                pageIndicatorLayout.animate().alpha(1f).setStartDelay(400).setDuration(350).start();
                            }

                            if (!videoItems.isEmpty()) {
                                if (videoCarousel != null) {
                                    videoCarouselAdapter = new VideoCarouselAdapter(videoItems);
                                    videoCarousel.setAdapter(videoCarouselAdapter);
                                }
                                if (videoSection != null) {
                                    animateSectionIn(videoSection, 300);
                                }
                            } else {
                                if (videoSection != null) videoSection.setVisibility(View.GONE);
                            }
                        } else {
                            if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
                            loadDefaultData(); // 降级处理：加载默认数据
                            Toast.makeText(ctx, "该站点暂无首页数据，已切换默认", Toast.LENGTH_SHORT).show();
                        }

                        // 更新漫画/分类标题区域
                        if (videoList != null && !videoList.isEmpty()) {
                            // homeVideoContent items, when present, replace the daily section's
                            // content and title with the 最近更新 list.
                            updateComicSection(videoList);
                        }

                        // 按分类创建动态区块
                        if (heroList != null && !heroList.isEmpty()) {
                            // Category rows are built from the whole shuffled homeContent list, so
                            // an item can appear both in the banner or video row and in a category
                            // row.
                            buildDynamicSections(heroList);
                        }
                    } catch (Exception ex) {
                        // Any exception while rendering also ends in the default fallback with its
                        // own toast.
                        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
                        loadDefaultData(); // 降级处理
                        Toast.makeText(ctx, "数据解析失败，已切换默认", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // Missing config, site or spider, and any other failure on the pool thread, end
                // here; the main-thread fallback is again guarded by isActivityAlive.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (!isActivityAlive()) return;
                        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
                        loadDefaultData(); // 降级处理
                        Toast.makeText(ctx, "加载失败，已切换默认", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                });
            }
        });
    }

    /**
     * 解析首页内容数据
     */
    private List<VideoItem> parseHomeContent(String content) {
        // Accepts a list at the top level or under data.list. Each field prefers its vod_ key,
        // falls back to a plain name and then to an empty string, and vod_remarks is stored in the
        // update slot. An exception part way through keeps the items parsed so far; null or empty
        // input gives an empty list, never null.
        List<VideoItem> videoList = new ArrayList<>();
        if (content == null || content.isEmpty()) return videoList;

        try {
            JSONObject json = new JSONObject(content);
            JSONArray listArray = json.optJSONArray("list");
            if (listArray == null) {
                // 尝试其他可能的格式
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) listArray = dataObj.optJSONArray("list");
            }

            if (listArray != null) {
                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject item = listArray.getJSONObject(i);
                    String name = item.optString("vod_name", item.optString("name", ""));
                    String pic = item.optString("vod_pic", item.optString("pic", ""));
                    String remarks = item.optString("vod_remarks", item.optString("remark", ""));
                    String actor = item.optString("vod_actor", item.optString("actor", ""));
                    String typeName = item.optString("type_name", item.optString("type", ""));
                    String score = item.optString("vod_score", item.optString("score", ""));

                    // Addresses without an http prefix get https: prepended, which turns a
                    // protocol-relative //host/path into a full https address.
                    if (!pic.startsWith("http")) pic = "https:" + pic;

                    // The argument order is poster, name, description, actor, category, update,
                    // score. The description is left empty, which hides the hero description line
                    // for site data.
                    videoList.add(new VideoItem(pic, name, "", actor, typeName, remarks, score));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoList;
    }

    /**
     * 解析首页视频内容数据
     */
    private List<VideoItem> parseHomeVideoContent(String content) {
        // Same list lookup and fallbacks as parseHomeContent, but only the name, picture and
        // remarks are kept, because these items feed only the daily-style cards.
        List<VideoItem> videoList = new ArrayList<>();
        if (content == null || content.isEmpty()) return videoList;

        try {
            JSONObject json = new JSONObject(content);
            JSONArray listArray = json.optJSONArray("list");
            if (listArray == null) {
                JSONObject dataObj = json.optJSONObject("data");
                if (dataObj != null) listArray = dataObj.optJSONArray("list");
            }

            if (listArray != null) {
                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject item = listArray.getJSONObject(i);
                    String name = item.optString("vod_name", item.optString("name", ""));
                    String pic = item.optString("vod_pic", item.optString("pic", ""));
                    String remarks = item.optString("vod_remarks", item.optString("remark", ""));

                    if (!pic.startsWith("http")) pic = "https:" + pic;

                    videoList.add(new VideoItem(pic, name, "", "", "", remarks, ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoList;
    }

    /**
     * 更新漫画/分类标题区域
     */
    private void updateComicSection(List<VideoItem> videoList) {
        // 转换为漫画卡片数据
        List<ComicItem> newComicList = new ArrayList<>();
        // Each video becomes a card that uses its poster as both covers and its remarks as the
        // episode text. Link and time stay empty, so the card's time line shows just the remarks.
        for (VideoItem item : videoList) {
            newComicList.add(new ComicItem(item.name, item.posterUrl, item.posterUrl, "", item.update, ""));
        }

        comicLoadingContainer.setVisibility(View.GONE);
        comicRecyclerView.setVisibility(View.VISIBLE);
        // Both header texts get the same label, which replaces the date.
        comicDateText.setText("最近更新");
        comicTitleTextView.setText("最近更新");

        comicAdapter = new ComicAdapter(newComicList);
        comicRecyclerView.setAdapter(comicAdapter);
        comicSection.setVisibility(View.VISIBLE);
        animateSectionIn(comicSection, 500);
    }

    // ═══════════════════════════════════════
    //  动态化分类区块 — 按分类生成分区
    // ═══════════════════════════════════════

    /**
     * 清除所有动态区块
     */
    private void clearDynamicSections() {
        // Called before each rebuild and by every reset path.
        dynamicSectionsContainer.removeAllViews();
        dynamicSections.clear();
    }

    /**
     * 按 category 字段的第一个分类聚合数据，每个分类生成一个区块
     */
    private void buildDynamicSections(List<VideoItem> items) {
        // Groups items by the first comma-separated entry of category, in first-seen order, and
        // adds one row for each group of at least three. Example: the categories "Action,Drama",
        // "Action", "Comedy" and "Action, Crime" make an Action group of three, which gets a row,
        // and a Comedy group of one, which is skipped. Items with no category are ignored.
        clearDynamicSections();

        // category -> List<VideoItem>
        Map<String, List<VideoItem>> categoryMap = new LinkedHashMap<>();

        // 遍历所有解析数据，按分类第一条内容聚合
        for (VideoItem item : items) {
            String rawCategory = item.category;
            if (TextUtils.isEmpty(rawCategory)) continue;

            // 取第一条分类（逗号分隔，"科幻,悬疑,动画" → "科幻"）
            String firstCategory = rawCategory;
            if (rawCategory.contains(",")) {
                firstCategory = rawCategory.split(",")[0].trim();
            }
            if (firstCategory.isEmpty()) continue;

            List<VideoItem> catItems = categoryMap.get(firstCategory);
            if (catItems == null) {
                catItems = new ArrayList<>();
                categoryMap.put(firstCategory, catItems);
            }
            catItems.add(item);
        }

        // 只显示至少 3 部的分类
        for (Map.Entry<String, List<VideoItem>> entry : categoryMap.entrySet()) {
            List<VideoItem> catItems = entry.getValue();
            if (catItems.size() < 3) continue;

            createDynamicSection(entry.getKey(), catItems);
        }
    }

    /**
     * Builds one category row laid out like the fixed sections: a bold title, a count such as 12部
     * at the end, and a horizontal list using the video carousel cards. The row then fades in.
     */
    private void createDynamicSection(String title, List<VideoItem> items) {
        LinearLayout section = new LinearLayout(ctx);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(30);
        lp.leftMargin = dp(20);
        lp.rightMargin = dp(20);
        section.setLayoutParams(lp);
        section.setAlpha(0f);
        section.setTranslationY(dp(20));

        // 标题行
        LinearLayout headerRow = new LinearLayout(ctx);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.bottomMargin = dp(12);
        headerRow.setLayoutParams(hlp);

        TextView titleTv = new TextView(ctx);
        titleTv.setText(title);
        titleTv.setTextSize(FONT_H2);
        titleTv.setTextColor(Theme.onSurface);
        titleTv.getPaint().setFakeBoldText(true);
        headerRow.addView(titleTv);

        if (items.size() > 0) {
            View spacer = new View(ctx);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
            headerRow.addView(spacer);

            TextView countTv = new TextView(ctx);
            countTv.setText(items.size() + "部");
            countTv.setTextSize(FONT_H4);
            countTv.setTextColor(Theme.onSurfaceVariant);
            headerRow.addView(countTv);
        }

        section.addView(headerRow);

        // 横向列表
        RecyclerView rv = new RecyclerView(ctx);
        rv.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false));
        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(true);
        rv.setClipToPadding(false);
        rv.setPadding(0, 0, dp(20), 0);
        rv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        VideoCarouselAdapter adapter = new VideoCarouselAdapter(items);
        rv.setAdapter(adapter);
        section.addView(rv);

        // The row is tracked in dynamicSections as well as in the container, so that
        // clearDynamicSections can drop both.
        dynamicSectionsContainer.addView(section);
        dynamicSections.add(section);
        animateSectionIn(section, 300);
    }

    private GradientDrawable createRoundedRect(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(radius); return d;
    }

    // ═══════════════════════════════════════
    //  MD3 Dynamic Color 主题刷新
    // ═══════════════════════════════════════

    public void refreshTheme() {
        // Reapplies Theme colors to views that were colored when they were built. It walks the top
        // bar's direct children and one level into the button group, because the buttons are found
        // by type rather than kept in fields. The adapters are then notified so every visible card
        // rebinds with the current colors, and the dots are rebuilt and moved to the current page.
        if (root != null) root.setBackgroundColor(Theme.background);
        if (topBar != null) {
            for (int i = 0; i < topBar.getChildCount(); i++) {
                View v = topBar.getChildAt(i);
                if (v instanceof TextView) ((TextView) v).setTextColor(Theme.onSurface);
                if (v instanceof FrameLayout) {
                    FrameLayout fl = (FrameLayout) v;
                    fl.setBackground(makeCircle(Theme.primaryContainer));
                    for (int j = 0; j < fl.getChildCount(); j++)
                        if (fl.getChildAt(j) instanceof ImageView)
                            ((ImageView) fl.getChildAt(j)).setColorFilter(Theme.onPrimaryContainer);
                }
                if (v instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) v;
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        View child = ll.getChildAt(j);
                        if (child instanceof TextView) ((TextView) child).setTextColor(Theme.onSurface);
                        if (child instanceof FrameLayout) {
                            FrameLayout fl = (FrameLayout) child;
                            fl.setBackground(makeCircle(Theme.primaryContainer));
                            for (int k = 0; k < fl.getChildCount(); k++)
                                if (fl.getChildAt(k) instanceof ImageView)
                                    ((ImageView) fl.getChildAt(k)).setColorFilter(Theme.onPrimaryContainer);
                        }
                    }
                }
            }
        }
        if (loadingIndicator != null)
            loadingIndicator.setIndicatorColor(Theme.primary);
        if (videoRowTitle != null)
            videoRowTitle.setTextColor(Theme.onSurface);
        if (comicTitleTextView != null)
            comicTitleTextView.setTextColor(Theme.onSurface);
        if (comicDateText != null)
            comicDateText.setTextColor(Theme.onSurfaceVariant);

        // 刷新 Hero Banner 和 Carousel 的文字颜色（在 onBindViewHolder 中动态应用了主题色）
        if (heroAdapter != null) heroAdapter.notifyDataSetChanged();
        if (videoCarouselAdapter != null) videoCarouselAdapter.notifyDataSetChanged();
        if (comicAdapter != null) comicAdapter.notifyDataSetChanged();
        // Rebuilding the dots marks the first one as selected again, so updatePageIndicator runs
        // right after to restore the real page.
        if (pageIndicatorLayout != null && !heroItems.isEmpty()) {
            createPageIndicators(heroItems.size());
            updatePageIndicator();
        }
    }

    public void release() {
        // shutdownNow interrupts running fetches and drops queued ones. Clearing ctx makes
        // isActivityAlive false, so results posted afterwards return without touching the views.
        executorService.shutdownNow();
        videoItems.clear();
        heroItems.clear();
        ctx = null;
    }

    public View getView() { return root; }

    /**
     * Truncates toward zero: at density 2.75, 20dp is 55px, and 6dp is 16.5, which becomes 16. It
     * reads ctx, so it needs a live context.
     */
    private int dp(int v) { return (int) (v * ctx.getResources().getDisplayMetrics().density); }
    private int getStatusBarHeight() {
        // Uses the platform's status_bar_height dimension when it exists, and 24dp otherwise.
        int r = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return r > 0 ? ctx.getResources().getDimensionPixelSize(r) : dp(24);
    }
    private int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps RGB: 0xFF112233 with alpha 0x55 gives 0x55112233.
        // alpha is expected to be in the range 0 to 255.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    // ═══════════════════════════════════════
    //  Data Classes & Adapters
    // ═══════════════════════════════════════

    private static class VideoItem {
        /**
         * Plain holder for one title. aword, the description line, is filled only by the default
         * feed; site data puts its remarks into update.
         */
        String posterUrl, name, aword, actor, category, update, score;
        VideoItem(String p, String n, String a, String ac, String c, String u, String s) {
            posterUrl = p; name = n; aword = a; actor = ac; category = c; update = u; score = s;
        }
    }

    // ═══════════════════════════════════════
    //  Comic Data Classes & Adapter
    // ═══════════════════════════════════════

    private static class ComicItem {
        /**
         * Card data for the daily row. epCover is the image shown, and title is the search text
         * used on tap.
         */
        String title, epCover, cover, link, pubIndex, pubTime;
        ComicItem(String t, String ec, String c, String l, String pi, String pt) {
            title = t; epCover = ec; cover = c; link = l; pubIndex = pi; pubTime = pt;
        }
    }

    /**
     * Fixed 160dp cards with a 100dp cover, a two-line title and a small time line; tapping one
     * searches for its title.
     */
    private class ComicAdapter extends RecyclerView.Adapter<ComicAdapter.ViewHolder> {
        private final List<ComicItem> items;
        ComicAdapter(List<ComicItem> items) { this.items = items; }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            MaterialCardView card = new MaterialCardView(ctx);
            card.setCardBackgroundColor(Theme.surfaceContainerHighest);
            card.setRadius(dp(16)); card.setCardElevation(0); card.setStrokeWidth(0);
            card.setClipToOutline(true);
            RecyclerView.LayoutParams clp = new RecyclerView.LayoutParams(dp(160), -2);
            clp.rightMargin = dp(16); card.setLayoutParams(clp);

            LinearLayout inner = new LinearLayout(ctx);
            inner.setOrientation(LinearLayout.VERTICAL);
            inner.setPadding(0, 0, 0, dp(14));
            card.addView(inner);

            ImageView cover = new ImageView(ctx);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(100)));
            cover.setClipToOutline(true);
            inner.addView(cover);

            TextView title = new TextView(ctx);
            title.setTextSize(FONT_H3); title.setMaxLines(2);
            title.getPaint().setFakeBoldText(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dp(8), dp(6), dp(8), 0);
            inner.addView(title);

            TextView time = new TextView(ctx);
            time.setTextSize(FONT_H5);
            time.setPadding(dp(8), dp(4), dp(8), 0);
            inner.addView(time);

            // The card is both the holder's itemView and its card field.
            return new ViewHolder(card, card, cover, title, time);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder h, int position) {
            // When the page is gone, the holder keeps whatever it showed before.
            if (!isActivityAlive()) return;
            ComicItem item = items.get(position);
            h.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
            h.title.setText(item.title);
            h.title.setTextColor(Theme.onSurface);

            // Joins index and time with a dot: 第10话 with 18:00 gives 第10话 · 18:00, a time alone
            // gives " · 18:00", and neither gives an empty line.
            String timeText = (item.pubIndex != null && !item.pubIndex.isEmpty() ? item.pubIndex : "")
                    + (item.pubTime != null && !item.pubTime.isEmpty() ? " · " + item.pubTime : "");
            h.timeText.setText(timeText);
            h.timeText.setTextColor(Theme.onSurfaceVariant);

            // 加载剧集封面（ep_cover）
            ColorDrawable placeholder = new ColorDrawable(Theme.surfaceContainerHighest);
            // The placeholder and the error image both use the card color, so a failed image looks
            // like an empty card; corners are rounded to match the 16dp card.
            Glide.with(HomePage.this.ctx).load(item.epCover)
                    .placeholder(placeholder).error(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new RoundedCorners(dp(16)))
                    .into(h.cover);

            // A tap opens SearchActivity with the title as auto_search; an empty title does
            // nothing.
            h.itemView.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(item.title)) {
                    android.content.Intent intent = new android.content.Intent(HomePage.this.ctx, SearchActivity.class);
                    intent.putExtra("auto_search", item.title);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    HomePage.this.ctx.startActivity(intent);
                }
            });
        }

        @Override public int getItemCount() { return items.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card; ImageView cover; TextView title, timeText;
            ViewHolder(@NonNull View v, MaterialCardView c, ImageView co, TextView t, TextView tm) {
                super(v); card = c; cover = co; title = t; timeText = tm;
            }
        }
    }

    // ═══════════════════════════════════════
    //  Video Carousel Adapter
    // ═══════════════════════════════════════

    private class VideoCarouselAdapter
            extends RecyclerView.Adapter<VideoCarouselAdapter.ViewHolder> {
        /**
         * Used for the video row and for every category row: 124dp cards with a 176dp poster, a
         * two-line title and a one-line meta from buildCarouselMeta.
         */
        private final List<VideoItem> items;
        VideoCarouselAdapter(List<VideoItem> items) { this.items = items; }

        @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            RecyclerView.LayoutParams clp = new RecyclerView.LayoutParams(dp(124), -2);
            clp.rightMargin = dp(12); card.setLayoutParams(clp);

            MaterialCardView posterCard = new MaterialCardView(ctx);
            posterCard.setCardBackgroundColor(Theme.surfaceContainerHighest);
            posterCard.setRadius(dp(16)); posterCard.setCardElevation(0); posterCard.setStrokeWidth(0);
            posterCard.setClipToOutline(true);
            posterCard.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(176)));

            ImageView poster = new ImageView(ctx);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            posterCard.addView(poster);
            card.addView(posterCard);

            TextView title = new TextView(ctx);
            title.setTextSize(FONT_H4); title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
            tlp.topMargin = dp(8); title.setLayoutParams(tlp);
            card.addView(title);

            TextView meta = new TextView(ctx);
            meta.setTextSize(FONT_H5); meta.setMaxLines(1);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
            mlp.topMargin = dp(2); meta.setLayoutParams(mlp);
            card.addView(meta);
            return new ViewHolder(card, posterCard, poster, title, meta);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder h, int position) {
            if (!isActivityAlive()) return;
            VideoItem item = items.get(position);
            // Colors are applied on every bind, so the notifyDataSetChanged calls in refreshTheme
            // pick up theme changes.
            h.posterCard.setCardBackgroundColor(Theme.surfaceContainerHighest);
            h.title.setTextColor(Theme.onSurface);
            h.meta.setTextColor(Theme.onSurfaceVariant);
            h.title.setText(item.name);
            h.meta.setText(buildCarouselMeta(item));

            ColorDrawable placeholder = new ColorDrawable(Theme.surfaceContainerHighest);
            Glide.with(HomePage.this.ctx).load(item.posterUrl)
                    .placeholder(placeholder).error(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new RoundedCorners(dp(16)))
                    .into(h.poster);

            h.itemView.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(item.name)) {
                    android.content.Intent intent = new android.content.Intent(HomePage.this.ctx, SearchActivity.class);
                    intent.putExtra("auto_search", item.name);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    HomePage.this.ctx.startActivity(intent);
                }
            });
        }

        @Override public int getItemCount() { return items.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView posterCard;
            ImageView poster; TextView title, meta;
            ViewHolder(@NonNull View v, MaterialCardView pc, ImageView p, TextView t, TextView m) {
                super(v); posterCard = pc; poster = p; title = t; meta = m;
            }
        }
    }

    // ═══════════════════════════════════════
    //  Hero Banner Adapter
    // ═══════════════════════════════════════

    private class HeroAdapter extends RecyclerView.Adapter<HeroAdapter.ViewHolder> {

        /**
         * Each page is a full-bleed poster with top and bottom scrims and a text column anchored
         * to the bottom. Colors start from Theme and are then mostly replaced by a palette taken
         * from the poster.
         */
        private final List<VideoItem> items;
        HeroAdapter(List<VideoItem> items) { this.items = items; }

        @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            FrameLayout container = new FrameLayout(ctx);
            // Matching the parent on both axes makes each card fill the 620dp pager, so one card
            // is one page.
            container.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));

            ImageView bg = new ImageView(ctx);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bg.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            container.addView(bg);

            // 渐变层初始高度为 0，onBindViewHolder 中根据高度计算
            View topGradient = new View(ctx);
            FrameLayout.LayoutParams tgLp = new FrameLayout.LayoutParams(-1, 0);
            tgLp.gravity = Gravity.TOP;
            topGradient.setLayoutParams(tgLp);
            container.addView(topGradient);

            // The bottom scrim also starts at height 0 and gets half the card height after
            // measurement.
            View gradient = new View(ctx);
            FrameLayout.LayoutParams gLp = new FrameLayout.LayoutParams(-1, 0);
            gLp.gravity = Gravity.BOTTOM;
            gradient.setLayoutParams(gLp);
            container.addView(gradient);

            // The text column is bottom-aligned over the bottom scrim, 24dp above the card edge.
            LinearLayout textLayout = new LinearLayout(ctx);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.setPadding(dp(20), 0, dp(20), dp(24));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-1, -2);
            tlp.gravity = Gravity.BOTTOM; textLayout.setLayoutParams(tlp);
            container.addView(textLayout);

            // 分类 badge
            TextView badge = new TextView(ctx);
            badge.setTextSize(FONT_H5);
            badge.getPaint().setFakeBoldText(true);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(dp(12), dp(4), dp(12), dp(4));
            badge.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            textLayout.addView(badge);

            TextView title = new TextView(ctx);
            title.setTextSize(FONT_H0);
            title.getPaint().setFakeBoldText(true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
            tp.topMargin = dp(10); title.setLayoutParams(tp);
            textLayout.addView(title);

            TextView desc = new TextView(ctx);
            desc.setTextSize(FONT_H3); desc.setMaxLines(2);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-1, -2);
            dp2.topMargin = dp(8); desc.setLayoutParams(dp2);
            textLayout.addView(desc);

            TextView meta = new TextView(ctx);
            meta.setTextSize(FONT_H4); meta.setMaxLines(1);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
            mp.topMargin = dp(8); meta.setLayoutParams(mp);
            textLayout.addView(meta);

            TextView notice = new TextView(ctx);
            notice.setTextSize(FONT_H5);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
            np.topMargin = dp(8); notice.setLayoutParams(np);
            textLayout.addView(notice);

            TextView watchBtn = new TextView(ctx);
            watchBtn.setText("立即观看");
            watchBtn.setTextSize(FONT_H3);
            watchBtn.getPaint().setFakeBoldText(true);
            watchBtn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(180), dp(56));
            bp.topMargin = dp(16); watchBtn.setLayoutParams(bp);
            textLayout.addView(watchBtn);

            return new ViewHolder(container, bg, topGradient, gradient,
                    badge, title, desc, meta, notice, watchBtn);
        }

        @Override public void onBindViewHolder(@NonNull ViewHolder h, int position) {
            if (!isActivityAlive()) return;
            VideoItem item = items.get(position);

            // Recorded before any asynchronous work, so the palette callback can check whether
            // this holder still shows the same item.
            h.currentItem = item;

            // 根据实际高度计算渐变层（onBindViewHolder 时可能尚未 measure）
            if (h.topGradient.getLayoutParams().height == 0) {
                // 延迟到 measure 后再设置
                h.itemView.post(() -> {
                    // On the first bind both heights are still 0, so sizing waits for a posted
                    // pass: the top scrim gets a quarter of the card height and the bottom scrim
                    // half, e.g. 465 and 930 px for a 1860 px card. If the card still has no
                    // height then, the scrim stays at 0 and the next bind tries again; recycled
                    // holders that already have a height just get a fresh background.
                    if (h.topGradient != null && h.itemView.getHeight() > 0) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) h.topGradient.getLayoutParams();
                        lp.height = h.itemView.getHeight() / 4;
                        h.topGradient.setLayoutParams(lp);
                        h.topGradient.setBackground(makeTopGradientFromColor(Theme.background));
                    }
                });
            } else {
                h.topGradient.setBackground(makeTopGradientFromColor(Theme.background));
            }
            if (h.bottomGradient.getLayoutParams().height == 0) {
                h.itemView.post(() -> {
                    if (h.bottomGradient != null && h.itemView.getHeight() > 0) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) h.bottomGradient.getLayoutParams();
                        lp.height = h.itemView.getHeight() / 2;
                        h.bottomGradient.setLayoutParams(lp);
                        h.bottomGradient.setBackground(makeBottomGradient());
                    }
                });
            } else {
                h.bottomGradient.setBackground(makeBottomGradient());
            }

            // 提取分类第一个标签作为 badge
            String badgeText = "影视";
            // The badge shows the first comma-separated category, or 影视 when the category is empty
            // or starts with a blank entry.
            if (!TextUtils.isEmpty(item.category)) {
                String[] catArr = item.category.split(",");
                if (catArr.length > 0 && !catArr[0].trim().isEmpty()) {
                    badgeText = catArr[0].trim();
                }
            }
            h.badge.setText(badgeText);
            h.title.setText(item.name);
            h.desc.setText(item.aword);
            h.meta.setText(buildHeroMeta(item));
            h.notice.setText(!TextUtils.isEmpty(item.actor) ? "主演:" + item.actor : "主演:未知");

            // 简介
            if (TextUtils.isEmpty(item.aword)) {
                // A hidden line also loses its top margin, so no empty 8dp gap remains; both
                // branches write the margin because holders are recycled.
                h.desc.setVisibility(View.GONE);
                LinearLayout.LayoutParams dp2 = (LinearLayout.LayoutParams) h.desc.getLayoutParams();
                dp2.topMargin = 0; h.desc.setLayoutParams(dp2);
            } else {
                h.desc.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams dp2 = (LinearLayout.LayoutParams) h.desc.getLayoutParams();
                dp2.topMargin = dp(8); h.desc.setLayoutParams(dp2);
            }

            // 评分 · 更新
            if (TextUtils.isEmpty(buildHeroMeta(item))) {
                h.meta.setVisibility(View.GONE);
                LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) h.meta.getLayoutParams();
                mp.topMargin = 0; h.meta.setLayoutParams(mp);
            } else {
                h.meta.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams mp = (LinearLayout.LayoutParams) h.meta.getLayoutParams();
                mp.topMargin = dp(8); h.meta.setLayoutParams(mp);
            }

            // 演员
            String noticeContent = "";
            // With no actor the line is hidden, so the 主演:未知 text set above never shows.
            if (!TextUtils.isEmpty(item.actor)) {
                noticeContent = "主演:" + item.actor;
            }
            if (TextUtils.isEmpty(noticeContent)) {
                h.notice.setVisibility(View.GONE);
                LinearLayout.LayoutParams np = (LinearLayout.LayoutParams) h.notice.getLayoutParams();
                np.topMargin = 0; h.notice.setLayoutParams(np);
            } else {
                h.notice.setVisibility(View.VISIBLE);
                h.notice.setText(noticeContent);
                LinearLayout.LayoutParams np = (LinearLayout.LayoutParams) h.notice.getLayoutParams();
                np.topMargin = dp(8); h.notice.setLayoutParams(np);
            }

            // Theme colors are applied first so the card is readable until the palette callback
            // below replaces most of them.
            h.title.setTextColor(Theme.onSurface);
            h.desc.setTextColor(Theme.onSurfaceVariant);
            h.meta.setTextColor(Theme.onSurfaceVariant);
            h.notice.setTextColor(withAlpha(Theme.onSurfaceVariant, 0x99));
            h.watchBtn.setTextColor(Theme.onPrimary);
            h.watchBtn.setBackground(makePill(Theme.primary, dp(28)));
            h.badge.setTextColor(Theme.onPrimaryContainer);
            h.badge.setBackground(makeBlurPill(Theme.primaryContainer, dp(12)));

            // 加载背景海报
            ColorDrawable placeholder = new ColorDrawable(Theme.surfaceContainerHighest);
            // The poster is loaded twice: once into the background image, and once as a bitmap for
            // color extraction.
            Glide.with(HomePage.this.ctx).load(item.posterUrl)
                    .placeholder(placeholder).error(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(h.bg);

            // 从海报提取主色调，应用到渐变与文字
            Glide.with(HomePage.this.ctx)
                    .asBitmap()
                    .load(item.posterUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            // Skipped when the page is gone or when the holder has since been
                            // bound to another item; the check compares references.
                            if (!HomePage.this.isActivityAlive()) return;
                            if (h.currentItem != item) return;

                            // The indices follow the order fixed in extractMd3ColorsFromBitmap.
                            int[] colors = extractMd3ColorsFromBitmap(resource);
                            int extractedPrimary = colors[0];
                            int extractedOnPrimary = colors[1];
                            int extractedOnSurface = colors[2];
                            int extractedOnSurfaceVariant = colors[3];
                            int bgStart = colors[4];
                            int bgEnd = colors[5];

                            h.topGradient.setBackground(makeTopGradientFromColor(bgStart));
                            h.bottomGradient.setBackground(makeBottomGradientFromColor(bgEnd));

                            h.title.setTextColor(extractedOnSurface);
                            h.desc.setTextColor(withAlpha(extractedOnSurfaceVariant, 0xCC));
                            h.meta.setTextColor(withAlpha(extractedOnSurfaceVariant, 0xCC));
                            h.notice.setTextColor(withAlpha(extractedOnSurfaceVariant, 0x99));
                            h.watchBtn.setTextColor(extractedOnPrimary);
                            h.watchBtn.setBackground(makePill(extractedPrimary, dp(28)));

                            // The badge keeps the global theme colors rather than the poster
                            // palette.
                            h.badge.setTextColor(Theme.onPrimaryContainer);
                            h.badge.setBackground(makeBlurPill(Theme.primaryContainer, dp(12)));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });

            // 点击跳转搜索（整个轮播卡片 + 立即观看按钮）
            View.OnClickListener onClick = v -> {
                if (!TextUtils.isEmpty(item.name)) {
                    android.content.Intent intent = new android.content.Intent(HomePage.this.ctx, SearchActivity.class);
                    intent.putExtra("auto_search", item.name);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    HomePage.this.ctx.startActivity(intent);
                }
            };
            // The same handler is set on the card and on the button. The button handles its own
            // taps, so both start the same search.
            h.itemView.setOnClickListener(onClick);
            h.watchBtn.setOnClickListener(onClick);
        }

        @Override public int getItemCount() { return items.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView bg;
            View topGradient;     // 顶部渐变（与 bottomGradient 对称）
            View bottomGradient;  // 底部渐变
            TextView badge, title, desc, meta, notice, watchBtn;
            VideoItem currentItem;  // 用于防止复用时旧的Glide回调覆盖新item
            ViewHolder(@NonNull View v, ImageView b, View tg, View g, TextView bd, TextView t, TextView d,
                       TextView m, TextView n, TextView w) {
                super(v); bg = b; topGradient = tg; bottomGradient = g; badge = bd; title = t; desc = d;
                meta = m; notice = n; watchBtn = w;
            }
        }
    }
}
