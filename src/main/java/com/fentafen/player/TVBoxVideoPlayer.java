/*
 * Builds a self-contained video player view in code: an ExoPlayer instance draws into a
 * SurfaceView at the bottom of the frame, with a touch-driven control overlay and a loading
 * overlay above it. The constructor runs cache, player, UI, gesture and timer setup in that order,
 * and buildUI must come before the gesture and timer steps, which use controlLayer. Playback
 * events flow from the ExoPlayer listener into currentState and updatePlayState. A main-thread
 * loop polls the position every 500 ms to refresh the time labels and the nested
 * CustomProgressBar, whose drag callbacks seek the player when the finger lifts. A disk cache
 * shared by all instances wraps each HTTP source set through setVideoUrl, and release() frees the
 * player and stops the polling loop.
 */
package com.fentafen.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.fentafen.Theme;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * TVBox 风格播放器 - 纯 Java 实现
 * 
 * 特性：
 * - TVBox 半透明控制层样式
 * - ExoPlayer 内核支持
 * - 手势支持：双击播放/暂停
 */
public class TVBoxVideoPlayer extends FrameLayout {
    private static final String TAG = "TVBoxVideoPlayer";

    // 播放器内核
    private SimpleExoPlayer exoPlayer;
    /**
     * The SurfaceView the player draws into; it sits at child index 0, so each overlay is drawn on
     * top of it.
     */
    private View renderView;

    // 缓存（静态共享）
    private static SimpleCache videoCache;

    // 控制层
    private FrameLayout controlLayer;
    /**
     * The top and bottom bars live inside controlLayer, so they hide and show with it.
     */
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    /**
     * Added to the player frame itself rather than to controlLayer, so the spinner stays visible
     * while the controls are hidden or locked.
     */
    private FrameLayout loadingLayer;

    // 顶部工具栏
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivLock;

    // 中央播放按钮
    private ImageView ivPlay;

    // 底部工具栏
    private TextView tvTimeCurrent;
    /**
     * Shows playback as a percentage from 0 to 100, not in milliseconds.
     */
    private CustomProgressBar progressBar;
    private TextView tvTimeTotal;
    private ImageView ivSpeed;

    /**
     * The next button hands off to nextListener; this view changes no source on its own.
     */
    private ImageView ivNext;
    private ImageView ivFullscreen;

    // 加载动画
    private ProgressBar loadingProgress;

    // 状态
    private boolean isDragging = false;
    /**
     * While locked the control layer stays gone and single taps are ignored, so only a long press
     * can unlock.
     */
    private boolean isLocked = false;
    private boolean isFullscreen = false;
    /**
     * Playback speed multiplier; the speed button cycles it through a fixed list.
     */
    private float currentSpeed = 1.0f;
    /**
     * Holds one of the STATE_ constants below. The player listener and setVideoUrl's error paths
     * write it, and togglePlayPause reads it to choose between retry and restart.
     */
    private int currentState = STATE_IDLE;
    /**
     * Last positive duration in ms seen by the polling loop; seeks from the progress bar are
     * skipped while it is still 0.
     */
    private long duration = 0;
    private String videoTitle = "视频播放";
    /**
     * Guards onPrepared so it fires once per source; setVideoUrl clears it before preparing new
     * media.
     */
    private boolean preparedNotified = false;

    // 播放状态常量
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_BUFFERING = 6;

    // 数据更新
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the auto-hide task and is kept apart from the polling handler; release() clears
     * both.
     */
    private Handler hideControlHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending hide task, kept so it can be cancelled; null when none is scheduled.
     */
    private Runnable hideControlRunnable;

    // 回调
    private OnPlayerCallback callback;

    // 手势检测器
    private GestureDetectorCompat gestureDetector;

    // 上下文
    private Context context;
    private AppCompatActivity activity;

    /**
     * Everything is set up at once: the controls start visible and hide after 3 seconds, and the
     * polling loop runs even before any URL is set.
     */
    public TVBoxVideoPlayer(Context context) {
        super(context);
        this.context = context;
        // activity is only filled in when the view is created from an AppCompatActivity; otherwise
        // it stays null.
        if (context instanceof AppCompatActivity) {
            this.activity = (AppCompatActivity) context;
        }

        // 初始化缓存
        initCache();

        // 初始化播放器
        initPlayer();

        // 构建 UI
        buildUI();

        // 手势检测
        setupGestureDetector();

        // 启动时间更新任务
        startUpdateTask();

        // 3秒后自动隐藏控制层
        startHideControlTimer();
    }

    // ==================== 缓存初始化 ====================

    private synchronized void initCache() {
        // Only the first instance in the process creates the cache; later instances reuse the same
        // directory and its 256 MB (268,435,456 byte) limit, with least recently used data evicted
        // once that is reached.
        if (videoCache == null) {
            File cacheDir = new File(context.getCacheDir(), "exo_video_cache");
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(
                    256 * 1024 * 1024); // 256MB 缓存
            videoCache = new SimpleCache(cacheDir, evictor);
        }
    }

    // ==================== 播放器初始化 ====================

    private void initPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        // Playback starts or resumes after 5 s of media is buffered, both at first and after a
        // rebuffer, while loading aims to keep between 30 s and 120 s ahead.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        30_000, // 最小缓冲
                        120_000, // 最大缓冲
                        5_000, // 播放前缓冲
                        5_000 // 重缓冲后最小缓冲
                )
                .createDefaultLoadControl();

        exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

        // 使用 SurfaceView
        SurfaceView surfaceView = new SurfaceView(context);
        renderView = surfaceView;
        exoPlayer.setVideoSurfaceView(surfaceView);
        // Index 0 puts the surface beneath the control and loading layers, which buildUI adds
        // afterwards.
        addView(renderView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 状态监听
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Starts as IDLE, which also covers any playbackState the switch does not list.
                int newState = STATE_IDLE;
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        newState = STATE_IDLE;
                        break;
                    case Player.STATE_BUFFERING:
                        newState = STATE_BUFFERING;
                        break;
                    case Player.STATE_READY:
                        // READY becomes PLAYING or PAUSED depending on playWhenReady. onPrepared
                        // is called once, on the first READY after each new source, so rebuffers
                        // and seeks do not repeat it.
                        newState = playWhenReady ? STATE_PLAYING : STATE_PAUSED;
                        if (callback != null && !preparedNotified) {
                            preparedNotified = true;
                            callback.onPrepared();
                        }
                        break;
                    case Player.STATE_ENDED:
                        newState = STATE_COMPLETED;
                        break;
                }
                // currentState is stored before the UI update, so togglePlayPause sees the new
                // value, for example COMPLETED once playback ends.
                currentState = newState;
                updatePlayState(newState);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The error state turns the centre icon into a refresh symbol, and the next play
                // press then calls retry() and seeks to 0.
                currentState = STATE_ERROR;
                updatePlayState(STATE_ERROR);
                Toast.makeText(context, "播放错误: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                if (errorListener != null) {
                    errorListener.onError(error);
                }
            }
        });

        exoPlayer.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                    float pixelWidthHeightRatio) {
                // 视频尺寸变化时无需自定义处理
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
            }

            @Override
            public void onRenderedFirstFrame() {
                // 首帧渲染
            }
        });
    }

    // ==================== UI 构建 ====================

    private void buildUI() {
        // 1. 控制层
        controlLayer = new FrameLayout(context);
        controlLayer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        controlLayer.setClickable(true); // 控制层可点击
        // Added after the surface, so the controls draw above the video.
        addView(controlLayer);

        // 2. 顶部工具栏
        buildTopBar();

        // 3. 中央播放按钮（MaterialCardView 容器）
        buildCenterPlayButton();

        // 4. 底部工具栏
        buildBottomBar();

        // 5. 加载动画层
        buildLoadingLayer();
    }

    /**
     * Lays out the back button, the title and the lock button in a row pinned to the top of the
     * control layer.
     */
    private void buildTopBar() {
        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(16), dp(20), dp(16), dp(8));
        LayoutParams topParams = new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        topParams.gravity = Gravity.TOP;
        topBar.setLayoutParams(topParams);
        controlLayer.addView(topBar);

        // 返回按钮
        ivBack = createIconButton("MaterialSymbolsArrowBackIosRounded");
        ivBack.setOnClickListener(v -> {
            if (callback != null)
                callback.onBackClick();
        });
        topBar.addView(ivBack);

        // 标题
        tvTitle = new TextView(context);
        tvTitle.setText(videoTitle);
        tvTitle.setTextSize(16);
        tvTitle.setTextColor(0xFFFFFFFF);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take all the space left between the two icons and
        // cut off with an ellipsis when it is too long.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(12);
        titleParams.rightMargin = dp(12);
        topBar.addView(tvTitle, titleParams);

        // 锁定按钮
        ivLock = createIconButton("IcRoundLockOpen");
        // The lock icon lives inside controlLayer, which locking hides, so unlocking goes through
        // a long press instead.
        ivLock.setOnClickListener(v -> toggleLock());
        topBar.addView(ivLock);
    }

    /**
     * Adds a full-size layer holding an 80 dp card at the centre; tapping the card toggles play
     * and pause.
     */
    private void buildCenterPlayButton() {
        FrameLayout centerLayer = new FrameLayout(context);
        centerLayer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        controlLayer.addView(centerLayer);

        // 播放按钮容器
        MaterialCardView playCard = new MaterialCardView(context);
        // A radius of half the 80 dp size turns the card into a circle.
        playCard.setRadius(dp(40));
        // A mostly opaque white background sits behind the dark play icon.
        playCard.setCardBackgroundColor(0xCCFFFFFF);
        playCard.setCardElevation(0);
        int playSize = dp(80);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(playSize, playSize);
        cardParams.gravity = Gravity.CENTER;
        playCard.setLayoutParams(cardParams);
        playCard.setOnClickListener(v -> togglePlayPause());
        centerLayer.addView(playCard);

        // 播放图标
        ivPlay = new ImageView(context);
        ivPlay.setImageResource(getDrawableId("IcRoundPlayArrow"));
        ivPlay.setColorFilter(Color.parseColor("#333333"));
        ivPlay.setLayoutParams(new FrameLayout.LayoutParams(
                dp(40),
                dp(40),
                Gravity.CENTER));
        playCard.addView(ivPlay);
    }

    /**
     * Stacks two rows: the time labels on either side of the progress bar, then the speed, play,
     * next and fullscreen buttons.
     */
    private void buildBottomBar() {
        bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setPadding(dp(16), dp(8), dp(16), dp(16));
        LayoutParams bottomParams = new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(bottomParams);
        controlLayer.addView(bottomBar);

        // 进度条行
        LinearLayout progressRow = new LinearLayout(context);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(32)));
        bottomBar.addView(progressRow);

        // 当前时间
        tvTimeCurrent = new TextView(context);
        tvTimeCurrent.setText("00:00");
        tvTimeCurrent.setTextSize(12);
        tvTimeCurrent.setTextColor(0xFFFFFFFF);
        progressRow.addView(tvTimeCurrent);

        // 进度条（自定义）
        progressBar = new CustomProgressBar(context);
        progressBar.setOnProgressChangeListener(new CustomProgressBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(float progress, boolean fromUser) {
                // While dragging only the label moves; the player seeks once on release. Example:
                // a duration of 600000 ms at 25% gives 150000 ms, shown as 02:30.
                if (fromUser && duration > 0) {
                    long seekTime = (long) (duration * progress / 100);
                    tvTimeCurrent.setText(formatTime(seekTime));
                }
            }

            @Override
            public void onStartTrackingTouch() {
                // Setting isDragging stops the polling loop from overwriting the labels and keeps
                // the hide task from hiding the controls mid-drag.
                isDragging = true;
                cancelHideControlTimer();
            }

            @Override
            public void onStopTrackingTouch(float progress) {
                isDragging = false;
                // With no known duration yet the seek is skipped, but the hide timer still
                // restarts.
                if (duration > 0) {
                    long seekTime = (long) (duration * progress / 100);
                    exoPlayer.seekTo(seekTime);
                }
                startHideControlTimer();
            }
        });
        // Zero width with weight 1 stretches the bar between the two time labels.
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                0, dp(28), 1);
        seekParams.leftMargin = dp(8);
        seekParams.rightMargin = dp(8);
        progressBar.setLayoutParams(seekParams);
        progressRow.addView(progressBar);

        // 总时间
        tvTimeTotal = new TextView(context);
        tvTimeTotal.setText("00:00");
        tvTimeTotal.setTextSize(12);
        tvTimeTotal.setTextColor(0xFFFFFFFF);
        progressRow.addView(tvTimeTotal);

        // 控制按钮行
        LinearLayout controlRow = new LinearLayout(context);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        controlRow.setGravity(Gravity.CENTER);
        controlRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(44)));
        bottomBar.addView(controlRow);

        // 倍速
        ivSpeed = createIconButton("IcRoundSpeed");
        ivSpeed.setOnClickListener(v -> showSpeedDialog());
        controlRow.addView(ivSpeed);

        // 播放/暂停
        ImageView ivPlayPause = createIconButton("IcRoundPlayArrow");
        ivPlayPause.setOnClickListener(v -> togglePlayPause());
        controlRow.addView(ivPlayPause);

        // 下一集
        ivNext = createIconButton("IcRoundSkipNext");
        // Shows a toast instead when no listener is set or the listener reports no next episode.
        ivNext.setOnClickListener(v -> {
            if (nextListener != null && nextListener.hasNextEpisode()) {
                nextListener.onNextEpisode();
            } else {
                Toast.makeText(context, "没有下一集了", Toast.LENGTH_SHORT).show();
            }
        });
        controlRow.addView(ivNext);

        // 全屏
        ivFullscreen = createIconButton("IcRoundScreenRotation");
        ivFullscreen.setOnClickListener(v -> toggleFullscreen());
        controlRow.addView(ivFullscreen);
    }

    private void buildLoadingLayer() {
        loadingLayer = new FrameLayout(context);
        loadingLayer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Stays hidden until a preparing or buffering state shows it.
        loadingLayer.setVisibility(GONE);
        loadingLayer.setBackgroundColor(0x88000000);
        // Added last, above the control layer, so the dim backdrop and spinner cover the controls
        // while loading.
        addView(loadingLayer);

        loadingProgress = new ProgressBar(context);
        loadingProgress.setIndeterminate(true);
        loadingProgress.setIndeterminateTintList(ColorStateList.valueOf(Theme.primary));
        FrameLayout.LayoutParams loadParams = new FrameLayout.LayoutParams(
                dp(48), dp(48));
        loadParams.gravity = Gravity.CENTER;
        loadingProgress.setLayoutParams(loadParams);
        loadingLayer.addView(loadingProgress);
    }

    // ==================== 工具方法 ====================

    private ImageView createIconButton(String iconName) {
        // Each icon button is 44 dp square with 8 dp padding and a white tint; it uses
        // LinearLayout params because the buttons go into bar rows.
        ImageView iv = new ImageView(context);
        int resId = getDrawableId(iconName);
        iv.setImageResource(resId);
        iv.setColorFilter(Color.WHITE);
        iv.setPadding(dp(8), dp(8), dp(8), dp(8));
        iv.setLayoutParams(new LinearLayout.LayoutParams(
                dp(44), dp(44)));
        return iv;
    }

    private int getDrawableId(String name) {
        // Finds the icon by name at runtime, trying drawable first and then mipmap; if neither has
        // it, the id stays 0.
        int resId = getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        if (resId == 0) {
            resId = getContext().getResources().getIdentifier(name, "mipmap", getContext().getPackageName());
        }
        return resId;
    }

    private int dp(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.625, dp(3) gives 7.875 + 0.5 = 8.375, which
        // truncates to 8.
        return (int) (dp * density + 0.5f);
    }

    private String formatTime(long millis) {
        // Negative input shows as 00:00.
        if (millis < 0)
            millis = 0;
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        int hours = minutes / 60;
        minutes = minutes % 60;

        // Hours appear only when needed: 3725000 ms becomes 1:02:05, while 65000 ms becomes 01:05.
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    // ==================== 手势处理 ====================

    private void setupGestureDetector() {
        // A double tap toggles playback, a long press only unlocks, and a confirmed single tap
        // toggles the controls unless the player is locked.
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                togglePlayPause();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (isLocked)
                    toggleLock();
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isLocked)
                    return true;
                toggleControlVisibility();
                return true;
            }
        });

        // Feeding the detector and returning true keeps the whole touch stream, which double-tap
        // and long-press detection need.
        controlLayer.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });
        // While the control layer is hidden, touches reach the player itself.
        setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    // ==================== 播放控制 ====================

    private void togglePlayPause() {
        // After release() the player is null and this does nothing.
        if (exoPlayer == null)
            return;

        // playWhenReady decides the direction, not the mapped state, so a buffering player counts
        // as playing and gets paused.
        if (exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(false);
            ivPlay.setImageResource(getDrawableId("IcRoundPlayArrow"));
        } else {
            // After the end, playback restarts from 0; after an error, retry() re-prepares the
            // failed source before the seek.
            if (currentState == STATE_COMPLETED || currentState == STATE_ERROR) {
                if (currentState == STATE_ERROR) {
                    exoPlayer.retry();
                }
                exoPlayer.seekTo(0);
            }
            exoPlayer.setPlayWhenReady(true);
            ivPlay.setImageResource(getDrawableId("IcRoundPause"));
        }
    }

    private void toggleFullscreen() {
        // Only flips the flag and reports it; changing orientation or layout is left to the
        // callback, and with no callback only the flag changes.
        isFullscreen = !isFullscreen;
        if (callback != null) {
            callback.onFullScreenToggle(isFullscreen);
        }
    }

    private void toggleLock() {
        // Locking hides the controls without cancelling the hide timer, which does nothing while
        // locked; unlocking shows them and starts a fresh 3 s timer.
        isLocked = !isLocked;
        if (isLocked) {
            ivLock.setImageResource(getDrawableId("IcRoundLock"));
            controlLayer.setVisibility(GONE);
        } else {
            ivLock.setImageResource(getDrawableId("IcRoundLockOpen"));
            controlLayer.setVisibility(VISIBLE);
            startHideControlTimer();
        }
    }

    private void toggleControlVisibility() {
        if (isLocked)
            return;

        // Hiding also cancels the pending auto-hide; showing starts a new 3 s countdown.
        if (controlLayer.getVisibility() == VISIBLE) {
            controlLayer.setVisibility(GONE);
            cancelHideControlTimer();
        } else {
            controlLayer.setVisibility(VISIBLE);
            startHideControlTimer();
        }
    }

    /**
     * Despite the name, no dialog opens: each press steps to the next speed in the list and wraps
     * around at the end.
     */
    private void showSpeedDialog() {
        float[] speeds = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f };
        // Index 2 (1.0x) is the fallback when currentSpeed matches no entry, so such a speed moves
        // on to 1.25x.
        int currentIndex = 2;
        for (int i = 0; i < speeds.length; i++) {
            // Floats are compared within 0.01 rather than with ==.
            if (Math.abs(speeds[i] - currentSpeed) < 0.01f) {
                currentIndex = i;
                break;
            }
        }

        // 循环切换到下一个速度
        currentSpeed = speeds[(currentIndex + 1) % speeds.length];
        // Example: from 3.0x the index is 6, and (6 + 1) % 7 is 0, so the next speed is 0.5x.
        exoPlayer.setPlaybackParameters(new PlaybackParameters(currentSpeed));
        Toast.makeText(context, "倍速: " + currentSpeed + "x", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the loading layer and the centre icon change here. IDLE changes nothing, PAUSED hides the
     * loading layer, and COMPLETED leaves it as it was.
     */
    private void updatePlayState(int state) {
        switch (state) {
            case STATE_IDLE:
                break;
            case STATE_PREPARING:
            case STATE_BUFFERING:
                loadingLayer.setVisibility(VISIBLE);
                break;
            case STATE_PLAYING:
                loadingLayer.setVisibility(GONE);
                ivPlay.setImageResource(getDrawableId("IcRoundPause"));
                // The same flag as in the READY branch guards this call, so onPrepared still fires
                // at most once per source.
                if (callback != null && !preparedNotified) {
                    preparedNotified = true;
                    callback.onPrepared();
                }
                break;
            case STATE_PAUSED:
                loadingLayer.setVisibility(GONE);
                ivPlay.setImageResource(getDrawableId("IcRoundPlayArrow"));
                break;
            case STATE_COMPLETED:
                ivPlay.setImageResource(getDrawableId("IcRoundPlayArrow"));
                break;
            case STATE_ERROR:
                loadingLayer.setVisibility(GONE);
                ivPlay.setImageResource(getDrawableId("IcRoundRefresh"));
                break;
        }
    }

    // ==================== 数据更新任务 ====================

    private void startUpdateTask() {
        // The runnable reposts itself every 500 ms for the life of the view, until release()
        // clears the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped during a drag so the position the user is choosing is not overwritten.
                if (!isDragging && exoPlayer != null) {
                    long totalDuration = exoPlayer.getDuration();
                    // Unknown durations, which ExoPlayer reports as a negative value, leave the
                    // labels and duration untouched.
                    if (totalDuration > 0) {
                        duration = totalDuration;
                        tvTimeTotal.setText(formatTime(totalDuration));

                        long current = exoPlayer.getCurrentPosition();
                        tvTimeCurrent.setText(formatTime(current));
                        // Position as a percentage: 150000 ms of 600000 ms sets the bar to 25.
                        progressBar.setProgress((float) current * 100 / totalDuration);
                    }
                }
                handler.postDelayed(this, 500);
            }
        });
    }

    private void startHideControlTimer() {
        // Cancelling first keeps just one hide task pending, so each call restarts the full 3 s.
        cancelHideControlTimer();
        hideControlRunnable = () -> {
            // Checked again when the task runs, since a drag or lock may have started during the
            // wait.
            if (!isDragging && !isLocked) {
                controlLayer.setVisibility(GONE);
            }
        };
        hideControlHandler.postDelayed(hideControlRunnable, 3000);
    }

    private void cancelHideControlTimer() {
        if (hideControlRunnable != null) {
            hideControlHandler.removeCallbacks(hideControlRunnable);
            hideControlRunnable = null;
        }
    }

    // ==================== 公开 API ====================

    public void setVideoUrl(String url) {
        setVideoUrl(url, null);
    }

    public void setVideoUrl(String url, HashMap<String, String> headers) {
        // Null or empty URLs, or a released player, are ignored and change no state.
        if (exoPlayer == null || TextUtils.isEmpty(url))
            return;

        // Only http and https are accepted; other schemes set the error state and reach the error
        // listener before the current source is stopped.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            currentState = STATE_ERROR;
            updatePlayState(STATE_ERROR);
            if (errorListener != null) {
                errorListener.onError(new IllegalArgumentException("不支持的协议: " + url));
            }
            return;
        }

        // Stopping with reset clears the old source and position, and clearing preparedNotified
        // lets onPrepared fire again for the new source.
        exoPlayer.stop(true);
        preparedNotified = false;

        try {
            // The HTTP factory below uses the user agent "TVBox", 8 s connect and read timeouts,
            // and allows redirects between http and https.
            Uri uri = Uri.parse(url);

            // 构建 HTTP 数据源工厂
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                    "TVBox",
                    null,
                    8000,
                    8000,
                    true);

            // 设置请求头
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Each header goes into the factory's default request properties, so requests
                    // made through this factory carry it.
                    httpDataSourceFactory.getDefaultRequestProperties().set(entry.getKey(), entry.getValue());
                }
            }

            // Loads pass through the shared disk cache; FLAG_IGNORE_CACHE_ON_ERROR makes reads
            // fall back to the network after a cache error.
            CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(
                    videoCache,
                    httpDataSourceFactory,
                    CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

            // 根据 URL 类型选择数据源
            BaseMediaSource mediaSource;
            // HLS is chosen when m3u8 appears anywhere in the URL in any case, query string
            // included, for example .../index.M3U8?token=x; anything else loads as a progressive
            // file.
            if (url.contains(".m3u8") || url.toLowerCase().contains("m3u8")) {
                mediaSource = new HlsMediaSource.Factory(cacheDataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(uri);
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                        .createMediaSource(uri);
            }

            // Preparing and then setting playWhenReady starts playback as soon as enough data is
            // buffered.
            exoPlayer.prepare(mediaSource);
            exoPlayer.setPlayWhenReady(true);

        } catch (Exception e) {
            // Exceptions while building the source set the error state and reach the error
            // listener, but unlike player errors they show no toast.
            currentState = STATE_ERROR;
            updatePlayState(STATE_ERROR);
            if (errorListener != null) {
                errorListener.onError(e);
            }
        }
    }

    public void setVideoTitle(String title) {
        this.videoTitle = title;
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * start, pause and seekTo pass straight to the player and do nothing after release().
     */
    public void start() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public void seekTo(long positionMs) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(positionMs);
        }
    }

    public long getCurrentPosition() {
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Before the source is ready this may return ExoPlayer's negative unknown-duration value;
     * after release() it returns 0.
     */
    public long getDuration() {
        if (exoPlayer != null) {
            return exoPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Reflects playWhenReady, so it is true while buffering and after the end too.
     */
    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    /**
     * Frees the player and clears both handlers, which stops the polling loop and the auto-hide;
     * the static cache is left open.
     */
    public void release() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        handler.removeCallbacksAndMessages(null);
        hideControlHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the current source and position but keeps the player for a later setVideoUrl.
     */
    public void reset() {
        if (exoPlayer != null) {
            exoPlayer.stop(true);
        }
    }

    public View getRenderView() {
        return renderView;
    }

    // ==================== 回调设置 ====================

    public void setCallback(OnPlayerCallback callback) {
        this.callback = callback;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnNextEpisodeListener(OnNextEpisodeListener listener) {
        this.nextListener = listener;
    }

    // ==================== 接口定义 ====================

    public interface OnPlayerCallback {
        void onFullScreenToggle(boolean isFullscreen);

        /**
         * Fires once per source, on the first ready or playing state.
         */
        void onPrepared();

        void onBackClick();

        void onEnterPipMode();

        void openPipSettings();

        boolean canEnterPipMode();
    }

    public interface OnErrorListener {
        void onError(Exception e);
    }

    public interface OnNextEpisodeListener {
        /**
         * Checked before onNextEpisode; false shows a toast instead.
         */
        boolean hasNextEpisode();

        void onNextEpisode();
    }

    /**
     * Both listeners may stay null; each call site checks before use.
     */
    private OnErrorListener errorListener;
    private OnNextEpisodeListener nextListener;

    // ==================== 自定义进度条 ====================

    public static class CustomProgressBar extends View {
        private Context context;
        /**
         * Progress in percent, from 0 to 100.
         */
        private float progress = 0;
        /**
         * True between touch down and touch up; while set, setProgress calls from the polling loop
         * are ignored.
         */
        private boolean isDragging = false;
        private OnProgressChangeListener listener;

        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        public CustomProgressBar(Context context) {
            super(context);
            this.context = context;

            // 半透明背景轨道
            bgPaint.setColor(0x33CCCCCC);
            progressPaint.setColor(Theme.primary);
            thumbPaint.setColor(0xFFFFFFFF);

            // Touch x maps to a percent clamped to 0..100: on an 800 px wide bar, x = 200 gives
            // 25, and dragging past either end pins the value at 0 or 100.
            setOnTouchListener((v, event) -> {
                float x = event.getX();
                float newProgress = Math.max(0, Math.min(100, x / getWidth() * 100));

                // Down starts a drag and jumps to the touch point, move follows only during a
                // drag, and up or cancel reports the final value; other actions return false so
                // they are not consumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = true;
                        if (listener != null)
                            listener.onStartTrackingTouch();
                        updateProgress(newProgress);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isDragging) {
                            updateProgress(newProgress);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isDragging = false;
                        updateProgress(newProgress);
                        if (listener != null)
                            listener.onStopTrackingTouch(newProgress);
                        break;
                    default:
                        return false;
                }
                return true;
            });
        }

        /**
         * Each update is reported with fromUser set to true, since only the touch handling calls
         * this.
         */
        private void updateProgress(float newProgress) {
            progress = newProgress;
            invalidate();
            if (listener != null)
                listener.onProgressChanged(progress, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Nothing is drawn before the view has a size.
            if (w <= 0 || h <= 0)
                return;

            // The track is 3 dp tall and centred vertically; the filled part runs from the left
            // edge to the progress percentage of the width.
            int trackHeight = dp(3);
            int centerY = h / 2;

            // 背景轨道
            rect.set(0, centerY - trackHeight / 2, w, centerY + trackHeight / 2);
            canvas.drawRoundRect(rect, dp(2), dp(2), bgPaint);

            // 进度
            int progressWidth = (int) (w * progress / 100f);
            rect.set(0, centerY - trackHeight / 2, progressWidth, centerY + trackHeight / 2);
            canvas.drawRoundRect(rect, dp(2), dp(2), progressPaint);

            // 滑块
            int thumbWidth = dp(4);
            int thumbHeight = dp(10);
            // The 4 dp thumb is centred on the end of the filled track, so at 0 half of it lies
            // left of the view.
            int thumbLeft = progressWidth - thumbWidth / 2;
            int thumbTop = centerY - thumbHeight / 2;
            rect.set(thumbLeft, thumbTop, thumbLeft + thumbWidth, thumbTop + thumbHeight);
            canvas.drawRoundRect(rect, dp(1), dp(1), thumbPaint);
        }

        /**
         * Ignored during a drag so polling ticks don't pull the thumb away from the finger; unlike
         * updateProgress, it notifies no listener.
         */
        public void setProgress(float progress) {
            if (!isDragging) {
                this.progress = progress;
                invalidate();
            }
        }

        public void setOnProgressChangeListener(OnProgressChangeListener listener) {
            this.listener = listener;
        }

        private int dp(int dp) {
            // Same rounding as the outer class's dp, using the stored context.
            float density = context.getResources().getDisplayMetrics().density;
            return (int) (dp * density + 0.5f);
        }

        public interface OnProgressChangeListener {
            void onProgressChanged(float progress, boolean fromUser);

            void onStartTrackingTouch();

            void onStopTrackingTouch(float progress);
        }
    }
}
