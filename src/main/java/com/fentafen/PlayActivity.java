/*
 * Runs the play page for one title. It reads the launch intent, builds its lines and episodes
 * either from local files or from a spider's detail response, builds the whole view tree in code,
 * and passes lines and indices to TvBoxPlayerManager, which plays into a VideoPlayerView. Player
 * callbacks come back here to track the current line and episode, mark lines as failed, move to
 * the next line after an error and schedule history saves. Progress, favorites and watch time are
 * written as JSON arrays to files on shared storage, with each entry matched by title plus source
 * name. Order matters: buildLayout creates the views and playerManager that almost every later
 * method uses, and lines are filled either by handleLocalMode before it or by setupAndPlay after
 * the background detail load.
 */
package com.fentafen;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fentafen.guide.DynamicGuide;
import com.fentafen.player.AdFilter;
import com.fentafen.player.CastActivity;
import com.fentafen.player.XunGengBottomSheet;
import com.fentafen.tvbox.TvBoxConfig;
import com.fentafen.tvbox.TvBoxSite;
import com.fentafen.tvbox.player.TvBoxPlayerManager;
import com.github.catvod.crawler.Spider;
import com.github.catvod.crawler.SpiderNull;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textview.MaterialTextView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayActivity extends AppCompatActivity implements VideoPlayerView.OnNextEpisodeListener {

    // ==================== 字体大小（sp） ====================
    private static final int FONT_H0 = 30;
    /**
     * Text sizes for setTextSize, which reads a bare number as sp. H1 is used for the page title
     * and sheet titles, H2 for section titles, H4 for body and chip text, and H5 for small tag
     * chips and meta lines.
     */
    private static final int FONT_H1 = 22;
    private static final int FONT_H2 = 18;
    private static final int FONT_H3 = 16;
    private static final int FONT_H4 = 14;
    private static final int FONT_H5 = 10;

    /**
     * Gap in dp between episode items. The horizontal decoration puts it on both sides of each
     * item except the first item's left. The grid decoration gives each side half of it, so two
     * neighbouring cells end up one full gap apart.
     */
    private static final int SPACING_EPISODE = 4;

    /**
     * Episode list layouts stored in preferences. applyEpisodeLayoutManager turns them into a
     * horizontal list or a vertical grid of 2, 3 or 4 columns. Any other stored value falls back
     * to the horizontal list through the switch's default branch.
     */
    private static final int LAYOUT_HORIZONTAL = 0;
    private static final int LAYOUT_GRID_2 = 1;
    private static final int LAYOUT_GRID_3 = 2;
    private static final int LAYOUT_GRID_VERTICAL = 3;

    /**
     * How lines are picked. DEFAULT shows one card that opens a selection sheet; TAG shows a
     * scrolling row of chips. Tapping the line title row flips between the two, and the choice is
     * saved.
     */
    private static final int LINE_MODE_DEFAULT = 0;
    private static final int LINE_MODE_TAG = 1;

    /**
     * SharedPreferences file and keys for the three display choices. loadPlaySettings reads them
     * before the layout is built, and savePlaySettings writes all three after any toggle.
     */
    private static final String PLAY_PREFS = "play_page_settings";
    private static final String KEY_EPISODE_SORT_ASC = "episode_sort_asc";
    private static final String KEY_EPISODE_LAYOUT_MODE = "episode_layout_mode";
    private static final String KEY_LINE_DISPLAY_MODE = "line_display_mode";

    /**
     * Absolute paths on shared storage. readFile returns an empty string when a file does not
     * exist, and writeFile creates missing parent folders, so the first save works without setup.
     */
    private static final String WATCH_DURATION_FILE = "/storage/emulated/0/CH工具箱/电影/watch_duration.txt";
    private static final String FAVORITE_FILE = "/storage/emulated/0/CH工具箱/电影/favorite.txt";

    /**
     * Per-line outcome kept in linePlayStatus. FAILED drives the warning text, colour and icon in
     * the line card, the chips and the selection sheet. SUCCESS is set when a line starts playing,
     * and switchToLine puts a line back to NORMAL before it is tried again.
     */
    private static final int PLAY_STATUS_NORMAL = 0;
    private static final int PLAY_STATUS_FAILED = 1;
    private static final int PLAY_STATUS_SUCCESS = 2;

    // ==================== UI ====================
    private FrameLayout loadingOverlay;
    private LoadingIndicator pageLoadingIndicator;
    /**
     * Frame that holds the video view. Its height switches between originalPlayerHeight in
     * portrait and MATCH_PARENT in full screen; the scroll view and overlay below it use the
     * portrait height as their top margin.
     */
    private FrameLayout playerContainer;
    private VideoPlayerView videoPlayerView;
    private NestedScrollView scrollView;
    private LinearLayout tagRow;
    private MaterialTextView tvTitle;
    private LinearLayout lineTitleRow;
    private MaterialTextView tvLineSectionTitle;
    private LinearLayout lineTagContainer;
    private HorizontalScrollView lineTagScroll;
    private ImageView ivLineModeToggle;
    private MaterialCardView favoriteCard;
    /**
     * The icon and label are taken from the favorite card's inner layout by child index, so
     * updateFavoriteUI can swap them when the favorite state changes.
     */
    private ImageView ivFavoriteIcon;
    private TextView tvFavoriteText;

    /**
     * Visible only while showLoginPrompt holds a non-empty message. Tapping it opens the login
     * guide dialog.
     */
    private MaterialCardView loginPromptCard;
    private MaterialTextView tvLoginPrompt;

    /**
     * Horizontal row of quality chips. refreshQualityTags hides it whenever the player manager
     * reports no qualities, or when every quality has an empty label.
     */
    private HorizontalScrollView qualityTagScroll;
    private LinearLayout qualityTagContainer;

    private MaterialCardView lineStateCard;
    private MaterialTextView tvLineName;
    private ImageView ivLineSwitch;
    private RecyclerView rvEpisodes;
    private MaterialCardView sortCard, layoutCard;
    private ImageView ivSortIcon, ivLayoutIcon;
    private LinearLayout episodeTitleRow;

    /**
     * Created in buildLayout and used for every playback call: set data, select line and episode,
     * switch, seek, and read position and duration.
     */
    private TvBoxPlayerManager playerManager;

    /**
     * Assigned on the executor thread in loadTvBoxDetail, then passed to playerManager again in
     * setupAndPlay on the UI thread together with the loaded lines.
     */
    private Spider tvBoxSpider;
    /**
     * Set to true by setupAndPlay. restoreDetailVisibility reads it when leaving full screen to
     * choose between the detail scroll view and the loading overlay.
     */
    private boolean tvBoxDetailLoaded = false;

    /**
     * All play lines of the title. handleLocalMode or setupAndPlay clears and refills it, and it
     * is given to playerManager through setPlayData. linePlayStatus must be rebuilt to the same
     * length after each refill.
     */
    private List<TvBoxPlayerManager.PlayLine> lines = new ArrayList<>();
    /**
     * currentLineIndex indexes lines, and currentEpisode indexes that line's episodes in their
     * original order, never in display order. originalPlayerHeight is the portrait player height
     * from buildLayout.
     */
    private int currentLineIndex = 0, currentEpisode = 0, originalPlayerHeight;

    /**
     * Metadata shown on the page and written to history and favorites. parseIntent fills it from
     * extras, so some fields can be null. parseItemFields then overwrites a field only with a
     * non-empty value.
     */
    private String currentTitle = "", currentCover = "", currentDesc = "",
                   currentDirector = "", currentLang = "", currentSourceName = "默认源",
                   currentSourceRuleJson = "", currentSubtitle = "", currentYear = "";
    private String currentArea = "", currentActor = "", currentType = "", currentNote = "";

    /**
     * Resolved URL last reported by onPlayStart, or the history URL at startup. It is saved as
     * realPlayUrl in the history and favorite entries.
     */
    private String savedPlayUrl = "";
    private String savedPlayTitle = "";

    /**
     * detailUrl and tvBoxVodId both take the detailUrl extra, which is passed to
     * spider.detailContent as the vod id. listItemJson is a list entry from the launcher, used
     * only when the detail call yields no usable item.
     */
    private String detailUrl = "", tvBoxVodId = "", listItemJson = "";

    /**
     * Resume point from the intent, where -1 means none. setupAndPlay uses the line and episode
     * only when they fall inside the loaded lines, and the seek only when it is positive.
     */
    private int historyEpisode = -1, historyLineIndex = -1;
    private long historySeek = 0;
    private String historyRealPlayUrl = "";

    /**
     * Start of the current watch session. It is reset in onResume and after each watch-duration
     * write, so the same time is not added twice when onPause is followed by onDestroy.
     */
    private long watchStartTime = 0;
    private boolean isFavorited = false;

    private boolean isFullScreen = false;
    private boolean isAutoSwitchingLine = false;
    /**
     * True when the activity is launched with the localMode extra. Lines then come from local
     * files, no detail loading or media receiver is set up, and history records playMode "local".
     */
    private boolean isLocalMode = false;
    private String localEpisodesJson = "";
    private String localFilePath = "";

    /**
     * Main-thread handler for the delayed history save. Each play start or episode change first
     * cancels every pending callback and then posts a new save 2 s later, so quick episode hops
     * save only once.
     */
    private Handler saveHandler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread that runs the blocking spider detail call. onDestroy shuts it down.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Turned off while a bottom sheet is open, so back closes the sheet. Each back handler also
     * turns it off just before calling the default back behaviour.
     */
    private OnBackPressedCallback backPressedCallback;
    private DownloadBottomSheet downloadBottomSheet;

    /**
     * One status per line, in the same order as lines. Every read checks the index against its
     * size, because lines and statuses are refilled in separate steps.
     */
    private List<Integer> linePlayStatus = new ArrayList<>();

    /**
     * The episode list the cached download sheet was built for. showDownloadDialog compares it by
     * reference to decide whether the sheet can be reused.
     */
    private List<TvBoxPlayerManager.Episode> lastEpisodesForDownload;

    private boolean episodeSortAsc = true;
    private int episodeLayoutMode = LAYOUT_HORIZONTAL;
    private int lineDisplayMode = LINE_MODE_DEFAULT;

    /**
     * Set by the service connection. The progress callbacks and the receiver push state only while
     * it is non-null and isServiceBound is true.
     */
    private MediaPlaybackService mediaService;
    private boolean isServiceBound = false;
    /**
     * Holds bindService's return value, so onStop unbinds only a bind that actually succeeded.
     */
    private boolean isServiceBinding = false;
    private boolean isReceiverRegistered = false;
    /**
     * Makes sure the duration is pushed to the media service once per activity, on the first
     * progress update with a positive duration.
     */
    private boolean durationReported = false;

    private BroadcastReceiver mediaControlReceiver;

    /**
     * On connect, stores the service and sends it the current title, cover and play state right
     * away, so playback that began before the bind shows up at once. On disconnect it drops the
     * reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MediaPlaybackService.LocalBinder binder = (MediaPlaybackService.LocalBinder) service;
            mediaService = binder.getService();
            isServiceBound = true;
            updateServiceMetadata();
            updateServicePlayState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isServiceBound = false;
            mediaService = null;
        }
    };

    private WebView currentWebView = null;

    /**
     * Converts dp to pixels and rounds to the nearest integer by adding 0.5 before truncating. At
     * density 2.75, dp(16) is (int)(44.0 + 0.5) = 44 and dp(4) is (int)(11.0 + 0.5) = 11.
     */
    private int dp(float value) {
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window colours and the saved display choices are applied before any view exists, because
        // buildLayout reads episodeSortAsc, episodeLayoutMode and lineDisplayMode while building.
        setThemeColors();
        loadPlaySettings();

        // On API 28 and up, lets the window use the short-edge display cutout area from the start.
        // toggleFullScreen later switches this between short edges and never.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // The ad filter is set up from the application context before any spider loads.
        // loadTvBoxDetail later feeds it the spider once one is found.
        AdFilter.init(getApplicationContext());

        Intent intent = getIntent();

        // Local mode skips intent parsing and detail loading. handleLocalMode fills lines before
        // buildLayout, so the episode list can show at once, and showVideo starts playback right
        // away. No media-control receiver is created on this path, so onResume registers nothing.
        isLocalMode = intent.getBooleanExtra("localMode", false);
        if (isLocalMode) {
            localEpisodesJson = intent.getStringExtra("localEpisodesJson");
            localFilePath = intent.getStringExtra("localFilePath");
            handleLocalMode(intent);
            buildLayout();

            // Back first leaves full screen. Otherwise it saves history, turns itself off and
            // calls the activity's default back behaviour, which finishes the page.
            backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (isFullScreen) {
                        toggleFullScreen(false);
                    } else {
                        realSave(currentEpisode);
                        setEnabled(false);
                        PlayActivity.super.onBackPressed();
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

            showVideo();
            return;
        }

        // Copies metadata and the resume point from the extras. It must run before buildLayout,
        // which checks the favorite state against the current title and source name.
        parseIntent(intent);

        // The detailUrl extra is the vod id for spider.detailContent. Without it, or without a
        // source name, nothing can be loaded, so the page shows a toast and closes.
        tvBoxVodId = intent.getStringExtra("detailUrl");
        detailUrl = tvBoxVodId;
        String sourceName = intent.getStringExtra("sourceName");
        if (TextUtils.isEmpty(tvBoxVodId) || TextUtils.isEmpty(sourceName)) {
            Toast.makeText(this, "TVBox数据不完整", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        currentSourceName = sourceName;

        // Views and playerManager must exist before the history title below is applied to the
        // player view and before the detail load finishes.
        buildLayout();

        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isFullScreen) {
                    toggleFullScreen(false);
                } else {
                    realSave(currentEpisode);
                    setEnabled(false);
                    PlayActivity.super.onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // Only the non-local path creates the receiver, and onResume registers it once it exists.
        initMediaControlReceiver();

        // When a resolved history URL exists, the player view gets its title and danmaku lookup
        // before the detail load finishes. With historyEpisode 4 the title gets the suffix 第5集 and
        // the episode string passed on is "5"; with -1 both use the bare title and an empty
        // string.
        if (!TextUtils.isEmpty(historyRealPlayUrl)) {
            savedPlayUrl = historyRealPlayUrl;
            if (!TextUtils.isEmpty(currentTitle)) {
                String episodeStr = historyEpisode >= 0 ? String.valueOf(historyEpisode + 1) : "";
                savedPlayTitle = historyEpisode >= 0 ? currentTitle + " - 第" + (historyEpisode + 1) + "集" : currentTitle;
                if (videoPlayerView != null) {
                    videoPlayerView.setVideoTitle(savedPlayTitle);
                    videoPlayerView.setSkipTitle(currentTitle);
                    videoPlayerView.loadDanmakuFromSources(savedPlayTitle, episodeStr);
                }
            }
        }

        // The overlay covers the area below the player until setupAndPlay or one of the failure
        // paths hides it.
        showPageLoading();
        loadTvBoxDetail(tvBoxVodId, currentSourceName);
    }

    /**
     * Copies launch extras into fields. The title falls back to the name extra, the source name to
     * the default source name, and the rule JSON and list item to empty strings; other extras may
     * stay null. It also starts the watch-session clock.
     */
    private void parseIntent(Intent intent) {
        currentTitle = intent.getStringExtra("title");
        if (TextUtils.isEmpty(currentTitle)) currentTitle = intent.getStringExtra("name");
        currentCover = intent.getStringExtra("cover");
        currentYear = intent.getStringExtra("year");
        currentArea = intent.getStringExtra("area");
        currentActor = intent.getStringExtra("actor");
        currentType = intent.getStringExtra("type");
        currentNote = intent.getStringExtra("note");
        currentDesc = intent.getStringExtra("desc");
        currentDirector = intent.getStringExtra("director");
        currentLang = intent.getStringExtra("lang");
        currentSubtitle = intent.getStringExtra("subtitle");
        currentSourceName = intent.getStringExtra("sourceName");
        if (TextUtils.isEmpty(currentSourceName)) currentSourceName = "默认源";

        currentSourceRuleJson = intent.getStringExtra("sourceRuleJson");
        if (TextUtils.isEmpty(currentSourceRuleJson)) currentSourceRuleJson = "";

        listItemJson = intent.getStringExtra("listItemJson");
        if (listItemJson == null) listItemJson = "";

        historyEpisode = intent.getIntExtra("episode", -1);
        historyLineIndex = intent.getIntExtra("lineIndex", -1);
        historySeek = intent.getLongExtra("seekTo", 0);
        historyRealPlayUrl = intent.getStringExtra("realPlayUrl");

        watchStartTime = System.currentTimeMillis();

        if (!TextUtils.isEmpty(historyRealPlayUrl) && 
            !historyRealPlayUrl.startsWith("proxy://") && 
            !historyRealPlayUrl.contains("/proxy")) {
            isLocalProxyUrl(historyRealPlayUrl);
        }
    }

    private boolean isLocalProxyUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        
        if (url.contains("127.0.0.1:") || url.contains("localhost:")) {
            if (url.contains("/proxy")) return true;
            
            if (url.contains("/kaiser")) return true;
            
            if (url.contains("url=") || url.contains("url%3D")) return true;
        }
        return false;
    }

    /**
     * Builds a single line from local files. With an episodes JSON array, each entry whose url
     * names an existing file becomes an episode; otherwise one existing localFilePath becomes a
     * single episode named after the title. The line is added only when it has episodes, and the
     * status list is rebuilt.
     */
    private void handleLocalMode(Intent intent) {
        String localFilePath = intent.getStringExtra("localFilePath");
        String title = intent.getStringExtra("title");
        String cover = intent.getStringExtra("cover");
        String sourceName = intent.getStringExtra("sourceName");
        if (TextUtils.isEmpty(sourceName)) sourceName = "本地缓存";
        String localEpisodesJson = intent.getStringExtra("localEpisodesJson");
        int episodeIndex = intent.getIntExtra("currentEpisode", 0);
        long seekTo = intent.getLongExtra("seekTo", 0);

        currentTitle = title;
        currentCover = cover;
        currentSourceName = sourceName;

        TvBoxPlayerManager.PlayLine line = new TvBoxPlayerManager.PlayLine();
        line.name = "本地缓存";

        List<TvBoxPlayerManager.Episode> episodes = new ArrayList<>();

        if (!TextUtils.isEmpty(localEpisodesJson)) {
            try {
                JSONArray episodesArray = new JSONArray(localEpisodesJson);
                for (int i = 0; i < episodesArray.length(); i++) {
                    JSONObject ep = episodesArray.getJSONObject(i);
                    TvBoxPlayerManager.Episode episode = new TvBoxPlayerManager.Episode();
                    episode.name = ep.optString("name");
                    episode.url = ep.optString("url");
                    // Entries whose file no longer exists are left out, so later entries move down
                    // one index in the built line.
                    if (!TextUtils.isEmpty(episode.url) && new File(episode.url).exists()) {
                        episodes.add(episode);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (!TextUtils.isEmpty(localFilePath) && new File(localFilePath).exists()) {
            TvBoxPlayerManager.Episode episode = new TvBoxPlayerManager.Episode();
            episode.name = title;
            episode.url = localFilePath;
            episodes.add(episode);
        }

        line.episodes = episodes;

        lines.clear();
        if (!episodes.isEmpty()) {
            lines.add(line);
        }
        initLinePlayStatus();

        currentLineIndex = 0;
        // Caps the requested index at the last kept episode. With 3 episodes and index 7 it
        // becomes 2, and with no episodes the cap is 0.
        currentEpisode = Math.min(episodeIndex, Math.max(0, episodes.size() - 1));
        historySeek = seekTo;
    }

    /**
     * Runs on the executor thread. It resolves the site by source name, gets its spider, asks for
     * detail of the vod id and parses the first list item into lines. If that gives no item, it
     * falls back to the play keys of listItemJson. Every failure, including any exception, hides
     * the overlay and finishes the activity on the UI thread.
     */
    private void loadTvBoxDetail(String vodId, String sourceName) {
        executorService.execute(() -> {
            try {
                TvBoxConfig config = TvBoxConfig.getInstance(this);
                if (config == null) { runOnUiThread(() -> { hidePageLoading(); finish(); }); return; }

                // findSite matches the name against each site's key or name. The site map, looked
                // up by source name, is the second try.
                TvBoxSite site = findSite(sourceName);
                if (site == null) {
                    Map<String, TvBoxSite> siteMap = config.getSiteMap();
                    if (siteMap != null) site = siteMap.get(sourceName);
                }
                if (site == null) { runOnUiThread(() -> { hidePageLoading(); finish(); }); return; }

                Spider spider = config.getCSP(site);
                // SpiderNull is handled like a missing spider: the page closes.
                if (spider == null || spider instanceof SpiderNull) {
                    runOnUiThread(() -> { hidePageLoading(); finish(); }); return;
                }
                
                tvBoxSpider = spider;

                AdFilter.initFromSpider(spider);

                if (playerManager != null) {
                    playerManager.setSpider(spider);
                }

                // Blocking spider call, kept off the main thread by the executor. Only the first
                // entry of the response's list array is used.
                String detailJson = spider.detailContent(Arrays.asList(vodId));
                if (!TextUtils.isEmpty(detailJson)) {
                    JSONObject root = new JSONObject(detailJson);
                    JSONArray list = root.optJSONArray("list");
                    if (list != null && list.length() > 0) {
                        JSONObject item = list.getJSONObject(0);
                        // Detail metadata is merged into the current fields before lines are
                        // built, so setupAndPlay shows the updated title and tags.
                        parseItemFields(item);
                        List<TvBoxPlayerManager.PlayLine> linesTemp = buildLinesFromItem(item);
                        final List<TvBoxPlayerManager.PlayLine> finalLines = linesTemp;
                        runOnUiThread(() -> {
                            setupAndPlay(finalLines);
                        });
                        // Returning here skips the list-item fallback below.
                        return;
                    }
                }

                // The fallback needs both vod_play_from and vod_play_url to be non-empty. A parse
                // error is swallowed and falls through to closing the page.
                if (!TextUtils.isEmpty(listItemJson)) {
                    try {
                        JSONObject listItem = new JSONObject(listItemJson);
                        String vodPlayFrom = listItem.optString("vod_play_from", "");
                        String vodPlayUrl = listItem.optString("vod_play_url", "");
                        if (!TextUtils.isEmpty(vodPlayFrom) && !TextUtils.isEmpty(vodPlayUrl)) {
                            fillItemFromList(listItem, vodId, site.name);
                            List<TvBoxPlayerManager.PlayLine> linesTemp = buildLinesFromItem(listItem);
                            final List<TvBoxPlayerManager.PlayLine> finalLines = linesTemp;
                            runOnUiThread(() -> {
                                setupAndPlay(finalLines);
                            });
                            return;
                        }
                    } catch (Exception ignored) {}
                }

                runOnUiThread(() -> { hidePageLoading(); finish(); });
            } catch (Exception e) {
                runOnUiThread(() -> { hidePageLoading(); finish(); });
            }
        });
    }

    /**
     * Fills in the requested vod id when the list item has none, then merges the item's metadata
     * into the current fields.
     */
    private void fillItemFromList(JSONObject item, String vodId, String siteName) {
        String listVodId = item.optString("vod_id", "");
        if (TextUtils.isEmpty(listVodId)) {
            try { item.put("vod_id", vodId); } catch (Exception ignored) {}
        }
        parseItemFields(item);
    }

    /**
     * Reads each field from its vod_* key, then from a shorter alternate key, then from a default.
     * The current title and cover are the defaults for name and picture, and the others default to
     * empty.
     */
    private void parseItemFields(JSONObject item) {
        String title = item.optString("vod_name", item.optString("name", currentTitle));
        String pic = item.optString("vod_pic", item.optString("pic", currentCover));
        String year = item.optString("vod_year", item.optString("year", ""));
        String area = item.optString("vod_area", item.optString("area", ""));
        String actor = item.optString("vod_actor", item.optString("actor", ""));
        String desc = item.optString("vod_content", item.optString("des", ""));
        String note = item.optString("vod_remarks", item.optString("note", ""));
        String type = item.optString("type_name", item.optString("type", ""));
        String director = item.optString("vod_director", item.optString("director", ""));
        String lang = item.optString("vod_lang", item.optString("lang", ""));

        // Only non-empty values overwrite, so a sparse response keeps the values that came from
        // the intent.
        if (!TextUtils.isEmpty(title)) currentTitle = title;
        if (!TextUtils.isEmpty(pic)) currentCover = pic;
        if (!TextUtils.isEmpty(year)) currentYear = year;
        if (!TextUtils.isEmpty(area)) currentArea = area;
        if (!TextUtils.isEmpty(actor)) currentActor = actor;
        if (!TextUtils.isEmpty(desc)) currentDesc = desc;
        if (!TextUtils.isEmpty(note)) currentNote = note;
        if (!TextUtils.isEmpty(type)) currentType = type;
        if (!TextUtils.isEmpty(director)) currentDirector = director;
        if (!TextUtils.isEmpty(lang)) currentLang = lang;
    }

    /**
     * Parses the play-string format. vod_play_from holds line names separated by $$$, and
     * vod_play_url holds the matching episode lists in the same order, with episodes separated by
     * # and each written as name$url. For example, from "A$$$B" and url "E1$u1#E2$u2$$$E1$v1" give
     * line A with two episodes and line B with one.
     */
    private List<TvBoxPlayerManager.PlayLine> buildLinesFromItem(JSONObject item) {
        List<TvBoxPlayerManager.PlayLine> result = new ArrayList<>();
        String vodPlayFrom = item.optString("vod_play_from", "");
        String vodPlayUrl = item.optString("vod_play_url", "");
        if (!TextUtils.isEmpty(vodPlayFrom) && !TextUtils.isEmpty(vodPlayUrl)) {
            String[] fromArray = vodPlayFrom.split("\\$\\$\\$");
            String[] urlArray = vodPlayUrl.split("\\$\\$\\$");

            for (int i = 0; i < fromArray.length; i++) {
                TvBoxPlayerManager.PlayLine line = new TvBoxPlayerManager.PlayLine();
                line.name = fromArray[i].trim();
                line.url = "";
                // A line name without a matching URL group gets an empty line, which is then
                // dropped.
                String urlStr = (i < urlArray.length) ? urlArray[i] : "";
                if (!TextUtils.isEmpty(urlStr)) {
                    String[] epArray = urlStr.split("#");
                    for (String ep : epArray) {
                        if (ep.contains("$")) {
                            // The limit of 2 splits only at the first $, so any later $ stays part
                            // of the URL.
                            String[] epInfo = ep.split("\\$", 2);
                            if (epInfo.length >= 2) {
                                TvBoxPlayerManager.Episode episode = new TvBoxPlayerManager.Episode();
                                episode.name = epInfo[0].trim();
                                episode.url = epInfo[1].trim();
                                // Episodes with an empty name or URL are skipped, and a line with
                                // no episodes left is not added.
                                if (!TextUtils.isEmpty(episode.name) && !TextUtils.isEmpty(episode.url))
                                    line.episodes.add(episode);
                            }
                        }
                    }
                }
                if (!line.episodes.isEmpty()) result.add(line);
            }
        }

        // 未解析出任何线路时，按单一默认线路解析播放地址
        if (result.isEmpty()) {
            // Reached when vod_play_from is empty or no line survived. The whole vod_play_url is
            // read as one line split only on #, so any $$$ stays inside URLs, and this pass has no
            // empty-name or empty-URL check.
            String defaultPlayUrl = item.optString("vod_play_url", "");
            if (!TextUtils.isEmpty(defaultPlayUrl)) {
                TvBoxPlayerManager.PlayLine defaultLine = new TvBoxPlayerManager.PlayLine();
                defaultLine.name = "默认线路";
                String[] epArray = defaultPlayUrl.split("#");
                for (String ep : epArray) {
                    if (ep.contains("$")) {
                        String[] epInfo = ep.split("\\$", 2);
                        if (epInfo.length >= 2) {
                            TvBoxPlayerManager.Episode episode = new TvBoxPlayerManager.Episode();
                            episode.name = epInfo[0].trim();
                            episode.url = epInfo[1].trim();
                            defaultLine.episodes.add(episode);
                        }
                    }
                }
                if (!defaultLine.episodes.isEmpty()) result.add(defaultLine);
            }
        }
        return result;
    }

    /**
     * UI-thread end of detail loading. It installs the lines, restores the line and episode from
     * history when in range (otherwise 0), passes everything to playerManager, refreshes the page
     * and posts the first play. An empty line list closes the page.
     */
    private void setupAndPlay(List<TvBoxPlayerManager.PlayLine> loadedLines) {
        tvBoxDetailLoaded = true;
        lines.clear(); 
        lines.addAll(loadedLines);
        initLinePlayStatus();
        hidePageLoading();
        if (lines.isEmpty()) { finish(); return; }

        playerManager.setPlayData(lines);
        playerManager.setCurrentTitle(currentTitle);
        playerManager.setSpider(tvBoxSpider);

        if (historyLineIndex >= 0 && historyLineIndex < lines.size()) {
            currentLineIndex = historyLineIndex;
        } else {
            currentLineIndex = 0;
        }
        playerManager.setCurrentLine(currentLineIndex);

        if (historyEpisode >= 0 && currentLineIndex < lines.size() 
                && historyEpisode < lines.get(currentLineIndex).episodes.size()) {
            currentEpisode = historyEpisode;
        } else {
            currentEpisode = 0;
        }
        playerManager.setCurrentEpisode(currentEpisode);

        // The seek is given to the manager before any play call, so the first play can start at
        // the saved position.
        if (historySeek > 0) playerManager.setInitialSeek(historySeek);

        // Subtitle stored with history and favorites: the source name plus a fixed tag.
        currentSubtitle = currentSourceName + " (TVBox)";
        updateDetailUI();
        updateEpisodeList();
        updateLineStateUI();

        // Posted to the player view's queue so it runs after this refresh. It checks again that
        // the activity is alive and the line index is valid before playing.
        videoPlayerView.post(() -> {
            if (isFinishing() || isDestroyed() || lines.isEmpty() || currentLineIndex >= lines.size()) return;
            TvBoxPlayerManager.PlayLine line = lines.get(currentLineIndex);
            if (line.episodes.isEmpty()) return;
            boolean hasProxyUrl = !TextUtils.isEmpty(historyRealPlayUrl) && (historyRealPlayUrl.startsWith("proxy://") || isLocalProxyUrl(historyRealPlayUrl));
            if (!TextUtils.isEmpty(historyRealPlayUrl) && !hasProxyUrl
                    && historyEpisode >= 0 && historyEpisode < line.episodes.size()) {
                // Reuses the saved resolved URL for the history episode, with the title "<title> -
                // <episode name>".
                playerManager.playEpisodeWithUrl(historyEpisode, historyRealPlayUrl, currentTitle + " - " + line.episodes.get(historyEpisode).name);
            } else if (historyEpisode >= 0 && historyEpisode < line.episodes.size()) {
                playerManager.playEpisode(historyEpisode);
            } else {
                playerManager.playEpisode(currentEpisode);
            }
        });
    }

    /**
     * Walks the configured site list and returns the first site whose key or name equals the
     * source name. Null entries are skipped, and a missing config or list gives null.
     */
    private TvBoxSite findSite(String sourceName) {
        TvBoxConfig config = TvBoxConfig.getInstance(this);
        if (config == null) return null;
        List<TvBoxSite> allSites = config.getSiteList();
        if (allSites == null) return null;
        for (TvBoxSite site : allSites) {
            if (site == null) continue;
            if (sourceName.equals(site.key) || sourceName.equals(site.name)) return site;
        }
        return null;
    }

    private int getTotalEpisodes(List<TvBoxPlayerManager.PlayLine> linesList) {
        int total = 0;
        if (linesList != null) {
            for (TvBoxPlayerManager.PlayLine line : linesList) {
                if (line.episodes != null) total += line.episodes.size();
            }
        }
        return total;
    }

    /**
     * Builds the view tree in code: a root frame with the player frame at the top, a scroll view
     * of details below it, and a loading overlay over that same lower area. It also creates
     * playerManager and wires its callbacks and the player view's callbacks into this activity.
     */
    private void buildLayout() {
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(Theme.surfaceContainerLow);
        setContentView(rootContainer);

        int width = getResources().getDisplayMetrics().widthPixels;
        // Player height for 16:9 at full width. A 1080 px wide screen gives (int)(1080 × 9 / 16) =
        // (int)607.5 = 607 px.
        int playerHeight = (int)(width * 9f / 16f);
        originalPlayerHeight = playerHeight;

        playerContainer = new FrameLayout(this);
        playerContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, playerHeight));
        playerContainer.setBackgroundColor(Color.BLACK);
        rootContainer.addView(playerContainer);

        videoPlayerView = new VideoPlayerView(this);
        videoPlayerView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        playerManager = new TvBoxPlayerManager(this, videoPlayerView);
        playerManager.setCallback(new TvBoxPlayerManager.PlayerCallback() {
            @Override public void onPrepared() {}
            // Marks the current line as working, keeps the resolved URL and title for history,
            // hides any login prompt, and schedules a history save 2 s later so the player has
            // time to report a duration.
            @Override public void onPlayStart(String url, String title) {
                if (currentLineIndex >= 0 && currentLineIndex < linePlayStatus.size())
                    linePlayStatus.set(currentLineIndex, PLAY_STATUS_SUCCESS);
                savedPlayUrl = url;
                savedPlayTitle = title;
                updateEpisodeHighlight();
                showLoginPrompt("");
                
                // Removing every pending callback first leaves only one save queued.
                saveHandler.removeCallbacksAndMessages(null);
                saveHandler.postDelayed(() -> {
                    realSave(currentEpisode);
                }, 2000);
            }
            // Marks the current line as failed and refreshes its card. With a single line a dialog
            // shows the line name and error text. autoSwitchLineOnError then either moves to the
            // next line or shows a toast that no line is left.
            @Override public void onPlayError(Exception e) {
                String err = e != null ? e.getMessage() : "未知错误";
                if (currentLineIndex >= 0 && currentLineIndex < linePlayStatus.size())
                    linePlayStatus.set(currentLineIndex, PLAY_STATUS_FAILED);
                hidePlayerLoading();
                updateLineStateUI();
                if (lines.size() <= 1) {
                    runOnUiThread(() -> {
                        try {
                            new MaterialAlertDialogBuilder(PlayActivity.this)
                                    .setTitle("播放失败")
                                    .setMessage("线路: " + (currentLineIndex < lines.size() ? lines.get(currentLineIndex).name : "未知") + "\n错误: " + err)
                                    .setPositiveButton("确定", null).show();
                        } catch (Exception ignored) {}
                    });
                }
                // Runs for single-line titles too, where it only shows the manual-switch toast.
                autoSwitchLineOnError();
            }
            @Override public void onLoadingShow() {}
            @Override public void onLoadingHide() {}
            // Keeps currentEpisode in line with the manager, moves the highlight, scrolls the list
            // to the episode's display row, clears the quality selection and queues a history
            // save.
            @Override public void onEpisodeChanged(int episodeIndex) {
                currentEpisode = episodeIndex;
                updateEpisodeHighlight();
                // 列表可能倒序显示，需要换算为显示位置
                int displayPos = rvEpisodes.getAdapter() instanceof EpisodeAdapter
                        ? ((EpisodeAdapter) rvEpisodes.getAdapter()).getDisplayPosition(episodeIndex) : episodeIndex;
                // getDisplayPosition returns -1 when the index is not in the list; in that case
                // the list does not scroll.
                if (displayPos >= 0) rvEpisodes.smoothScrollToPosition(displayPos);
                // -1 marks no chip as selected while the new episode's qualities are shown.
                refreshQualityTags(-1);

                saveHandler.removeCallbacksAndMessages(null);
                saveHandler.postDelayed(() -> {
                    realSave(currentEpisode);
                }, 2000);
            }
            // The episode list is rebuilt because each line has its own episodes.
            @Override public void onLineChanged(int lineIndex) {
                currentLineIndex = lineIndex;
                updateLineStateUI();
                updateEpisodeList();
                refreshQualityTags(-1);
            }
            // Highlights the chip at the index the manager reports.
            @Override public void onQualityChanged(int qualityIndex) { refreshQualityTags(qualityIndex); }
            @Override public void onShowToast(String msg) { Toast.makeText(PlayActivity.this, msg, Toast.LENGTH_LONG).show(); }
            @Override public void onNeedLogin(String msg) { showLoginPrompt(msg); }
        });

        videoPlayerView.setCallback(new VideoPlayerView.OnPlayerCallback() {
            @Override public void onPrepared() {}
            @Override public void onBackClick() {
                if (isFullScreen) toggleFullScreen(false); else onBackPressed();
            }
            @Override public void onFullScreenToggle(boolean enter) { toggleFullScreen(enter); }
            // Enters picture-in-picture at a 16:9 ratio on API 26 and up; older versions do
            // nothing.
            @Override public void onEnterPipMode() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder();
                    Rational aspectRatio = new Rational(16, 9);
                    pipBuilder.setAspectRatio(aspectRatio);
                    enterPictureInPictureMode(pipBuilder.build());
                }
            }
            // Lets the player view offer picture-in-picture only when the API level and the device
            // feature both allow it.
            @Override public boolean canEnterPipMode() {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            }
            @Override public void openPipSettings() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

        // Lets the player view ask this activity whether a next episode exists and ask it to play
        // that episode.
        videoPlayerView.setOnNextEpisodeListener(this);
        
        // Copies progress into the media service only while it is bound. The code treats play
        // state 3 as playing.
        playerManager.setPlayerProgressCallback(new TvBoxPlayerManager.PlayerProgressCallback() {
            @Override
            public void onProgressUpdate(long position, long duration) {
                if (isServiceBound && mediaService != null) {
                    boolean isPlaying = videoPlayerView.getCurrentPlayState() == 3;
                    mediaService.updatePlaybackState(isPlaying, position);
                    
                    // The duration is sent once, on the first update with a positive value.
                    if (duration > 0 && !durationReported) {
                        durationReported = true;
                        mediaService.updateDuration(duration);
                    }
                }
            }
            
            @Override
            public void onPlayStateChanged(int state) {
                if (isServiceBound && mediaService != null) {
                    boolean isPlaying = (state == 3);
                    long position = videoPlayerView.getCurrentPosition();
                    mediaService.updatePlaybackState(isPlaying, position);
                }
            }
        });
        
        playerContainer.addView(videoPlayerView);

        scrollView = new NestedScrollView(this);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the player height places the details directly below the player
        // inside the root frame.
        scrollParams.topMargin = playerHeight;
        scrollView.setLayoutParams(scrollParams);
        rootContainer.addView(scrollView);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(16), dp(12), dp(16), dp(20));
        scrollView.addView(contentLayout);

        loginPromptCard = new MaterialCardView(this);
        loginPromptCard.setRadius(dp(16)); loginPromptCard.setCardElevation(0);
        loginPromptCard.setStrokeWidth(dp(1)); loginPromptCard.setStrokeColor(Theme.tertiary);
        loginPromptCard.setCardBackgroundColor(Theme.tertiaryContainer);
        loginPromptCard.setClickable(true); loginPromptCard.setFocusable(true);
        loginPromptCard.setVisibility(View.GONE);
        LinearLayout.LayoutParams loginCardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loginCardParams.topMargin = dp(4); loginCardParams.bottomMargin = dp(12);
        loginPromptCard.setLayoutParams(loginCardParams);

        LinearLayout loginContent = new LinearLayout(this);
        loginContent.setOrientation(LinearLayout.HORIZONTAL);
        loginContent.setGravity(Gravity.CENTER_VERTICAL);
        loginContent.setPadding(dp(16), dp(12), dp(16), dp(12));

        ImageView ivInfo = new ImageView(this);
        // getDrawableId returns 0 when the named resource is missing, so a platform info icon is
        // used instead.
        int infoRes = getDrawableId("MaterialSymbolsInfo");
        ivInfo.setImageResource(infoRes != 0 ? infoRes : android.R.drawable.ic_dialog_info);
        ivInfo.setColorFilter(Theme.onTertiaryContainer);
        ivInfo.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        loginContent.addView(ivInfo);

        tvLoginPrompt = new MaterialTextView(this);
        tvLoginPrompt.setTextSize(FONT_H4);
        tvLoginPrompt.setTextColor(Theme.onTertiaryContainer);
        tvLoginPrompt.setTypeface(Typeface.DEFAULT_BOLD);
        tvLoginPrompt.setSingleLine(false); tvLoginPrompt.setMaxLines(3);
        tvLoginPrompt.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams promptParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        promptParams.leftMargin = dp(12);
        loginContent.addView(tvLoginPrompt, promptParams);

        loginPromptCard.addView(loginContent);
        loginPromptCard.setOnClickListener(v -> showLoginGuideDialog());
        contentLayout.addView(loginPromptCard);

        tvTitle = new MaterialTextView(this);
        tvTitle.setTextSize(FONT_H1); tvTitle.setTextColor(Theme.onSurface);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD); tvTitle.setLineSpacing(dp(4), 1.2f);
        tvTitle.setClickable(true); tvTitle.setFocusable(true);
        // Tapping the title opens the detail bottom sheet with the cover, tags and description.
        tvTitle.setOnClickListener(v -> showDetailBottomSheet());
        contentLayout.addView(tvTitle);

        tagRow = new LinearLayout(this);
        tagRow.setOrientation(LinearLayout.HORIZONTAL);
        tagRow.setPadding(0, dp(2), 0, 0);
        contentLayout.addView(tagRow);

        qualityTagScroll = new HorizontalScrollView(this);
        qualityTagScroll.setHorizontalScrollBarEnabled(false);
        qualityTagScroll.setVisibility(View.GONE);
        LinearLayout.LayoutParams qualityScrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        qualityScrollParams.topMargin = dp(6); qualityScrollParams.bottomMargin = dp(6);
        qualityTagScroll.setLayoutParams(qualityScrollParams);
        qualityTagContainer = new LinearLayout(this);
        qualityTagContainer.setOrientation(LinearLayout.HORIZONTAL);
        qualityTagContainer.setPadding(0, dp(2), 0, dp(2));
        qualityTagScroll.addView(qualityTagContainer);
        contentLayout.addView(qualityTagScroll);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER);
        actionRow.setPadding(0, dp(6), 0, dp(6));
        contentLayout.addView(actionRow);

        MaterialCardView downloadCard = createActionButtonNoBg("下载", "MaterialSymbolsDownload2Rounded");
        downloadCard.setOnClickListener(v -> showDownloadDialog());
        actionRow.addView(downloadCard);

        MaterialCardView castCard = createActionButtonNoBg("投屏", "MaterialSymbolsAirplayOutlineRounded");
        castCard.setOnClickListener(v -> showCastDialog());
        actionRow.addView(castCard);

        MaterialCardView xunGengCard = createActionButtonNoBg("寻更", "FluentSearchSparkle16Filled");
        xunGengCard.setOnClickListener(v -> XunGengBottomSheet.show(this, currentTitle));
        actionRow.addView(xunGengCard);

        // Posted so the guide attaches to the card after it has been laid out.
        xunGengCard.post(() -> {
            DynamicGuide.tryShowGuide(this, xunGengCard, "guide_xungeng", "", "点击「寻更」按钮，自动搜索所有影视源的更新情况");
        });

        favoriteCard = createActionButtonNoBg("收藏", "IcRoundBookmarkAdd");
        // Depends on createActionButtonNoBg's structure: card, then an inner vertical layout, then
        // the icon at index 0 and the label at index 1.
        LinearLayout favoriteInner = (LinearLayout) favoriteCard.getChildAt(0);
        ivFavoriteIcon = (ImageView) favoriteInner.getChildAt(0);
        tvFavoriteText = (TextView) favoriteInner.getChildAt(1);
        // Reads the favorites file on the main thread to set the first icon. It matches on the
        // title and source name known at build time.
        checkFavoriteStatus(); updateFavoriteUI();
        favoriteCard.setOnClickListener(v -> toggleFavorite());
        actionRow.addView(favoriteCard);

        lineTitleRow = new LinearLayout(this);
        lineTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        lineTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lineTitleRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineTitleRowParams.topMargin = dp(16); lineTitleRowParams.bottomMargin = dp(8);
        lineTitleRow.setLayoutParams(lineTitleRowParams);
        // The whole title row works as the toggle between card mode and chip mode.
        lineTitleRow.setOnClickListener(v -> toggleLineDisplayMode());

        tvLineSectionTitle = new MaterialTextView(this);
        tvLineSectionTitle.setText("路线"); tvLineSectionTitle.setTextSize(FONT_H2);
        tvLineSectionTitle.setTextColor(Theme.onSurface); tvLineSectionTitle.setTypeface(Typeface.DEFAULT_BOLD);
        lineTitleRow.addView(tvLineSectionTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ivLineModeToggle = new ImageView(this);
        ivLineModeToggle.setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(28)));
        ivLineModeToggle.setColorFilter(Theme.onSurfaceVariant);
        updateLineModeToggleIcon();
        lineTitleRow.addView(ivLineModeToggle);
        contentLayout.addView(lineTitleRow);

        lineTagScroll = new HorizontalScrollView(this);
        lineTagScroll.setHorizontalScrollBarEnabled(false);
        // First visibility follows the saved mode. updateLineStateUI works it out again once the
        // number of lines is known.
        lineTagScroll.setVisibility(lineDisplayMode == LINE_MODE_TAG ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams lineTagScrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineTagScrollParams.bottomMargin = dp(12); lineTagScroll.setLayoutParams(lineTagScrollParams);
        lineTagContainer = new LinearLayout(this);
        lineTagContainer.setOrientation(LinearLayout.HORIZONTAL);
        lineTagContainer.setPadding(0, dp(2), 0, dp(2));
        lineTagScroll.addView(lineTagContainer);
        contentLayout.addView(lineTagScroll);

        lineStateCard = new MaterialCardView(this);
        lineStateCard.setRadius(dp(16)); lineStateCard.setCardElevation(0);
        lineStateCard.setStrokeWidth(dp(1)); lineStateCard.setStrokeColor(Theme.outlineVariant);
        lineStateCard.setCardBackgroundColor(Theme.surfaceContainerLow);
        lineStateCard.setClickable(true); lineStateCard.setFocusable(true);
        LinearLayout.LayoutParams lineStateCardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        lineStateCardParams.bottomMargin = dp(12); lineStateCard.setLayoutParams(lineStateCardParams);
        // Card mode starts visible here; updateLineStateUI hides it again when there is one line
        // or none.
        lineStateCard.setVisibility(lineDisplayMode == LINE_MODE_DEFAULT ? View.VISIBLE : View.GONE);

        LinearLayout lineStateContent = new LinearLayout(this);
        lineStateContent.setOrientation(LinearLayout.HORIZONTAL);
        lineStateContent.setGravity(Gravity.CENTER_VERTICAL);
        lineStateContent.setPadding(dp(16), 0, dp(16), 0);

        tvLineName = new MaterialTextView(this);
        tvLineName.setTextSize(FONT_H4); tvLineName.setTextColor(Theme.onSurface);
        tvLineName.setTypeface(Typeface.DEFAULT_BOLD); tvLineName.setSingleLine(true);
        tvLineName.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lineNameParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lineStateContent.addView(tvLineName, lineNameParams);

        ivLineSwitch = new ImageView(this);
        int swapRes = getDrawableId("MaterialSymbolsSwapHorizRounded");
        ivLineSwitch.setImageResource(swapRes);
        ivLineSwitch.setColorFilter(Theme.onSurfaceVariant);
        ivLineSwitch.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        lineStateContent.addView(ivLineSwitch);

        lineStateCard.addView(lineStateContent);
        lineStateCard.setOnClickListener(v -> showLineSelectionDialog());
        contentLayout.addView(lineStateCard);

        episodeTitleRow = new LinearLayout(this);
        episodeTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        episodeTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams episodeTitleRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        episodeTitleRowParams.topMargin = dp(4); episodeTitleRowParams.bottomMargin = dp(6);
        episodeTitleRow.setLayoutParams(episodeTitleRowParams);

        MaterialTextView tvEpisodeTitle = new MaterialTextView(this);
        tvEpisodeTitle.setText("选集"); tvEpisodeTitle.setTextSize(FONT_H2);
        tvEpisodeTitle.setTextColor(Theme.onSurface); tvEpisodeTitle.setTypeface(Typeface.DEFAULT_BOLD);
        episodeTitleRow.addView(tvEpisodeTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout sortGroup = new LinearLayout(this);
        sortGroup.setOrientation(LinearLayout.HORIZONTAL); sortGroup.setGravity(Gravity.CENTER_VERTICAL);
        // The icon shows the saved order: ascending or descending.
        sortCard = createCapsuleOptionCard(episodeSortAsc ? "MingcuteNumbers09SortAscendingLine" : "MingcuteNumbers09SortDescendingLine", 18, 4, 1);
        ivSortIcon = (ImageView) sortCard.getChildAt(0);
        sortCard.setOnClickListener(v -> toggleEpisodeSort()); sortGroup.addView(sortCard);

        // The sort and layout cards form one capsule: the sort card has 18 dp left corners and 4
        // dp right corners, the layout card the reverse, with a 1 dp gap between them.
        layoutCard = createCapsuleOptionCard("IcRoundArrowDropDown", 4, 18, 0);
        ivLayoutIcon = (ImageView) layoutCard.getChildAt(0);
        layoutCard.setOnClickListener(v -> showLayoutMenu()); sortGroup.addView(layoutCard);
        episodeTitleRow.addView(sortGroup);
        contentLayout.addView(episodeTitleRow);

        rvEpisodes = new RecyclerView(this);
        // Nested scrolling is off, so vertical grids scroll with the outer NestedScrollView
        // instead of on their own.
        rvEpisodes.setNestedScrollingEnabled(false); rvEpisodes.setHasFixedSize(false);
        rvEpisodes.setPadding(0, dp(6), 0, dp(6)); rvEpisodes.setClipToPadding(false);
        contentLayout.addView(rvEpisodes);

        loadingOverlay = new FrameLayout(this);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The overlay starts below the player, so the video area stays visible while details load.
        overlayParams.topMargin = playerHeight;
        loadingOverlay.setLayoutParams(overlayParams);
        loadingOverlay.setBackgroundColor(Theme.surfaceContainerLow);
        loadingOverlay.setVisibility(View.GONE);

        pageLoadingIndicator = new LoadingIndicator(this);
        pageLoadingIndicator.setIndicatorColor(Theme.primary);
        pageLoadingIndicator.setIndicatorSize(dp(36));
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.CENTER;
        loadingOverlay.addView(pageLoadingIndicator, indicatorParams);
        rootContainer.addView(loadingOverlay);

        // In local mode lines are already filled and the list appears at once. In detail mode
        // lines are still empty, so this only hides the line section.
        updateLineStateUI(); if (!lines.isEmpty()) updateEpisodeList();
    }

    /**
     * Makes an 80 dp tall transparent card with weight 1, so buttons share the row equally,
     * holding an icon above a label. Callers index its children, so the icon must stay first and
     * the label second.
     */
    private MaterialCardView createActionButtonNoBg(String text, String iconResName) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Color.TRANSPARENT);
        card.setRadius(dp(16)); card.setCardElevation(0); card.setStrokeWidth(0);
        card.setClickable(true); card.setFocusable(true);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                0, dp(80), 1);
        cardParams.leftMargin = dp(8); cardParams.rightMargin = dp(8);
        card.setLayoutParams(cardParams);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER);
        card.addView(content);

        ImageView icon = new ImageView(this);
        int iconRes = getDrawableId(iconResName);
        icon.setImageResource(iconRes != 0 ? iconRes : android.R.drawable.ic_menu_info_details);
        icon.setColorFilter(Theme.primary);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(28)));
        content.addView(icon);

        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextSize(FONT_H4);
        tv.setTextColor(Theme.onSurfaceVariant); tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dp(6), 0, 0); content.addView(tv);
        return card;
    }

    /**
     * Fills the title and tag chips from the current fields and gives the title to the player
     * view. It returns early once the activity is finishing or destroyed.
     */
    private void updateDetailUI() {
        if (isFinishing() || isDestroyed()) return;
        tvTitle.setText(currentTitle); tagRow.removeAllViews();
        addTagChip(currentType); addTagChip(currentArea);
        addTagChip(currentYear); addTagChip(currentLang);
        // The tag row is hidden when every tag was empty or the literal 未知.
        tagRow.setVisibility(tagRow.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        videoPlayerView.setVideoTitle(currentTitle);
        videoPlayerView.setSkipTitle(currentTitle);
    }

    /**
     * Adds one non-clickable chip to tagRow. Empty text and the literal 未知 are skipped.
     */
    private void addTagChip(String text) {
        if (TextUtils.isEmpty(text) || "未知".equals(text)) return;
        Chip chip = new Chip(this); chip.setText(text); chip.setTextSize(FONT_H5);
        chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.primaryContainer));
        chip.setTextColor(Theme.onPrimaryContainer); chip.setChipStrokeWidth(0);
        chip.setCheckable(false); chip.setClickable(false); chip.setPadding(dp(4), 0, dp(4), 0);
        chip.setChipMinHeight(dp(24));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(6); params.bottomMargin = dp(6); chip.setLayoutParams(params);
        tagRow.addView(chip);
    }

    /**
     * Builds a new adapter for the current line, which applies the current sort order, then sets
     * the layout manager and spacing again and scrolls to the playing episode's display row. It
     * does nothing without a valid line.
     */
    private void updateEpisodeList() {
        if (lines.isEmpty() || currentLineIndex >= lines.size()) return;
        TvBoxPlayerManager.PlayLine line = lines.get(currentLineIndex);
        EpisodeAdapter adapter = new EpisodeAdapter(line.episodes);
        rvEpisodes.setAdapter(adapter);
        applyEpisodeLayoutManager(); updateEpisodeItemDecoration();
        int displayPos = adapter.getDisplayPosition(currentEpisode);
        if (displayPos >= 0) rvEpisodes.smoothScrollToPosition(displayPos);
    }

    /**
     * LAYOUT_GRID_VERTICAL is a 4-column grid; every other unknown value gets the horizontal list.
     */
    private void applyEpisodeLayoutManager() {
        switch (episodeLayoutMode) {
            case LAYOUT_GRID_2: rvEpisodes.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)); break;
            case LAYOUT_GRID_3: rvEpisodes.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)); break;
            case LAYOUT_GRID_VERTICAL: rvEpisodes.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)); break;
            default: rvEpisodes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)); break;
        }
    }

    /**
     * Removes every old decoration first, otherwise each rebuild would add another set of offsets
     * on top of the last.
     */
    private void updateEpisodeItemDecoration() {
        while (rvEpisodes.getItemDecorationCount() > 0) rvEpisodes.removeItemDecorationAt(0);
        int spacing = dp(SPACING_EPISODE);
        if (episodeLayoutMode == LAYOUT_HORIZONTAL) {
            rvEpisodes.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                                     @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    int pos = parent.getChildAdapterPosition(view); if (pos == RecyclerView.NO_POSITION) return;
                    // Horizontal: the first item has no left gap, and each neighbour pair is
                    // separated by one item's right plus the next one's left, two gaps in total.
                    // At density 2.75 the gap is 11 px, so neighbours sit 22 px apart.
                    outRect.left = pos == 0 ? 0 : spacing; outRect.right = spacing;
                }
            });
        } else {
            rvEpisodes.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                                     @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Grid: half the gap on every side, using integer division. An 11 px gap gives
                    // 5 px per side, so neighbouring cells sit 10 px apart and outer edges get 5
                    // px.
                    outRect.left = spacing / 2; outRect.right = spacing / 2;
                    outRect.top = spacing / 2; outRect.bottom = spacing / 2;
                }
            });
        }
    }

    /**
     * Rebinds every row so the current-episode style moves to the new episode.
     */
    private void updateEpisodeHighlight() {
        if (rvEpisodes.getAdapter() != null) rvEpisodes.getAdapter().notifyDataSetChanged();
    }

    /**
     * Refreshes the line section. With no lines it hides everything; otherwise it shows the name,
     * episode count and failure mark, and shows the card or chip row only when there is more than
     * one line. A line with an empty name at index 1 with 12 episodes reads 线路2（12集）.
     */
    private void updateLineStateUI() {
        // Returns early when called before buildLayout has created the views.
        if (tvLineName == null) return;
        if (lines.isEmpty()) {
            if (lineTitleRow != null) lineTitleRow.setVisibility(View.GONE);
            if (lineStateCard != null) lineStateCard.setVisibility(View.GONE);
            if (lineTagScroll != null) lineTagScroll.setVisibility(View.GONE);
            return;
        }
        // An out-of-range index shows a fallback name and leaves visibility unchanged.
        if (currentLineIndex >= lines.size()) { tvLineName.setText("默认线路"); return; }
        TvBoxPlayerManager.PlayLine line = lines.get(currentLineIndex);
        String name = TextUtils.isEmpty(line.name) ? ("线路" + (currentLineIndex + 1)) : line.name;
        boolean failed = currentLineIndex < linePlayStatus.size() && linePlayStatus.get(currentLineIndex) == PLAY_STATUS_FAILED;
        tvLineName.setText(name + "（" + line.episodes.size() + "集）" + (failed ? " ⚠播放失败" : ""));
        tvLineName.setTextColor(failed ? Theme.error : Theme.onSurface);
        if (ivLineSwitch != null) {
            if (failed) {
                int failedRes = getDrawableId("IconParkOutlineLinkCloudFaild");
                if (failedRes == 0) failedRes = getDrawableId("IcRoundErrorOutline");
                if (failedRes != 0) { ivLineSwitch.setImageResource(failedRes); ivLineSwitch.setColorFilter(Theme.error); }
            } else {
                int swapRes = getDrawableId("MaterialSymbolsSwapHorizRounded");
                ivLineSwitch.setImageResource(swapRes); ivLineSwitch.setColorFilter(Theme.onSurfaceVariant);
            }
        }
        boolean hasMultiple = lines.size() > 1;
        if (lineTitleRow != null) lineTitleRow.setVisibility(hasMultiple ? View.VISIBLE : View.GONE);
        if (lineStateCard != null) lineStateCard.setVisibility(hasMultiple && lineDisplayMode == LINE_MODE_DEFAULT ? View.VISIBLE : View.GONE);
        if (lineTagScroll != null) {
            lineTagScroll.setVisibility(hasMultiple && lineDisplayMode == LINE_MODE_TAG ? View.VISIBLE : View.GONE);
            // Chips are rebuilt only in tag mode.
            if (lineDisplayMode == LINE_MODE_TAG) refreshLineTags();
        }
        updateLineModeToggleIcon();
    }

    /**
     * Resets every status to NORMAL, with exactly one entry per line. It must follow each refill
     * of lines.
     */
    private void initLinePlayStatus() {
        linePlayStatus.clear();
        for (int i = 0; i < lines.size(); i++) linePlayStatus.add(PLAY_STATUS_NORMAL);
    }

    /**
     * Rebuilds one chip per line. The selected chip gets the primary fill, and failed lines get
     * error-coloured text and a failure icon. Tapping another line asks playerManager to switch
     * and keeps the episode index and position; currentLineIndex changes only when onLineChanged
     * reports back.
     */
    private void refreshLineTags() {
        if (lineTagContainer == null) return;
        lineTagContainer.removeAllViews();
        if (lines.isEmpty()) return;
        for (int i = 0; i < lines.size(); i++) {
            TvBoxPlayerManager.PlayLine line = lines.get(i);
            boolean isSelected = i == currentLineIndex;
            boolean isFailed = i < linePlayStatus.size() && linePlayStatus.get(i) == PLAY_STATUS_FAILED;
            Chip chip = new Chip(this);
            chip.setText(TextUtils.isEmpty(line.name) ? ("线路" + (i + 1)) : line.name);
            chip.setTextSize(FONT_H4); chip.setCheckable(false); chip.setClickable(true);
            chip.setChipBackgroundColor(ColorStateList.valueOf(isSelected ? Theme.primary : Theme.surfaceContainerHighest));
            int textColor = isSelected ? Theme.onPrimary : (isFailed ? Theme.error : Theme.onSurface);
            chip.setTextColor(textColor); chip.setChipStrokeWidth(0);
            chip.setChipMinHeight(dp(36));
            chip.setPadding(dp(12), 0, dp(12), 0);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chipParams.rightMargin = dp(6); chip.setLayoutParams(chipParams);
            if (isFailed) {
                int failedRes = getDrawableId("IconParkOutlineLinkCloudFaild");
                if (failedRes == 0) failedRes = getDrawableId("IcRoundErrorOutline");
                if (failedRes != 0) {
                    // mutate gives this chip its own drawable state, so tinting it red does not
                    // change other uses of the same resource.
                    Drawable icon = getResources().getDrawable(failedRes).mutate();
                    icon.setTint(Theme.error); chip.setChipIcon(icon);
                    chip.setChipIconTint(ColorStateList.valueOf(Theme.error));
                    chip.setChipIconSize(dp(16));
                }
            } else chip.setChipIcon(null);
            final int lineIndex = i;
            // Tapping the selected line does nothing.
            chip.setOnClickListener(v -> {
                if (lineIndex != currentLineIndex) {
                    long currentPos = playerManager.getCurrentPosition();
                    playerManager.switchLine(lineIndex, currentEpisode, currentPos);
                }
            });
            lineTagContainer.addView(chip);
        }
    }

    /**
     * Rebuilds quality chips from the manager's current list. selectedIndex marks one chip, and -1
     * marks none. Entries that are null or have empty labels are skipped, but each chip keeps its
     * index in the full list, so a click passes the manager's own index.
     */
    private void refreshQualityTags(int selectedIndex) {
        if (qualityTagContainer == null) return;
        qualityTagContainer.removeAllViews();
        
        List<TvBoxPlayerManager.QualityOption> qualities = playerManager != null ? playerManager.getCurrentQualities() : null;
        if (qualities == null || qualities.isEmpty()) {
            qualityTagScroll.setVisibility(View.GONE);
            return;
        }
        
        for (int i = 0; i < qualities.size(); i++) {
            TvBoxPlayerManager.QualityOption quality = qualities.get(i);
            if (quality == null || TextUtils.isEmpty(quality.label)) continue;
            
            Chip chip = new Chip(this);
            chip.setText(quality.label);
            chip.setTextSize(FONT_H4);
            chip.setCheckable(false);
            chip.setClickable(true);
            
            boolean isSelected = i == selectedIndex;
            chip.setChipBackgroundColor(ColorStateList.valueOf(isSelected ? Theme.primary : Theme.surfaceContainerHighest));
            chip.setTextColor(isSelected ? Theme.onPrimary : Theme.onSurface);
            chip.setChipStrokeWidth(0);
            chip.setChipMinHeight(dp(32));
            chip.setPadding(dp(10), 0, dp(10), 0);
            
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chipParams.rightMargin = dp(6);
            chip.setLayoutParams(chipParams);
            
            final int qualityIndex = i;
            chip.setOnClickListener(v -> {
                // A click on the quality that is already active does nothing.
                if (playerManager != null && qualityIndex != playerManager.getCurrentQualityIndex()) {
                    playerManager.switchQuality(qualityIndex);
                }
            });
            qualityTagContainer.addView(chip);
        }
        
        // Hidden when every entry was skipped.
        qualityTagScroll.setVisibility(qualityTagContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the expand icon in card mode and the collapse icon in chip mode, with a platform icon
     * when neither resource exists.
     */
    private void updateLineModeToggleIcon() {
        if (ivLineModeToggle == null) return;
        String iconName = lineDisplayMode == LINE_MODE_DEFAULT ? "MaterialSymbolsExpandContentRounded" : "MaterialSymbolsCollapseContentRounded";
        int iconRes = getDrawableId(iconName);
        if (iconRes == 0) iconRes = android.R.drawable.ic_menu_more;
        ivLineModeToggle.setImageResource(iconRes);
    }

    /**
     * Flips between card mode and chip mode, saves the choice and redraws the line section.
     */
    private void toggleLineDisplayMode() {
        lineDisplayMode = lineDisplayMode == LINE_MODE_DEFAULT ? LINE_MODE_TAG : LINE_MODE_DEFAULT;
        savePlaySettings(); updateLineStateUI();
    }

    /**
     * Builds a 40×36 dp card with separate left and right corner radii given in dp and converted
     * with the screen density. Its only child is a centred 22 dp icon, which callers read as child
     * 0.
     */
    private MaterialCardView createCapsuleOptionCard(String iconName, float leftRadiusDp, float rightRadiusDp, int rightMarginDp) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardBackgroundColor(Theme.surfaceContainerHighest); card.setCardElevation(0);
        card.setStrokeWidth(dp(1)); card.setStrokeColor(Theme.outlineVariant);
        card.setClickable(true); card.setFocusable(true);
        ShapeAppearanceModel.Builder shapeBuilder = new ShapeAppearanceModel.Builder();
        float density = getResources().getDisplayMetrics().density;
        shapeBuilder.setTopLeftCornerSize(leftRadiusDp * density);
        shapeBuilder.setBottomLeftCornerSize(leftRadiusDp * density);
        shapeBuilder.setTopRightCornerSize(rightRadiusDp * density);
        shapeBuilder.setBottomRightCornerSize(rightRadiusDp * density);
        card.setShapeAppearanceModel(shapeBuilder.build());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(40), dp(36));
        cardParams.rightMargin = dp(rightMarginDp); card.setLayoutParams(cardParams);
        ImageView icon = new ImageView(this);
        int iconRes = getDrawableId(iconName);
        icon.setImageResource(iconRes != 0 ? iconRes : android.R.drawable.ic_menu_sort_by_size);
        icon.setColorFilter(Theme.onSurfaceVariant);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                dp(22), dp(22), Gravity.CENTER);
        icon.setLayoutParams(iconParams); card.addView(icon);
        return card;
    }

    /**
     * Reverses the display order. updateEpisodeList must build a new adapter because the display
     * mapping is computed only in the adapter's constructor.
     */
    private void toggleEpisodeSort() {
        episodeSortAsc = !episodeSortAsc; savePlaySettings(); updateSortCardIcon(); updateEpisodeList();
    }

    private void updateSortCardIcon() {
        if (ivSortIcon == null) return;
        String iconName = episodeSortAsc ? "MingcuteNumbers09SortAscendingLine" : "MingcuteNumbers09SortDescendingLine";
        int iconRes = getDrawableId(iconName);
        if (iconRes == 0) iconRes = android.R.drawable.ic_menu_sort_by_size;
        ivSortIcon.setImageResource(iconRes);
    }

    /**
     * Points the layout arrow up while the layout sheet is open and down after it closes.
     */
    private void updateLayoutCardIcon(boolean isExpanded) {
        if (ivLayoutIcon == null) return;
        String iconName = isExpanded ? "IcRoundArrowDropUp" : "IcRoundArrowDropDown";
        int iconRes = getDrawableId(iconName);
        if (iconRes == 0) iconRes = android.R.drawable.arrow_down_float;
        ivLayoutIcon.setImageResource(iconRes);
    }

    /**
     * Opens a bottom sheet listing the four layouts. Choosing a different layout saves it and
     * rebuilds the list, and any choice closes the sheet. The activity's back callback is turned
     * off while the sheet is open and turned on again when it is dismissed.
     */
    private void showLayoutMenu() {
        updateLayoutCardIcon(true);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(dialog1 -> {
            // Opens fully expanded, with the default sheet background replaced by one whose top
            // corners only are rounded at 28 dp.
            FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(com.fentafen.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED); behavior.setPeekHeight(dp(360));
                bottomSheet.setBackground(null);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surfaceContainerLow); float r = dp(28);
                // GradientDrawable reads radii as x,y pairs for top-left, top-right, bottom-right
                // and bottom-left, so only the top corners are rounded.
                bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                bottomSheet.setBackgroundDrawable(bg);
            }
        });
        String[] layoutNames = {"横向列表", "双列网格", "三列网格", "纵向网格"};
        // Parallel to layoutNames: entry i is the mode for name i.
        int[] layoutModes = {LAYOUT_HORIZONTAL, LAYOUT_GRID_2, LAYOUT_GRID_3, LAYOUT_GRID_VERTICAL};
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.setClipToPadding(false);
        rv.setPadding(dp(20), dp(20), dp(20), dp(32));
        int itemGap = dp(2);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == RecyclerView.NO_POSITION) return;
                // A 2 dp gap above every row except the first.
                if (pos > 0) outRect.top = itemGap;
            }
        });
        rv.setAdapter(new LayoutSelectAdapter(layoutNames, layoutModes, episodeLayoutMode, selected -> {
            if (selected != episodeLayoutMode) {
                episodeLayoutMode = selected; savePlaySettings(); updateEpisodeList();
            }
            dialog.dismiss();
        }));
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        MaterialTextView tvTitle = new MaterialTextView(this);
        tvTitle.setText("选择排版"); tvTitle.setTextSize(FONT_H1);
        tvTitle.setTextColor(Theme.onSurface); tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setPadding(dp(20), dp(16), dp(20), dp(8));
        container.addView(tvTitle);
        container.addView(rv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(container);
        if (backPressedCallback != null) backPressedCallback.setEnabled(false);
        dialog.setOnDismissListener(di -> {
            updateLayoutCardIcon(false);
            if (backPressedCallback != null) backPressedCallback.setEnabled(true);
        });
        dialog.show();
    }

    /**
     * Shows one card per layout name in a grouped block: the first row has 20 dp top corners, the
     * last row 20 dp bottom corners, and all other corners are 4 dp. The selected mode gets an
     * outline, a tinted fill and a check icon, and a tap passes that row's mode value to the
     * listener.
     */
    private class LayoutSelectAdapter extends RecyclerView.Adapter<LayoutSelectAdapter.ViewHolder> {
        private final String[] names;
        private final int[] values;
        private int selected;
        private final Consumer<Integer> listener;
        LayoutSelectAdapter(String[] names, int[] values, int selected, Consumer<Integer> listener) {
            this.names = names; this.values = values;
            this.selected = selected; this.listener = listener;
        }
        @NonNull @Override
        public LayoutSelectAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MaterialCardView card = new MaterialCardView(parent.getContext());
            card.setCardElevation(0); card.setClickable(true); card.setFocusable(true);
            card.setUseCompatPadding(false); card.setCheckable(true);
            card.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
            LinearLayout ll = new LinearLayout(parent.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL); ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.setPadding(dp(16), 0, dp(16), 0); card.addView(ll);
            MaterialTextView tv = new MaterialTextView(parent.getContext());
            tv.setTextSize(FONT_H4); tv.setTypeface(Typeface.DEFAULT_BOLD);
            ll.addView(tv, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView icon = new ImageView(parent.getContext());
            int iconSize = dp(24);
            icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            icon.setVisibility(View.GONE); ll.addView(icon);
            return new ViewHolder(card, tv, icon);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.tvName.setText(names[position]);
            // Selection is found by mode value, not by row position.
            boolean isSelected = values[position] == selected;
            boolean isFirst = position == 0;
            boolean isLast = position == getItemCount() - 1;
            float bigRadius = dp(20), smallRadius = dp(4);
            ShapeAppearanceModel.Builder shapeBuilder = new ShapeAppearanceModel.Builder();
            if (isFirst) {
                shapeBuilder.setTopLeftCornerSize(bigRadius).setTopRightCornerSize(bigRadius)
                        .setBottomLeftCornerSize(smallRadius).setBottomRightCornerSize(smallRadius);
            } else if (isLast) {
                shapeBuilder.setTopLeftCornerSize(smallRadius).setTopRightCornerSize(smallRadius)
                        .setBottomLeftCornerSize(bigRadius).setBottomRightCornerSize(bigRadius);
            } else {
                shapeBuilder.setAllCornerSizes(smallRadius);
            }
            holder.card.setShapeAppearanceModel(shapeBuilder.build());
            if (isSelected) {
                holder.card.setStrokeColor(Theme.primary);
                holder.card.setCardBackgroundColor(Theme.primaryContainer);
                holder.card.setStrokeWidth(dp(1));
                holder.tvName.setTextColor(Theme.primary);
                int checkRes = getDrawableId("MaterialSymbolsCheckRounded");
                holder.ivCheck.setImageResource(checkRes);
                holder.ivCheck.setColorFilter(Theme.primary);
                holder.ivCheck.setVisibility(View.VISIBLE);
            } else {
                holder.card.setStrokeWidth(0);
                holder.card.setCardBackgroundColor(Theme.surfaceContainerHigh);
                holder.tvName.setTextColor(Theme.onSurface);
                holder.ivCheck.setVisibility(View.GONE);
            }
            int val = values[position];
            // Captures the mode value at bind time and passes it to the listener on click.
            holder.card.setOnClickListener(v -> listener.accept(val));
        }
        @Override public int getItemCount() { return names.length; }
        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            MaterialTextView tvName;
            ImageView ivCheck;
            ViewHolder(MaterialCardView card, MaterialTextView tvName, ImageView ivCheck) {
                super(card);
                this.card = card; this.tvName = tvName; this.ivCheck = ivCheck;
            }
        }
    }

    /**
     * A non-empty message shows the prompt card, and an empty one hides it. onPlayStart passes an
     * empty string to clear any earlier prompt.
     */
    private void showLoginPrompt(String message) {
        if (loginPromptCard != null && tvLoginPrompt != null) {
            if (!TextUtils.isEmpty(message)) {
                tvLoginPrompt.setText(message); loginPromptCard.setVisibility(View.VISIBLE);
            } else loginPromptCard.setVisibility(View.GONE);
        }
    }

    private void showLoginGuideDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("登录云盘")
                .setMessage("该视频源需要登录云盘账号后才能播放，请按以下步骤操作：\n\n1. 返回首页\n2. 点击搜索框旁边的「三横线」图标\n3. 切换到「配置中心」\n4. 点击对应的云盘分类\n5. 登录所需的云盘账号\n\n完成后返回播放页重新尝试即可。")
                .setPositiveButton("我知道了", null).setCancelable(true).show();
    }

    /**
     * Opens only when there are at least two lines. It lists every line with its episode count and
     * failure icon, and picking another line asks playerManager to switch at the current episode
     * and position. Back goes to the sheet while it is open.
     */
    private void showLineSelectionDialog() {
        if (lines.size() <= 1) return;
        if (backPressedCallback != null) backPressedCallback.setEnabled(false);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(dialog1 -> {
            FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(com.fentafen.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED); behavior.setPeekHeight(dp(400));
                bottomSheet.setBackground(null);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surfaceContainerLow); float r = dp(28);
                bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                bottomSheet.setBackgroundDrawable(bg);
            }
        });
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.setClipToPadding(false);
        rv.setPadding(dp(20), dp(20), dp(20), dp(32));
        int itemGap = dp(2);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == RecyclerView.NO_POSITION) return;
                if (pos > 0) outRect.top = itemGap;
            }
        });
        // The current line index is passed as the selection, so its row is drawn with an outline
        // and a check.
        rv.setAdapter(new LineSelectAdapter(lines, currentLineIndex, selected -> {
            if (selected != currentLineIndex) {
                long currentPos = playerManager.getCurrentPosition();
                playerManager.switchLine(selected, currentEpisode, currentPos);
            }
            dialog.dismiss();
        }));
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        MaterialTextView tvTitle = new MaterialTextView(this);
        tvTitle.setText("选择线路"); tvTitle.setTextSize(FONT_H1);
        tvTitle.setTextColor(Theme.onSurface); tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setPadding(dp(20), dp(16), dp(20), dp(8));
        container.addView(tvTitle);
        container.addView(rv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(container);
        dialog.setOnDismissListener(dialog1 -> {
            if (backPressedCallback != null) backPressedCallback.setEnabled(true);
        });
        dialog.show();
    }

    /**
     * Same grouped-card style as LayoutSelectAdapter, plus a warning icon before the name for
     * lines marked FAILED. The selected row is chosen by position, and a tap returns that position
     * as the line index.
     */
    private class LineSelectAdapter extends RecyclerView.Adapter<LineSelectAdapter.ViewHolder> {
        private final List<TvBoxPlayerManager.PlayLine> data;
        private int selected;
        private final Consumer<Integer> listener;
        LineSelectAdapter(List<TvBoxPlayerManager.PlayLine> data, int selected, Consumer<Integer> listener) {
            this.data = data; this.selected = selected; this.listener = listener;
        }
        @NonNull @Override
        public LineSelectAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MaterialCardView card = new MaterialCardView(parent.getContext());
            card.setCardElevation(0); card.setClickable(true); card.setFocusable(true);
            card.setUseCompatPadding(false); card.setCheckable(true);
            card.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
            LinearLayout ll = new LinearLayout(parent.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL); ll.setGravity(Gravity.CENTER_VERTICAL);
            ll.setPadding(dp(16), 0, dp(16), 0); card.addView(ll);
            ImageView warningIcon = new ImageView(parent.getContext());
            int warningSize = dp(20);
            LinearLayout.LayoutParams warningParams = new LinearLayout.LayoutParams(
                    warningSize, warningSize);
            warningParams.rightMargin = dp(8);
            warningIcon.setLayoutParams(warningParams); warningIcon.setVisibility(View.GONE);
            ll.addView(warningIcon);
            MaterialTextView tv = new MaterialTextView(parent.getContext());
            tv.setTextSize(FONT_H4); tv.setTypeface(Typeface.DEFAULT_BOLD);
            ll.addView(tv, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView icon = new ImageView(parent.getContext());
            int iconSize = dp(24);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    iconSize, iconSize);
            icon.setLayoutParams(iconParams); icon.setVisibility(View.GONE);
            ll.addView(icon);
            return new ViewHolder(card, tv, icon, warningIcon);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TvBoxPlayerManager.PlayLine item = data.get(position);
            String name = TextUtils.isEmpty(item.name) ? ("线路" + (position + 1)) : item.name;
            holder.tvName.setText(name + "（" + item.episodes.size() + "集）");
            // Reads the shared status list at bind time, so failures show in the sheet.
            boolean isFailed = position < linePlayStatus.size() && linePlayStatus.get(position) == PLAY_STATUS_FAILED;
            if (isFailed) {
                int failedRes = getDrawableId("IconParkOutlineLinkCloudFaild");
                if (failedRes == 0) failedRes = getDrawableId("IcRoundErrorOutline");
                if (failedRes == 0) failedRes = android.R.drawable.ic_menu_report_image;
                holder.ivFailed.setImageResource(failedRes); holder.ivFailed.setColorFilter(Theme.error);
                holder.ivFailed.setVisibility(View.VISIBLE);
            } else holder.ivFailed.setVisibility(View.GONE);
            // Unselected failed lines also get error-coloured text below; the selected row always
            // uses the primary colour.
            boolean isSelected = position == selected;
            boolean isFirst = position == 0;
            boolean isLast = position == getItemCount() - 1;
            float bigRadius = dp(20), smallRadius = dp(4);
            ShapeAppearanceModel.Builder shapeBuilder = new ShapeAppearanceModel.Builder();
            if (isFirst) {
                shapeBuilder.setTopLeftCornerSize(bigRadius).setTopRightCornerSize(bigRadius)
                        .setBottomLeftCornerSize(smallRadius).setBottomRightCornerSize(smallRadius);
            } else if (isLast) {
                shapeBuilder.setTopLeftCornerSize(smallRadius).setTopRightCornerSize(smallRadius)
                        .setBottomLeftCornerSize(bigRadius).setBottomRightCornerSize(bigRadius);
            } else {
                shapeBuilder.setAllCornerSizes(smallRadius);
            }
            holder.card.setShapeAppearanceModel(shapeBuilder.build());
            if (isSelected) {
                holder.card.setStrokeColor(Theme.primary);
                holder.card.setCardBackgroundColor(Theme.primaryContainer);
                holder.card.setStrokeWidth(dp(1));
                holder.tvName.setTextColor(Theme.primary);
                int checkRes = getDrawableId("MaterialSymbolsCheckRounded");
                holder.ivCheck.setImageResource(checkRes);
                holder.ivCheck.setColorFilter(Theme.primary);
                holder.ivCheck.setVisibility(View.VISIBLE);
            } else {
                holder.card.setStrokeWidth(0);
                holder.card.setCardBackgroundColor(Theme.surfaceContainerHigh);
                holder.tvName.setTextColor(isFailed ? Theme.error : Theme.onSurface);
                holder.ivCheck.setVisibility(View.GONE);
            }
            holder.card.setOnClickListener(v -> listener.accept(position));
        }
        @Override public int getItemCount() { return data.size(); }
        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card;
            MaterialTextView tvName;
            ImageView ivCheck, ivFailed;
            ViewHolder(MaterialCardView card, MaterialTextView tvName, ImageView ivCheck, ImageView ivFailed) {
                super(card);
                this.card = card; this.tvName = tvName; this.ivCheck = ivCheck; this.ivFailed = ivFailed;
            }
        }
    }

    /**
     * Switches to another line and keeps the episode index and position. With checkEpisodeIndex
     * false (manual), a request for the current line is ignored. With true (automatic), the
     * current index is allowed and a toast names the target. Out-of-range indices are always
     * ignored.
     */
    private void switchToLine(int lineIndex, boolean checkEpisodeIndex) {
        if ((lineIndex == currentLineIndex && !checkEpisodeIndex) || lines.isEmpty() 
                || lineIndex >= lines.size() || lineIndex < 0) return;
        // Clears the target's failed mark so the retry starts clean; a new failure sets it again
        // through onPlayError.
        if (lineIndex >= 0 && lineIndex < linePlayStatus.size()) linePlayStatus.set(lineIndex, PLAY_STATUS_NORMAL);
        long currentPos = playerManager.getCurrentPosition();
        isAutoSwitchingLine = checkEpisodeIndex;
        playerManager.switchLine(lineIndex, currentEpisode, currentPos);
        if (checkEpisodeIndex) {
            Toast.makeText(this, "自动切换至：" + (TextUtils.isEmpty(lines.get(lineIndex).name) ? ("线路" + (lineIndex + 1)) : lines.get(lineIndex).name), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean autoSwitchLineOnError() {
        if (lines.size() <= 1) {
            runOnUiThread(() -> Toast.makeText(PlayActivity.this, "当前线路播放失败，请手动切换线路", Toast.LENGTH_LONG).show());
            return false;
        }
        int nextIndex = currentLineIndex + 1;
        if (nextIndex >= lines.size()) {
            for (int i = 0; i < lines.size() && i < linePlayStatus.size(); i++);
            runOnUiThread(() -> Toast.makeText(PlayActivity.this, "所有线路均播放失败", Toast.LENGTH_LONG).show());
            return false;
        }
        runOnUiThread(() -> switchToLine(nextIndex, true));
        return true;
    }

    /**
     * Reuses one download sheet while the current line's episode list is the same object. Another
     * line builds a new sheet, after closing the old one if it is showing. Selected episodes come
     * back through downloadSelectedEpisodes.
     */
    private void showDownloadDialog() {
        if (lines.isEmpty() || currentLineIndex >= lines.size()) return;
        TvBoxPlayerManager.PlayLine currentLine = lines.get(currentLineIndex);
        if (downloadBottomSheet == null || lastEpisodesForDownload != currentLine.episodes) {
            if (downloadBottomSheet != null && downloadBottomSheet.isAdded()) downloadBottomSheet.dismiss();
            downloadBottomSheet = new DownloadBottomSheet();
            downloadBottomSheet.setEpisodeList(currentLine.episodes, currentTitle, currentSourceName, currentLine.name,
                    new DownloadBottomSheet.OnEpisodeDownloadListener() {
                        @Override
                        public void onBatchDownloadSelected(List<TvBoxPlayerManager.Episode> selectedEpisodes, Map<String, String> resolvedUrls) {
                            downloadSelectedEpisodes(selectedEpisodes, resolvedUrls);
                        }
                        @Override
                        public void onRequestParse(TvBoxPlayerManager.Episode episode, int index, DownloadBottomSheet.ParseCallback callback) {
                        }
                    });
            lastEpisodesForDownload = currentLine.episodes;
        }
        // isAdded keeps the same fragment from being shown twice.
        if (!downloadBottomSheet.isAdded()) downloadBottomSheet.show(getSupportFragmentManager(), "download");
    }

    /**
     * Queues one download per selected episode, using its index in the current line. The resolved
     * URL is the one the sheet returned for that episode's url, or an empty string when there is
     * none.
     */
    private void downloadSelectedEpisodes(List<TvBoxPlayerManager.Episode> selectedEpisodes, Map<String, String> resolvedUrls) {
        if (selectedEpisodes == null || selectedEpisodes.isEmpty()) return;
        TvBoxPlayerManager.PlayLine currentLine = lines.get(currentLineIndex);
        String lineNameStr = currentLine.name;
        for (TvBoxPlayerManager.Episode episode : selectedEpisodes) {
            // indexOf gives -1 for an episode not found in the line, and that is mapped to 0.
            int episodeIndex = currentLine.episodes.indexOf(episode);
            if (episodeIndex < 0) episodeIndex = 0;
            String resolvedUrl = resolvedUrls != null ? resolvedUrls.get(episode.url) : null;
            DownloadService.startDownload(this, currentTitle, currentCover, currentSourceName, episodeIndex, episode.name, episode.url, null, currentLineIndex, "tvbox", detailUrl, "", "", lineNameStr, resolvedUrl != null ? resolvedUrl : "");
        }
        Toast.makeText(this, "已加入下载队列，共" + selectedEpisodes.size() + "集", Toast.LENGTH_SHORT).show();
    }

    /**
     * Casts the URL playerManager is playing now; with none it only shows a toast. The current
     * line's episodes are passed as a JSON array of name/url objects, together with the current
     * episode index and the rule JSON.
     */
    private void showCastDialog() {
        String videoUrl = playerManager.getCurrentPlayUrl();
        String videoTitle = currentTitle;
        if (TextUtils.isEmpty(videoUrl)) { Toast.makeText(this, "暂无可投屏的视频", Toast.LENGTH_SHORT).show(); return; }

        // Stays an empty string when there is no valid line or the JSON build fails.
        String episodesJson = "";
        if (!lines.isEmpty() && currentLineIndex < lines.size()) {
            try {
                JSONArray episodesArray = new JSONArray();
                TvBoxPlayerManager.PlayLine line = lines.get(currentLineIndex);
                for (TvBoxPlayerManager.Episode ep : line.episodes) {
                    JSONObject epObj = new JSONObject();
                    epObj.put("name", ep.name);
                    epObj.put("url", ep.url);
                    episodesArray.put(epObj);
                }
                episodesJson = episodesArray.toString();
            } catch (Exception e) { e.printStackTrace(); }
        }

        CastActivity.start(this, videoUrl, videoTitle, currentCover, episodesJson, currentEpisode, "tvbox", currentSourceRuleJson);
    }

    /**
     * Builds a detail sheet: drag handle, title, cover with tags, source, cast and note, then the
     * description. Back goes to the sheet while it is open.
     */
    private void showDetailBottomSheet() {
        if (backPressedCallback != null) backPressedCallback.setEnabled(false);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(com.fentafen.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED); behavior.setPeekHeight(dp(500));
                bottomSheet.setBackground(null);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Theme.surfaceContainerLow); float r = dp(28);
                bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                bottomSheet.setBackgroundDrawable(bg);
            }
        });
        NestedScrollView scroll = new NestedScrollView(this);
        scroll.setClipToPadding(false); scroll.setPadding(dp(20), dp(16), dp(20), dp(32));
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL); scroll.addView(container);

        View handle = new View(this);
        int handleW = dp(40), handleH = dp(4);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(handleW, handleH);
        handleParams.gravity = Gravity.CENTER_HORIZONTAL; handleParams.bottomMargin = dp(16);
        handle.setLayoutParams(handleParams);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setShape(GradientDrawable.RECTANGLE); handleBg.setCornerRadius(handleH / 2f);
        handleBg.setColor(Theme.outline); handle.setBackground(handleBg);
        container.addView(handle);

        MaterialTextView tvTitle = new MaterialTextView(this);
        tvTitle.setText(currentTitle); tvTitle.setTextSize(FONT_H1);
        tvTitle.setTextColor(Theme.onSurface); tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setPadding(0, 0, 0, dp(16)); container.addView(tvTitle);

        LinearLayout coverAndMeta = new LinearLayout(this);
        coverAndMeta.setOrientation(LinearLayout.HORIZONTAL); coverAndMeta.setPadding(0, 0, 0, dp(16));
        container.addView(coverAndMeta);

        ImageView ivCover = new ImageView(this);
        ivCover.setScaleType(ImageView.ScaleType.FIT_XY);
        int targetW = dp(140), targetH = dp(186);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(targetW, targetH);
        coverParams.rightMargin = dp(16); ivCover.setLayoutParams(coverParams);
        // The cover loads only while the activity is alive, because Glide.with refuses to start a
        // load for a destroyed activity.
        if (!TextUtils.isEmpty(currentCover) && !isFinishing() && !isDestroyed()) {
            Glide.with(this).load(currentCover).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new RoundedCorners(dp(20))).into(ivCover);
        }
        coverAndMeta.addView(ivCover);

        LinearLayout metaCol = new LinearLayout(this);
        metaCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        metaParams.gravity = Gravity.CENTER_VERTICAL; metaCol.setLayoutParams(metaParams);
        coverAndMeta.addView(metaCol);

        HorizontalScrollView scrollTags = new HorizontalScrollView(this);
        scrollTags.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams tagScrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagScrollParams.topMargin = dp(2); scrollTags.setLayoutParams(tagScrollParams);
        metaCol.addView(scrollTags);
        LinearLayout tagRowInner = new LinearLayout(this);
        tagRowInner.setOrientation(LinearLayout.HORIZONTAL); scrollTags.addView(tagRowInner);
        addTagChipToContainer(tagRowInner, currentType); addTagChipToContainer(tagRowInner, currentArea);
        addTagChipToContainer(tagRowInner, currentYear); addTagChipToContainer(tagRowInner, currentLang);

        // The source line is not shown for the default source name.
        if (!TextUtils.isEmpty(currentSourceName) && !"默认源".equals(currentSourceName)) {
            MaterialTextView sourceTv = new MaterialTextView(this);
            sourceTv.setText("来源：" + currentSourceName); sourceTv.setTextSize(FONT_H5);
            sourceTv.setTextColor(Theme.onSurfaceVariant); sourceTv.setPadding(0, dp(8), 0, 0);
            metaCol.addView(sourceTv);
        }

        // Cast, director and note are joined on new lines. Empty ones are left out, and so is a
        // cast of 未知.
        List<String> infoParts = new ArrayList<>();
        if (!TextUtils.isEmpty(currentActor) && !"未知".equals(currentActor)) infoParts.add("主演：" + currentActor);
        if (!TextUtils.isEmpty(currentDirector)) infoParts.add("导演：" + currentDirector);
        if (!TextUtils.isEmpty(currentNote)) infoParts.add(currentNote);
        if (!infoParts.isEmpty()) {
            MaterialTextView infoTv = new MaterialTextView(this);
            infoTv.setText(TextUtils.join("\n", infoParts)); infoTv.setTextSize(FONT_H5);
            infoTv.setTextColor(Theme.onSurfaceVariant); infoTv.setLineSpacing(dp(2), 1.2f);
            infoTv.setPadding(0, dp(8), 0, 0); metaCol.addView(infoTv);
        }

        View divider = new View(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(12); dividerParams.bottomMargin = dp(12);
        divider.setLayoutParams(dividerParams);
        GradientDrawable dividerBg = new GradientDrawable();
        dividerBg.setColor(Theme.outlineVariant); divider.setBackground(dividerBg);
        container.addView(divider);

        if (!TextUtils.isEmpty(currentDesc)) {
            MaterialTextView titleDesc = new MaterialTextView(this);
            titleDesc.setText("简介"); titleDesc.setTextSize(FONT_H3);
            titleDesc.setTextColor(Theme.onSurface); titleDesc.setTypeface(Typeface.DEFAULT_BOLD);
            titleDesc.setPadding(0, 0, 0, dp(8)); container.addView(titleDesc);
            MaterialTextView tvDesc = new MaterialTextView(this);
            tvDesc.setText(currentDesc); tvDesc.setTextSize(FONT_H4);
            tvDesc.setTextColor(Theme.onSurface); tvDesc.setLineSpacing(dp(2), 1.3f);
            container.addView(tvDesc);
        }

        dialog.setContentView(scroll);
        dialog.setOnDismissListener(dialogInterface -> {
            if (backPressedCallback != null) backPressedCallback.setEnabled(true);
        });
        dialog.show();
    }

    /**
     * Same chip style as addTagChip, added to the given container instead of tagRow.
     */
    private void addTagChipToContainer(LinearLayout container, String text) {
        if (TextUtils.isEmpty(text) || "未知".equals(text)) return;
        Chip chip = new Chip(this); chip.setText(text); chip.setTextSize(FONT_H5);
        chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.primaryContainer));
        chip.setTextColor(Theme.onPrimaryContainer); chip.setChipStrokeWidth(0);
        chip.setCheckable(false); chip.setClickable(false); chip.setPadding(dp(4), 0, dp(4), 0);
        chip.setChipMinHeight(dp(24));
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chipParams.rightMargin = dp(6); chipParams.bottomMargin = dp(6); chip.setLayoutParams(chipParams);
        container.addView(chip);
    }

    /**
     * Local-mode start. It shows details and the episode list, gives lines and positions to
     * playerManager and plays the current episode at once. With no lines nothing plays and the
     * page stays open.
     */
    private void showVideo() { 
        updateDetailUI(); 
        if (!lines.isEmpty()) { 
            updateEpisodeList(); 
            if (!lines.isEmpty() && currentLineIndex < lines.size()) { 
                playerManager.setPlayData(lines);
                playerManager.setCurrentTitle(currentTitle);
                playerManager.setCurrentLine(currentLineIndex);
                playerManager.setCurrentEpisode(currentEpisode);
                if (historySeek > 0) {
                    playerManager.setInitialSeek(historySeek);
                }
                playerManager.playEpisode(currentEpisode); 
            } 
        } 
    }

    /**
     * The player view calls these through OnNextEpisodeListener. Both defer to playerManager and
     * do nothing before it exists.
     */
    @Override public void onNextEpisode() { if (playerManager != null) playerManager.playNextEpisode(); }
    @Override public boolean hasNextEpisode() { return playerManager != null && playerManager.hasNextEpisode(); }

    /**
     * Switches between landscape full screen and portrait. The player frame grows to fill the root
     * or goes back to originalPlayerHeight, details hide or return, and the fullscreen flag,
     * system bars and cutout mode change with it. onConfigurationChanged repeats the same steps
     * when the orientation changes.
     */
    private void toggleFullScreen(boolean isFull) {
        isFullScreen = isFull;
        if (isFull) {
            // Sensor landscape lets either landscape side be used.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            playerParams.height = FrameLayout.LayoutParams.MATCH_PARENT; playerContainer.setLayoutParams(playerParams);
            scrollView.setVisibility(View.GONE);
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideSystemUI(); if (videoPlayerView != null) videoPlayerView.setFullScreenState(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            playerParams.height = originalPlayerHeight; playerContainer.setLayoutParams(playerParams);
            // Chooses between details and the loading overlay instead of always showing details.
            restoreDetailVisibility();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setThemeColors(); showSystemUI(); if (videoPlayerView != null) videoPlayerView.setFullScreenState(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * Chooses what fills the area below the player: nothing in full screen, details once
     * tvBoxDetailLoaded is true, and the loading overlay before that.
     */
    private void restoreDetailVisibility() {
        if (isFullScreen) {
            scrollView.setVisibility(View.GONE);
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
        } else {
            if (tvBoxDetailLoaded) {
                scrollView.setVisibility(View.VISIBLE);
                if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.GONE);
                if (loadingOverlay != null) loadingOverlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Immersive sticky full screen: the bars are hidden, a swipe shows them for a moment, and the
     * layout extends behind them.
     */
    private void hideSystemUI() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }

    /**
     * Brings the system bars back and applies the window colours again after full screen.
     */
    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Each setSystemUiVisibility call replaces the flags, so this one keeps the others and
        // clears only the light-status-bar flag, leaving light icons on the black bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setThemeColors();
    }

    private void showPageLoading() { if (loadingOverlay != null) loadingOverlay.setVisibility(View.VISIBLE); }
    /**
     * Also cancels any running animation on the scroll view and resets its alpha and offset, then
     * lets restoreDetailVisibility choose what shows.
     */
    private void hidePageLoading() { if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE); if (scrollView != null) { scrollView.setAlpha(1f); scrollView.setTranslationY(0); scrollView.animate().cancel(); } restoreDetailVisibility(); }
    private void showPlayerLoading() { if (videoPlayerView != null) videoPlayerView.showLoading(); }
    private void hidePlayerLoading() { if (videoPlayerView != null) videoPlayerView.hideLoading(); }

    /**
     * Sets isFavorited when the favorites file holds an entry with the same title and source name;
     * entries without sourceName count as the default source. A missing, unreadable or malformed
     * file counts as not favorited.
     */
    private void checkFavoriteStatus() {
        try {
            String content = readFile(FAVORITE_FILE);
            if (TextUtils.isEmpty(content)) { isFavorited = false; return; }
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.optString("name");
                String sourceName = obj.optString("sourceName", "默认源");
                if (name.equals(currentTitle) && sourceName.equals(currentSourceName)) { isFavorited = true; return; }
            }
            isFavorited = false;
        } catch (Exception e) { isFavorited = false; }
    }

    /**
     * Rewrites the favorites array. A matching entry is removed; otherwise a new entry with
     * metadata, line, episode, position, duration and resolved URL is appended. Every entry that
     * matches is removed in one toggle, and any error leaves the file as it was and shows a toast.
     */
    private void toggleFavorite() {
        try {
            String content = readFile(FAVORITE_FILE);
            JSONArray array = TextUtils.isEmpty(content) ? new JSONArray() : new JSONArray(content);
            JSONArray newArray = new JSONArray(); boolean found = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.optString("name");
                String sourceName = obj.optString("sourceName", "默认源");
                // Matching entries are not copied into the new array, which is how removal works.
                if (name.equals(currentTitle) && sourceName.equals(currentSourceName)) found = true;
                else newArray.put(obj);
            }
            if (!found) {
                JSONObject favObj = new JSONObject();
                favObj.put("name", currentTitle); favObj.put("pic", currentCover);
                favObj.put("desc", currentDesc); favObj.put("subtitle", currentSubtitle);
                favObj.put("episode", currentEpisode); favObj.put("lineIndex", currentLineIndex);
                // Position and duration come from the manager at tap time, so a favorite added
                // during playback resumes from there.
                long pos = playerManager.getCurrentPosition(), dur = playerManager.getDuration();
                favObj.put("pos", pos); favObj.put("dur", dur); favObj.put("sourceName", currentSourceName);
                favObj.put("playMode", "tvbox"); favObj.put("detailUrl", detailUrl);
                favObj.put("year", currentYear); favObj.put("area", currentArea);
                favObj.put("actor", currentActor); favObj.put("type", currentType);
                favObj.put("note", currentNote); favObj.put("favoriteTime", System.currentTimeMillis());
                favObj.put("favoriteTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                favObj.put("realPlayUrl", savedPlayUrl);
                if (isLocalMode) {
                    favObj.put("isLocalCache", true);
                    if (!TextUtils.isEmpty(localFilePath)) favObj.put("localFilePath", localFilePath);
                    if (!TextUtils.isEmpty(localEpisodesJson)) favObj.put("localEpisodesJson", localEpisodesJson);
                }
                newArray.put(favObj); isFavorited = true;
                Toast.makeText(this, "已添加到收藏", Toast.LENGTH_SHORT).show();
            } else { isFavorited = false; Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show(); }
            // toString(2) writes indented JSON. The icon updates only after the write succeeds.
            writeFile(FAVORITE_FILE, newArray.toString(2)); updateFavoriteUI();
        } catch (Exception e) { Toast.makeText(this, "收藏操作失败", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Swaps icon and label for the favorite state, with platform star icons when the named
     * drawables are missing.
     */
    private void updateFavoriteUI() {
        if (isFavorited) {
            int addedRes = getDrawableId("IcRoundBookmarkAdded");
            ivFavoriteIcon.setImageResource(addedRes != 0 ? addedRes : android.R.drawable.btn_star_big_on);
            tvFavoriteText.setText("已收藏");
        } else {
            int addRes = getDrawableId("IcRoundBookmarkAdd");
            ivFavoriteIcon.setImageResource(addRes != 0 ? addRes : android.R.drawable.btn_star_big_off);
            tvFavoriteText.setText("收藏");
        }
        ivFavoriteIcon.setColorFilter(Theme.primary);
        tvFavoriteText.setTextColor(Theme.onSurfaceVariant);
    }

    /**
     * Saves the history entry for the current title and source: a matching entry is replaced, or a
     * new one is appended, and all others stay as they were; favorite progress is updated
     * afterwards. It runs 2 s after play start or an episode change, on back, and in onPause and
     * onDestroy.
     */
    private void realSave(int ep) {
        try {
            // Cover caching and the widget refresh run even when no history is saved below.
            if (!TextUtils.isEmpty(currentCover)) {
                saveCoverForWidget(currentCover);
            }
            
            PlayHistoryWidget.updateWidget(this);
            
            long pos = playerManager.getCurrentPosition(), dur = playerManager.getDuration();
            // Nothing is written until the player reports a positive duration.
            if (dur <= 0) return;
            
            long now = System.currentTimeMillis();
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(now));
            
            JSONArray sourceArray = new JSONArray();
            // An unreadable or malformed history file skips this save, so its earlier contents
            // are kept.
            try { 
                String content = readFile("/storage/emulated/0/CH工具箱/电影/jlww.txt"); 
                if (!TextUtils.isEmpty(content)) sourceArray = new JSONArray(content); 
            } catch (Exception e) { e.printStackTrace(); return; }
            
            JSONArray newArray = new JSONArray(); 
            boolean found = false;
            
            // The line name is saved next to the index.
            String lineName = "";
            if (!lines.isEmpty() && currentLineIndex < lines.size()) {
                lineName = lines.get(currentLineIndex).name;
            }
            
            for (int i = 0; i < sourceArray.length(); i++) {
                JSONObject obj = sourceArray.getJSONObject(i);
                String name = obj.optString("name");
                String sourceName = obj.optString("sourceName", "默认源");
                
                // Every entry that matches gets a fresh object with the current values.
                if (name.equals(currentTitle) && sourceName.equals(currentSourceName)) {
                    found = true; 
                    JSONObject update = new JSONObject();
                    update.put("name", currentTitle); 
                    update.put("pic", currentCover);
                    update.put("desc", currentDesc); 
                    update.put("subtitle", currentSubtitle);
                    update.put("episode", ep); 
                    update.put("lineIndex", currentLineIndex); 
                    update.put("lineName", lineName);
                    update.put("pos", pos); 
                    update.put("dur", dur); 
                    update.put("sourceName", currentSourceName);
                    // Entries made in local mode also carry the local file path and episodes JSON.
                    update.put("playMode", isLocalMode ? "local" : "tvbox"); 
                    update.put("detailUrl", detailUrl);
                    update.put("lastExitTime", now); 
                    update.put("lastExitTimeStr", dateStr);
                    update.put("realPlayUrl", savedPlayUrl);
                    
                    if (isLocalMode) {
                        update.put("isLocalCache", true);
                        if (!TextUtils.isEmpty(localFilePath)) update.put("localFilePath", localFilePath);
                        if (!TextUtils.isEmpty(localEpisodesJson)) update.put("localEpisodesJson", localEpisodesJson);
                    }
                    
                    newArray.put(update);
                } else {
                    newArray.put(obj);
                }
            }
            
            // The first save for a title appends an entry with the same fields.
            if (!found) {
                JSONObject add = new JSONObject();
                add.put("name", currentTitle); 
                add.put("pic", currentCover);
                add.put("desc", currentDesc); 
                add.put("subtitle", currentSubtitle);
                add.put("episode", ep); 
                add.put("lineIndex", currentLineIndex); 
                add.put("lineName", lineName);
                add.put("pos", pos); 
                add.put("dur", dur); 
                add.put("sourceName", currentSourceName);
                add.put("playMode", isLocalMode ? "local" : "tvbox"); 
                add.put("detailUrl", detailUrl);
                add.put("lastExitTime", now); 
                add.put("lastExitTimeStr", dateStr);
                add.put("realPlayUrl", savedPlayUrl);
                
                if (isLocalMode) {
                    add.put("isLocalCache", true);
                    if (!TextUtils.isEmpty(localFilePath)) add.put("localFilePath", localFilePath);
                    if (!TextUtils.isEmpty(localEpisodesJson)) add.put("localEpisodesJson", localEpisodesJson);
                }
                
                newArray.put(add);
            }
            
            // Favorite progress is updated only after the history write succeeds.
            writeFile("/storage/emulated/0/CH工具箱/电影/jlww.txt", newArray.toString(2));
            updateFavoriteProgress(ep, pos, dur);
            
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
    }

    /**
     * Copies episode, line, position and duration into the first matching favorite. With no
     * favorites file nothing happens; otherwise the file is written again even when nothing
     * matched.
     */
    private void updateFavoriteProgress(int ep, long pos, long dur) {
        try {
            String content = readFile(FAVORITE_FILE);
            if (TextUtils.isEmpty(content)) return;
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.optString("name");
                String sourceName = obj.optString("sourceName", "默认源");
                if (name.equals(currentTitle) && sourceName.equals(currentSourceName)) {
                    obj.put("episode", ep); obj.put("lineIndex", currentLineIndex);
                    obj.put("pos", pos); obj.put("dur", dur); break;
                }
            }
            writeFile(FAVORITE_FILE, array.toString(2));
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Downloads the cover on a new thread into widget_covers, using the URL's hashCode as the file
     * name, and skips the download when that file already exists.
     */
    private void saveCoverForWidget(String coverUrl) {
        new Thread(() -> {
            try {
                java.io.File coverDir = new java.io.File("/storage/emulated/0/CH工具箱/电影/widget_covers/");
                if (!coverDir.exists()) {
                    coverDir.mkdirs();
                }
                
                java.io.File coverFile = new java.io.File(coverDir, String.valueOf(coverUrl.hashCode()));
                if (coverFile.exists()) return;
                
                try (java.io.InputStream is = new java.net.URL(coverUrl).openStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(coverFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    // Deleting the partial file lets a later call try again, because any existing
                    // file stops the download.
                    coverFile.delete();
                    throw e;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Reads an existing file into one buffer sized by its length and decodes it with the default
     * charset, the one writeFile encodes with. A missing file gives an empty string, which callers
     * treat as no data.
     */
    private String readFile(String path) throws Exception { java.io.File f = new java.io.File(path); if (!f.exists()) return ""; java.io.FileInputStream fis = new java.io.FileInputStream(f); byte[] buf = new byte[(int) f.length()]; fis.read(buf); fis.close(); return new String(buf); }
    /**
     * Creates missing parent folders, then replaces the whole file with the new content.
     */
    private void writeFile(String path, String content) throws Exception { java.io.File f = new java.io.File(path); if (!f.getParentFile().exists()) f.getParentFile().mkdirs(); java.io.FileOutputStream fos = new java.io.FileOutputStream(f); fos.write(content.getBytes()); fos.close(); }

    /**
     * Defaults: ascending order, horizontal list, card mode.
     */
    private void loadPlaySettings() {
        SharedPreferences sp = getSharedPreferences(PLAY_PREFS, MODE_PRIVATE);
        episodeSortAsc = sp.getBoolean(KEY_EPISODE_SORT_ASC, true);
        episodeLayoutMode = sp.getInt(KEY_EPISODE_LAYOUT_MODE, LAYOUT_HORIZONTAL);
        lineDisplayMode = sp.getInt(KEY_LINE_DISPLAY_MODE, LINE_MODE_DEFAULT);
    }

    /**
     * apply saves in the background without blocking the UI thread.
     */
    private void savePlaySettings() {
        SharedPreferences.Editor ed = getSharedPreferences(PLAY_PREFS, MODE_PRIVATE).edit();
        ed.putBoolean(KEY_EPISODE_SORT_ASC, episodeSortAsc);
        ed.putInt(KEY_EPISODE_LAYOUT_MODE, episodeLayoutMode);
        ed.putInt(KEY_LINE_DISPLAY_MODE, lineDisplayMode);
        ed.apply();
    }

    /**
     * Looks up a resource by name among drawables first, then mipmaps, and returns 0 when neither
     * exists.
     */
    private int getDrawableId(String name) { int id = getResources().getIdentifier(name, "drawable", getPackageName()); return id != 0 ? id : getResources().getIdentifier(name, "mipmap", getPackageName()); }

    /**
     * Black status bar, and on API 26 and up a navigation bar matching the page background. It is
     * applied again after leaving full screen.
     */
    private void setThemeColors() { Window w = getWindow(); w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); w.setStatusBarColor(Color.BLACK); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) w.setNavigationBarColor(Theme.surfaceContainerLow); }

    /**
     * Binds to the media service for direct calls and also starts it, so it keeps running as a
     * started service between binds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, MediaPlaybackService.class);
        isServiceBinding = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(serviceIntent);
    }
    
    /**
     * Unbinds, pauses playback and removes the media-control receiver. The receiver is still
     * registered here only when onPause returned early in picture-in-picture.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isServiceBinding) {
            unbindService(serviceConnection);
            isServiceBinding = false;
            isServiceBound = false;
        }
        if (videoPlayerView != null) videoPlayerView.pause();
        if (isReceiverRegistered) {
            try { unregisterReceiver(mediaControlReceiver); } catch (Exception e) {}
            isReceiverRegistered = false;
        }
    }

    /**
     * Maps the control extra to player calls. PLAY starts, PAUSE pauses, PLAY_PAUSE pauses in
     * state 3 and resumes otherwise, STOP finishes the page, NEXT plays the next episode only when
     * there is one, and PREV goes back one. After any of these, a bound service gets the new
     * state.
     */
    private void initMediaControlReceiver() {
        mediaControlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String control = intent.getStringExtra("control");
                if (control == null) return;
                
                switch (control) {
                    case "PLAY":
                        if (videoPlayerView != null) {
                            videoPlayerView.start();
                        }
                        break;
                    case "PAUSE":
                        if (videoPlayerView != null) {
                            videoPlayerView.pause();
                        }
                        break;
                    case "PLAY_PAUSE":
                        if (videoPlayerView != null) {
                            int state = videoPlayerView.getCurrentPlayState();
                            if (state == 3) {
                                videoPlayerView.pause();
                            } else {
                                videoPlayerView.resume();
                            }
                        }
                        break;
                    case "STOP":
                        finish();
                        break;
                    case "NEXT":
                        if (hasNextEpisode()) {
                            onNextEpisode();
                        }
                        break;
                    case "PREV":
                        playPreviousEpisode();
                        break;
                }
                
                // Unknown control strings also reach this update and only refresh the state.
                if (isServiceBound && mediaService != null && videoPlayerView != null) {
                    boolean isPlaying = videoPlayerView.getCurrentPlayState() == 3;
                    mediaService.updatePlaybackState(isPlaying, videoPlayerView.getCurrentPosition());
                }
            }
        };
    }

    /**
     * Sends the title, source name and cover to the service. Without a cover, or once the activity
     * is finishing, it sends a null bitmap.
     */
    private void updateServiceMetadata() {
        if (mediaService == null) return;
        
        if (!TextUtils.isEmpty(currentCover) && !isFinishing() && !isDestroyed()) {
            Glide.with(this)
                    .asBitmap()
                    .load(currentCover)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Passes the service an immutable ARGB_8888 copy rather than the
                            // bitmap Glide handed to the target.
                            Bitmap safeBitmap = resource.copy(Bitmap.Config.ARGB_8888, false);
                            mediaService.updateMetadata(currentTitle, currentSourceName, safeBitmap);
                        }
                        
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else {
            mediaService.updateMetadata(currentTitle, currentSourceName, null);
        }
    }

    /**
     * Sends the current playing flag and position; the code treats state 3 as playing.
     */
    private void updateServicePlayState() {
        if (mediaService != null && videoPlayerView != null) {
            boolean isPlaying = videoPlayerView.getCurrentPlayState() == 3;
            mediaService.updatePlaybackState(isPlaying, videoPlayerView.getCurrentPosition());
        }
    }

    /**
     * Goes back one episode in list order on the current line. At episode 0 it shows a toast
     * instead.
     */
    private void playPreviousEpisode() {
        if (lines.isEmpty() || currentLineIndex >= lines.size()) return;
        int newIndex = currentEpisode - 1;
        if (newIndex >= 0) {
            currentEpisode = newIndex;
            playerManager.playEpisode(newIndex);
        } else {
            Toast.makeText(this, "已经是第一集", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the time since watchStartTime to this title's total in the watch file, in whole
     * seconds, and starts a new session. Sessions under 1 s are skipped. 95,400 ms adds 95 to
     * totalSec and sets lastWatchSec to 95.
     */
    private void updateWatchDuration() {
        try {
            long currentTime = System.currentTimeMillis();
            long sessionDuration = currentTime - watchStartTime;
            if (sessionDuration < 1000) return;
            
            // Integer division drops the part below one second.
            long sessionSeconds = sessionDuration / 1000;
            
            String content = readFile(WATCH_DURATION_FILE);
            JSONArray array = TextUtils.isEmpty(content) ? new JSONArray() : new JSONArray(content);
            
            JSONArray newArray = new JSONArray();
            boolean found = false;
            
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.optString("name");
                String sourceName = obj.optString("sourceName", "默认源");
                
                if (name.equals(currentTitle) && sourceName.equals(currentSourceName)) {
                    found = true;
                    long totalSeconds = obj.optLong("totalSec", 0) + sessionSeconds;
                    obj.put("totalSec", totalSeconds);
                    obj.put("lastWatchSec", sessionSeconds);
                    obj.put("lastUpdateTime", currentTime);
                    obj.put("lastUpdateTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                    newArray.put(obj);
                } else {
                    newArray.put(obj);
                }
            }
            
            if (!found) {
                JSONObject newObj = new JSONObject();
                newObj.put("name", currentTitle);
                newObj.put("sourceName", currentSourceName);
                newObj.put("totalSec", sessionSeconds);
                newObj.put("lastWatchSec", sessionSeconds);
                newObj.put("lastUpdateTime", currentTime);
                newObj.put("lastUpdateTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                newArray.put(newObj);
            }
            
            writeFile(WATCH_DURATION_FILE, newArray.toString(2));
            // Restarting the clock here means a later onDestroy after onPause counts only the time
            // since this write.
            watchStartTime = System.currentTimeMillis();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The episode name is passed as auto_search. FLAG_ACTIVITY_CLEAR_TOP closes activities above
     * an existing search screen before showing it, and this page then finishes.
     */
    public void applyXunGengXmlSource(String sourceUrl, String sourceName, String episodeName,
                                      String episodeUrl, String realPlayUrl, long position) {
        // 寻更播放：跳转到搜索页面并自动搜索
        Intent targetIntent = new Intent(this, SearchActivity.class);
        targetIntent.putExtra("auto_search", episodeName);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(targetIntent);
        finish();
    }

    /**
     * Same behaviour as applyXunGengXmlSource: search for the episode name, then close this page.
     */
    public void applyXunGengSource(String detailUrl, int siteId, int lineIndex, String episodeName,
                                   String urlInfo, long position) {
        // 寻更播放：跳转到搜索页面并自动搜索
        Intent targetIntent = new Intent(this, SearchActivity.class);
        targetIntent.putExtra("auto_search", episodeName);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(targetIntent);
        finish();
    }

    /**
     * Records watch time and history on every pause, including in picture-in-picture. Outside
     * picture-in-picture it then pauses playback and removes the media receiver.
     */
    @Override protected void onPause() { 
        super.onPause(); 
        MobclickAgent.onPause(this);
        // Runs before realSave. The analytics agent is told about the pause first.
        updateWatchDuration(); 
        realSave(currentEpisode); 
        if (videoPlayerView != null) {
            // In picture-in-picture the video keeps playing and media controls stay registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) return;
            videoPlayerView.pause();
            try {
                if (mediaControlReceiver != null) unregisterReceiver(mediaControlReceiver);
            } catch (Exception e) {}
            isReceiverRegistered = false;
        }
    }
    
    /**
     * Starts a new watch session, resumes playback and registers the media receiver if it exists
     * and is not yet registered.
     */
    @Override protected void onResume() { 
        super.onResume(); 
        MobclickAgent.onResume(this);
        watchStartTime = System.currentTimeMillis(); 
        if (videoPlayerView != null) {
            videoPlayerView.resume();
            if (mediaControlReceiver != null && !isReceiverRegistered) {
                // Not exported, so only broadcasts from inside the app reach this receiver. It is
                // live from onResume until onPause, or until onStop in picture-in-picture.
                registerReceiver(mediaControlReceiver, new IntentFilter("MEDIA_CONTROL_ACTION"), Context.RECEIVER_NOT_EXPORTED);
                isReceiverRegistered = true;
            }
        }
    }
    
    /**
     * Saves watch time and history a last time, then releases the player view and manager, stops
     * the detail executor, and closes a download sheet that is showing.
     */
    @Override protected void onDestroy() { 
        super.onDestroy(); 
        updateWatchDuration(); 
        realSave(currentEpisode); 
        if (videoPlayerView != null) videoPlayerView.release(); 
        if (playerManager != null) playerManager.release(); 
        // shutdownNow interrupts a detail call that is still running.
        if (executorService != null) executorService.shutdownNow(); 
        if (currentWebView != null) { 
            currentWebView.stopLoading(); 
            currentWebView.destroy(); 
            currentWebView = null; 
        }
        if (downloadBottomSheet != null && downloadBottomSheet.isAdded()) { 
            downloadBottomSheet.dismiss(); 
            downloadBottomSheet = null; 
        } 
    }

    /**
     * Lets the player view change its controls when picture-in-picture starts or ends.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (videoPlayerView != null) {
            videoPlayerView.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
    }

    /**
     * Applies the full-screen or portrait layout when the orientation changes while the activity
     * keeps running. Landscape fills the screen with the player; any other orientation restores
     * the portrait height and the details. Unlike toggleFullScreen it requests no orientation.
     */
    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FrameLayout.LayoutParams playerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerParams.height = FrameLayout.LayoutParams.MATCH_PARENT; isFullScreen = true;
            scrollView.setVisibility(View.GONE);
            if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideSystemUI(); if (videoPlayerView != null) videoPlayerView.setFullScreenState(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } else {
            playerParams.height = originalPlayerHeight; isFullScreen = false;
            restoreDetailVisibility();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setThemeColors(); showSystemUI(); if (videoPlayerView != null) videoPlayerView.setFullScreenState(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                getWindow().setAttributes(lp);
            }
        }
        playerContainer.setLayoutParams(playerParams);
    }

    /**
     * Shows a line's episodes in ascending or descending order without reordering the list itself.
     * displayToOriginal maps each row to an episode index and is built once from episodeSortAsc.
     * currentEpisode and every player call use original indices; only row positions are display
     * positions.
     */
    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {
        private final List<TvBoxPlayerManager.Episode> originalItems;
        private final List<Integer> displayToOriginal = new ArrayList<>();
        private int playIconId;

        EpisodeAdapter(List<TvBoxPlayerManager.Episode> items) {
            this.originalItems = items; buildDisplayMapping();
            playIconId = getDrawableId("IcRoundPlayArrow");
            if (playIconId == 0) playIconId = android.R.drawable.ic_media_play;
        }

        /**
         * For 5 episodes in descending order, rows 0 to 4 map to episodes 4, 3, 2, 1, 0, so
         * episode 1 sits at row 3.
         */
        private void buildDisplayMapping() {
            displayToOriginal.clear();
            if (episodeSortAsc) {
                for (int i = 0; i < originalItems.size(); i++) displayToOriginal.add(i);
            } else {
                for (int i = originalItems.size() - 1; i >= 0; i--) displayToOriginal.add(i);
            }
        }

        /**
         * Linear search from a row to its episode index. Returns -1 when the index is not present,
         * for example on an empty line.
         */
        int getDisplayPosition(int originalIndex) {
            for (int i = 0; i < displayToOriginal.size(); i++) {
                if (displayToOriginal.get(i) == originalIndex) return i;
            }
            return -1;
        }

        /**
         * Out-of-range positions are returned unchanged.
         */
        private int getOriginalPosition(int displayPos) {
            if (displayPos < 0 || displayPos >= displayToOriginal.size()) return displayPos;
            return displayToOriginal.get(displayPos);
        }

        @NonNull @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            MaterialCardView card = new MaterialCardView(parent.getContext());
            // Horizontal rows size to their text, while grid cells fill their column.
            boolean isHorizontal = (episodeLayoutMode == LAYOUT_HORIZONTAL);
            card.setCardBackgroundColor(Color.TRANSPARENT); card.setRadius(dp(12));
            card.setCardElevation(0); card.setStrokeWidth(dp(1));
            card.setStrokeColor(Theme.outlineVariant);
            RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(
                    isHorizontal ? RecyclerView.LayoutParams.WRAP_CONTENT : RecyclerView.LayoutParams.MATCH_PARENT,
                    dp(52));
            card.setLayoutParams(cardParams);

            LinearLayout ll = new LinearLayout(parent.getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER);
            ll.setPadding(dp(18), dp(14), dp(18), dp(14));
            card.addView(ll);

            ImageView playIcon = new ImageView(parent.getContext());
            playIcon.setImageResource(playIconId);
            playIcon.setColorFilter(Theme.onPrimary);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    dp(20), dp(20));
            iconParams.rightMargin = dp(6);
            playIcon.setLayoutParams(iconParams);
            playIcon.setVisibility(View.GONE);
            ll.addView(playIcon);

            MaterialTextView tv = new MaterialTextView(parent.getContext());
            tv.setGravity(Gravity.CENTER); tv.setTextSize(FONT_H4);
            tv.setTextColor(Theme.onSurface); tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
            ll.addView(tv);
            return new ViewHolder(card, playIcon, tv);
        }

        @Override public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
            int originalPos = getOriginalPosition(pos);
            TvBoxPlayerManager.Episode item = originalItems.get(originalPos);
            h.text.setText(item.name);
            // The current episode gets the primary fill and a play icon; other rows get an
            // outline.
            boolean isCurrent = originalPos == currentEpisode;
            if (isCurrent) {
                h.card.setCardBackgroundColor(Theme.primary); h.card.setStrokeWidth(0);
                h.text.setTextColor(Theme.onPrimary); h.playIcon.setVisibility(View.VISIBLE);
            } else {
                h.card.setCardBackgroundColor(Theme.surfaceContainerHighest);
                h.card.setStrokeWidth(dp(1)); h.card.setStrokeColor(Theme.outlineVariant);
                h.text.setTextColor(Theme.onSurface); h.playIcon.setVisibility(View.GONE);
            }
            h.itemView.setOnClickListener(v -> {
                // Reads the live adapter position at click time, because the position from bind
                // time can be stale.
                int adapterPos = h.getAdapterPosition(); if (adapterPos == RecyclerView.NO_POSITION) return;
                int targetOriginalPos = getOriginalPosition(adapterPos);
                // Tapping the playing episode does nothing. currentEpisode is set before
                // playEpisode so the highlight follows right away.
                if (targetOriginalPos != currentEpisode) {
                    currentEpisode = targetOriginalPos;
                    playerManager.playEpisode(targetOriginalPos);
                }
            });
        }

        @Override public int getItemCount() { return displayToOriginal.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            MaterialCardView card; MaterialTextView text; ImageView playIcon;
            ViewHolder(MaterialCardView card, ImageView iv, MaterialTextView tv) {
                super(card); this.card = card; this.playIcon = iv; this.text = tv;
            }
        }
    }
}
