/*
 * Wraps an ExoPlayer instance behind the IMediaPlayer interface; createPlayer returns it as an
 * ExoPlayerCore whose render view is a SurfaceView inside an AspectFrameLayout. setUrl resolves
 * the address, builds a file, progressive or HLS media source and prepares the player. Network
 * reads pass through one disk cache shared by every instance. ExoPlayer state callbacks are mapped
 * to the STATE_ constants, buffering is debounced, and the results are pushed to registered
 * listeners. Repeated stalls inside a time window enlarge the buffer durations and rebuild the
 * player at the same position, while a main-looper timer samples position and merges buffered
 * ranges once a second.
 */
package com.fentafen.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放器抽象接口（ExoPlayer）。
 */
public class MediaPlayerCore {

    private static final String TAG = "MediaPlayerCore";

    /**
     * Connect and read timeouts of 15 000 and 30 000 ms, handed to the HTTP data source factory
     * that every network source is built from.
     */
    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS    = 30 * 1000;

    /**
     * These defaults seed each ExoPlayerCore's buffer fields; checkWeakNetwork may later raise the
     * minimum to 45 000 ms and the start threshold to 8 000 ms.
     */
    public static final long DEFAULT_MIN_BUFFER_MS      = 30_000; // 最小缓冲 30 秒
    public static final long DEFAULT_MAX_BUFFER_MS      = 120_000; // 最大缓存 120 秒
    public static final long DEFAULT_PLAYBACK_BUFFER_MS = 5_000;  // 缓冲 5 秒即起播

    /**
     * Values sent through OnPlayerEventListener.onStateChanged. ERROR is -1, the same value as the
     * unset pendingBufferState, which is why the debounce runnable also checks for a non-negative
     * pending state.
     */
    public static final int STATE_IDLE             = 0;
    public static final int STATE_PREPARING        = 1;
    public static final int STATE_PREPARED         = 2;
    public static final int STATE_PLAYING          = 3;
    public static final int STATE_PAUSED           = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_BUFFERING        = 6;
    public static final int STATE_ERROR            = -1;

    /**
     * Contract the UI drives: set a URL, control playback, query position and buffering, and
     * receive state, error and size events through listeners.
     */
    public interface IMediaPlayer {

        interface OnPlayerEventListener {
            void onStateChanged(int state);
            void onBufferingUpdate(int percent);
            void onError(Exception e);
            void onVideoSizeChanged(int width, int height);
        }

        void setUrl(String url);
        void setUrl(String url, HashMap<String, String> headers);
        void setBufferTime(long minMs, long maxMs, long playbackMs);

        void start();
        void pause();
        void stop();
        void reset();
        void release();
        void seekTo(long positionMs);

        boolean isPlaying();
        long getCurrentPosition();
        long getDuration();

        /**
         * Returns [start, end] pairs in milliseconds of media that was seen buffered ahead of the
         * playhead during this stream.
         */
        List<long[]> getBufferedSegments();
        void clearBufferedSegments();
        int getBufferedPercentage();   // 缓冲进度 0~100
        long getBufferedPosition();    // 缓冲位置（毫秒绝对值）

        void setSpeed(float speed);
        void setVolume(float left, float right);

        void addOnPlayerEventListener(OnPlayerEventListener listener);
        void removeOnPlayerEventListener(OnPlayerEventListener listener);

        View getRenderView();
        void setRenderViewVisible(boolean visible);
        void setVideoScaleMode(int scaleMode);
    }

    /**
     * Values for setVideoScaleMode. Every mode other than FIT_VIDEO, FILL_SCREEN and CROP_FILL
     * fixes a width-to-height ratio in applyScaleMode; for example, 16_9 gives 16/9 ≈ 1.778.
     */
    public static final int SCALE_MODE_FIT_VIDEO = 0;
    public static final int SCALE_MODE_FILL_SCREEN = 1;
    public static final int SCALE_MODE_4_3 = 2;
    public static final int SCALE_MODE_16_9 = 3;
    public static final int SCALE_MODE_16_10 = 4;
    public static final int SCALE_MODE_1_1 = 5;
    public static final int SCALE_MODE_21_9 = 6;
    public static final int SCALE_MODE_32_9 = 7;
    public static final int SCALE_MODE_CROP_FILL = 8;

    enum PlayerType {
    }

    /**
     * Always returns a new ExoPlayerCore; its constructor already builds the player and the render
     * view, so getRenderView can be called straight away.
     */
    public static IMediaPlayer createPlayer(Context context) {
        return new ExoPlayerCore(context);
    }

    /**
     * ExoPlayer 实现。
     */
    public static class ExoPlayerCore implements IMediaPlayer {

        // ==== 弱网检测相关 ====
        private static final int DEFAULT_REBUFFER_MIN_MS = 5_000;
        private static final int REBUFFER_THRESHOLD = 3;           // 30秒内卡顿3次
        private static final int REBUFFER_WINDOW_MS = 30_000;      // 检测窗口 30秒

        // ==== 磁盘缓存配置 ====
        private static final long MAX_CACHE_BYTES = 256 * 1024 * 1024L; // 256MB
        private static final long MAX_CACHE_AGE_MS = 24 * 60 * 60 * 1000L; // 缓存过期 24小时（到时删除，腾出空间给新视频）
        private static SimpleCache videoCache = null; // 全局唯一缓存实例（单例）

        private Context             context;
        /**
         * Replaced on every rebuild and set to null by release and onPlayerError. setUrl rebuilds
         * it through ensurePlayer, while the other public methods check for null and do nothing or
         * return 0.
         */
        private SimpleExoPlayer     exoPlayer;
        /**
         * Created in the first initPlayer and reused by every later build, so the view handed out
         * by getRenderView stays the same object across errors and rebuilds.
         */
        private SurfaceView         surfaceView;    // 内置 SurfaceView（fallback）
        private AspectFrameLayout   renderContainer; // 比例容器

        private List<OnPlayerEventListener> listeners = new ArrayList<>();
        /**
         * Last state reported to listeners; each newly mapped state is compared with it so that a
         * repeat is not sent twice.
         */
        private int     currentState        = STATE_IDLE;
        /**
         * True from setUrl until the first READY or an error. While it is set, BUFFERING is
         * reported as PREPARING and is not counted as a stall.
         */
        private boolean isPreparing         = false;
        /**
         * Last reported video size in pixels. While it is zero, FIT_VIDEO and CROP_FILL use ratio
         * 0 and the surface fills the container.
         */
        private int     videoWidth          = 0;
        private int     videoHeight         = 0;
        private int     currentScaleMode    = SCALE_MODE_FIT_VIDEO;

        /**
         * The resolved playback address; recreatePlayerWithNewLoadControl uses it to rebuild the
         * source, and reset clears it.
         */
        private String  currentUrl          = null;
        private long    pendingSeek         = -1;
        private HashMap<String, String> currentHeaders = null;

        // 缓冲与重建优化
        private long minBufferMs = DEFAULT_MIN_BUFFER_MS;
        private long maxBufferMs = DEFAULT_MAX_BUFFER_MS;
        private long playbackBufferMs = DEFAULT_PLAYBACK_BUFFER_MS;
        // 定期记录的最新播放位置
        private long lastKnownPosition = 0;
        /**
         * Drives the once-a-second position and buffered-range sampling started in initPlayer.
         */
        private Handler positionHandler = new Handler(Looper.getMainLooper());
        /**
         * Set by release so the sampling timer stops reposting; ensurePlayer clears it when a new
         * player is built.
         */
        private boolean isReleased = false;
        // 多段缓冲缓存（起始位置， 结束位置），单位：毫秒
        private final List<long[]> bufferedSegments = new ArrayList<>();

        // 缓冲状态去抖定时器
        private static final long BUFFER_STATE_DEBOUNCE_MS = 800;
        // 缓冲状态去抖处理器，用于对短时缓冲变化进行防抖
        private Handler bufferDebounceHandler = new Handler(Looper.getMainLooper());
        // 待切换为的缓冲状态（用于debounce）
        private int pendingBufferState = -1;
        // 当前正在执行的防抖任务
        private Runnable bufferDebounceRunnable = null;

        // ==== 弱网检测 ====
        private int recentRebufferCount = 0;
        /**
         * Wall-clock time of the last counted stall. It starts at 0, so the first stall always
         * falls outside the window and restarts the count.
         */
        private long lastRebufferTimeMs = 0;
        private Handler weakNetworkHandler = new Handler(Looper.getMainLooper());

        /**
         * Cache setup comes before the player because buildMediaSource reads the static videoCache
         * for every network source.
         */
        public ExoPlayerCore(Context context) {
            this.context = context;
            // 初始化磁盘缓存（单例，全局唯一）
            initDiskCache(context);
            initPlayer();
        }

        /**
         * 初始化磁盘缓存（全局单例）
         */
        private static synchronized void initDiskCache(Context context) {
            // Only the first constructor creates the SimpleCache and later instances reuse it; the
            // method is synchronized, so two threads cannot both see null and create one each.
            if (videoCache == null) {
                File cacheDir = new File(context.getCacheDir(), "exo_video_cache");
                // LRU eviction caps the folder at 256 × 1024 × 1024 = 268 435 456 bytes by
                // dropping the least recently used spans as new data is written.
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES);
                videoCache = new SimpleCache(cacheDir, evictor);
            }
            // 缓存超过上限时，会自动使用LRU策略清理最旧的缓存，给新视频腾出空间
            // 同时清理过期缓存（超过24小时未访问的）
            cleanExpiredCache();
        }

        /**
         * 清理已过期（超过24小时未访问）的缓存块，释放磁盘空间
         */
        private static void cleanExpiredCache() {
            if (videoCache == null) return;
            try {
                long now = System.currentTimeMillis();
                for (String key : videoCache.getKeys()) {
                    java.util.NavigableSet<CacheSpan> spans = videoCache.getCachedSpans(key);
                    for (CacheSpan span : spans) {
                        // A span is removed when its last touch is more than 86 400 000 ms (24 h)
                        // before now; spans with a zero or negative timestamp are left alone. Any
                        // exception ends the sweep silently, and the sweep runs on every
                        // construction, not only the first.
                        if (span.lastTouchTimestamp > 0 && (now - span.lastTouchTimestamp) > MAX_CACHE_AGE_MS) {
                            videoCache.removeSpan(span);
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Builds the LoadControl from the three instance buffer fields plus a fixed 5 000 ms
         * threshold for resuming after a stall. A byte target of -1 lets ExoPlayer derive the byte
         * budget from the selected tracks, and prioritizing time keeps loading until the minimum
         * duration is buffered even when that budget is reached.
         */
        private LoadControl createLoadControl() {
            DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            (int) minBufferMs,
                            (int) maxBufferMs,
                            (int) playbackBufferMs,
                            DEFAULT_REBUFFER_MIN_MS
                    )
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true);
            return builder.createDefaultLoadControl();
        }

        /**
         * 用新的 LoadControl 重建播放器（用于缓冲策略切换）
         */
        private void recreatePlayerWithNewLoadControl() {
            // Does nothing after release, or once an error has cleared the player.
            if (exoPlayer == null || isReleased) return;
            // Play intent and position are read before release, since the released instance no
            // longer reports them.
            boolean playWhenReady = exoPlayer.getPlayWhenReady();
            long pos = exoPlayer.getCurrentPosition();
            
            exoPlayer.release();
            
            // The new instance is built the same way as in initPlayer but with the updated buffer
            // durations. The old listeners went with the released player, so setupPlayerListeners
            // must run again.
            ExoTrackSelection.Factory videoTrackFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackFactory);
            LoadControl loadControl = createLoadControl();
            
            exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            // Reattaching the same SurfaceView keeps the container already handed to the UI
            // showing video.
            exoPlayer.setVideoSurfaceView(surfaceView);
            setupPlayerListeners();

            // With no URL set, the new player is left idle. Otherwise the source is rebuilt with
            // currentUrl as both address and referer, and playback resumes at the saved position;
            // a position of 0 skips the seek.
            if (currentUrl != null) {
                MediaSource mediaSource = buildMediaSource(currentUrl, currentUrl, currentHeaders);
                exoPlayer.prepare(mediaSource);
                if (pos > 0) exoPlayer.seekTo(pos);
                exoPlayer.setPlayWhenReady(playWhenReady);
            }
        }

        /**
         * 检测弱网状态：短时间内频繁卡顿
         */
        private void checkWeakNetwork() {
            // Called for each stall reported after preparation. Example: stalls at 0 s, 10 s and
            // 20 s give counts 1, 2 and 3. The third reaches REBUFFER_THRESHOLD, so the default 5
            // 000 ms start buffer becomes 8 000, the 30 000 ms minimum becomes 45 000, and the
            // player is rebuilt. A stall 31 s after the previous one restarts the count at 1.
            long now = System.currentTimeMillis();
            // 如果距离上次卡顿超过窗口时间，重置计数
            if ((now - lastRebufferTimeMs) > REBUFFER_WINDOW_MS) {
                recentRebufferCount = 0;
            }
            recentRebufferCount++;
            lastRebufferTimeMs = now;

            // 第三次卡顿时视为弱网
            if (recentRebufferCount >= REBUFFER_THRESHOLD) {
                // Once the start buffer is 8 000 ms or more, later bursts of stalls only reset the
                // counter. The enlargement therefore does not repeat unless setBufferTime sets a
                // lower start buffer again, and the maximum buffer is never changed here.
                if (playbackBufferMs < 8_000) {
                    // 弱网：增大缓冲策略
                    playbackBufferMs = 8_000;
                    if (minBufferMs < 45_000) {
                        minBufferMs = 45_000;
                    }
                    recreatePlayerWithNewLoadControl();
                }
                recentRebufferCount = 0; // 重置计数
            }
        }

        private void initPlayer() {
            // Builds a fresh player; called from the constructor and from ensurePlayer after
            // release or an error.
            ExoTrackSelection.Factory videoTrackFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackFactory);
            
            // 创建 LoadControl
            LoadControl loadControl = createLoadControl();
            
            exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            // 注册无操作的元数据输出
            try {
                exoPlayer.addMetadataOutput(new MetadataOutput() {
                    @Override
                    public void onMetadata(Metadata metadata) {
                        // 忽略元数据
                    }
                });
            } catch (Exception ignore) {}

            // 使用内置 SurfaceView 作为渲染层，并包裹在一个自定义的 ViewGroup 中以支持比例适配
            if (surfaceView == null) {
                // The render view is created only on the first build. The surface uses the media
                // overlay layer rather than the top layer, so it sits above other video surfaces
                // but behind the window's own views.
                surfaceView = new SurfaceView(context);
                surfaceView.setZOrderOnTop(false);
                surfaceView.setZOrderMediaOverlay(true);
                // create SurfaceView and attach to player
                exoPlayer.setVideoSurfaceView(surfaceView);
                // 创建可控比例的容器，并将 SurfaceView 添加进去
                renderContainer = new AspectFrameLayout(context);
                // The container keeps the screen awake only while the state callbacks, start or
                // setUrl turn it on; it starts off.
                renderContainer.setKeepScreenOn(false);
                renderContainer.addView(surfaceView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                // 已有 surfaceView，直接绑定
                exoPlayer.setVideoSurfaceView(surfaceView);
            }
            // 启动定期位置同步，记录最新播放位置
            positionHandler.removeCallbacksAndMessages(null);
            // Any older timer is removed first so repeated builds do not stack several. Each tick
            // records the position only in READY, refreshes buffered ranges whenever a player
            // exists, and reposts itself every 1 000 ms until release.
            positionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isReleased) return;
                    if (exoPlayer != null) {
                        if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
                            lastKnownPosition = exoPlayer.getCurrentPosition();
                        }
                        // 在同步位置时也更新缓冲分段
                        updateBufferedSegments();
                    }
                    if (!isReleased) positionHandler.postDelayed(this, 1000);
                }
            }, 1000);
            // Listeners are attached last, once the surface is set, and must be attached again
            // after every later build.
            setupPlayerListeners();
        }

        /**
         * Rebuilds only when the player is null, and clears isReleased so the new sampling timer
         * keeps reposting.
         */
        private void ensurePlayer() {
            if (exoPlayer == null) {
                isReleased = false;
                initPlayer();
            }
        }

        /**
         * Attaches the state and video listeners to the current player. This is needed after every
         * build because listeners do not move to a new instance.
         */
        private void setupPlayerListeners() {
            if (exoPlayer == null) return;

            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    int mapped = STATE_IDLE;
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            mapped = STATE_IDLE;
                            break;
                        case Player.STATE_BUFFERING:
                            // During preparation the initial load counts as PREPARING, not as a
                            // stall; only later buffering is reported as BUFFERING and fed to
                            // checkWeakNetwork.
                            mapped = isPreparing ? STATE_PREPARING : STATE_BUFFERING;
                            if (!isPreparing) {
                                // 检测弱网：短时间内多次缓冲
                                checkWeakNetwork();
                            }
                            break;
                        case Player.STATE_READY:
                            // The first READY after setUrl ends preparation and reports PLAYING
                            // without looking at play intent, which setUrl set to true before
                            // prepare. Later READY events report PLAYING or PAUSED from the
                            // current play intent.
                            if (isPreparing) {
                                isPreparing = false;
                                mapped = STATE_PLAYING;
                            } else {
                                mapped = playWhenReady ? STATE_PLAYING : STATE_PAUSED;
                            }
                            break;
                        case Player.STATE_ENDED:
                            mapped = STATE_PLAYBACK_COMPLETED;
                            break;
                        default:
                            mapped = STATE_IDLE;
                    }

                    // 对缓冲状态做去抖：短时间内反复抖动则延迟更新
                    if (mapped == STATE_BUFFERING) {
                        // 取消可能存在的先前缓冲任务，重新排队去抖
                        if (bufferDebounceRunnable != null) bufferDebounceHandler.removeCallbacks(bufferDebounceRunnable);
                        // 如果当前已在缓冲状态，不需要再发通知
                        if (currentState == STATE_BUFFERING) return;
                        // 记录待切换状态
                        pendingBufferState = STATE_BUFFERING;
                        // BUFFERING reaches listeners only if it is still pending 800 ms later.
                        // Example: while PLAYING, BUFFERING arrives and READY follows 300 ms
                        // later. The READY branch removes this runnable, and READY maps to
                        // PLAYING, which equals currentState, so listeners hear nothing about the
                        // short stall. The early return above also skips the screen-on update.
                        bufferDebounceRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // 仅在新状态仍与当前不同时才通知
                                if (currentState != pendingBufferState && pendingBufferState >= 0) {
                                    // The pending state is still compared with the current one,
                                    // because a non-buffering event may have changed currentState
                                    // in the meantime.
                                    currentState = pendingBufferState;
                                    notifyStateChanged(currentState);
                                }
                                bufferDebounceRunnable = null;
                            }
                        };
                        bufferDebounceHandler.postDelayed(bufferDebounceRunnable, BUFFER_STATE_DEBOUNCE_MS);
                    } else {
                        // 非缓冲状态，取消任何待发送的缓冲去抖任务并立即通知状态变更
                        bufferDebounceHandler.removeCallbacksAndMessages(null);
                        // A non-buffering state is applied at once and clears any pending
                        // buffering, so a late runnable cannot overwrite it.
                        bufferDebounceRunnable = null;
                        pendingBufferState = -1;
                        if (currentState != mapped) {
                            currentState = mapped;
                            notifyStateChanged(currentState);
                        }
                    }
                    // 复位屏幕常亮控制（当处于缓冲/播放状态时保持常亮）
                    if (renderContainer != null) {
                        // The screen stays on while preparing, buffering or playing; paused,
                        // completed, idle and error turn it off.
                        boolean keepOn = (mapped == STATE_PLAYING || mapped == STATE_BUFFERING || mapped == STATE_PREPARING || mapped == STATE_PREPARED);
                        renderContainer.setKeepScreenOn(keepOn);
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    String detail = "onPlayerError: type=" + error.type + " url=" + currentUrl + " msg=" + error.getMessage();
                    isPreparing = false;
                    // 清理所有待处理的缓冲去抖任务，避免错误后状态回退
                    bufferDebounceHandler.removeCallbacksAndMessages(null);
                    bufferDebounceRunnable = null;
                    // 先清理播放器实例，确保 UI 层可以清理资源并重新初始化
                    if (exoPlayer != null) {
                        // The failed player is released and nulled before listeners are told, so
                        // the next setUrl builds a new one through ensurePlayer. The sampling
                        // timer keeps ticking but finds the player null.
                        try { exoPlayer.release(); } catch (Exception ignored) {}
                        exoPlayer = null;
                    }
                    // ERROR bypasses the debounce and is sent directly, followed by the exception
                    // itself to each listener.
                    currentState = STATE_ERROR;
                    // 立即同步错误状态，确保 UI 能及时清理（禁止被去抖阻塞）
                    notifyStateChanged(STATE_ERROR);
                    for (OnPlayerEventListener l : listeners) {
                        l.onError(error);
                    }
                    // 错误时取消保持常亮
                    if (renderContainer != null) renderContainer.setKeepScreenOn(false);
                }
            });

            exoPlayer.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height,
                                               int unappliedRotationDegrees,
                                               float pixelWidthHeightRatio) {
                    // The size is stored before applyScaleMode so FIT_VIDEO and CROP_FILL can
                    // derive the ratio, for example 1920×1080 gives 1.778; fixed-ratio modes are
                    // left unchanged.
                    videoWidth = width;
                    videoHeight = height;
                    for (OnPlayerEventListener l : listeners) {
                        l.onVideoSizeChanged(width, height);
                    }
                    if (currentScaleMode == SCALE_MODE_FIT_VIDEO || currentScaleMode == SCALE_MODE_CROP_FILL) applyScaleMode();
                }

                @Override
                public void onRenderedFirstFrame() {
                    // 不需要额外操作
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    // Surface 尺寸变化不需要额外处理
                }
            });
        }

        /**
         * Only stores the values without range checks. They are read when initPlayer or a
         * weak-network rebuild next builds a LoadControl, so a running player keeps its current
         * buffers.
         */
        @Override
        public void setBufferTime(long minBufferMs, long maxBufferMs, long playbackBufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.playbackBufferMs = playbackBufferMs;
        }

        /**
         * 判断是否为本地文件 URL
         */
        private boolean isLocalFile(String url) {
            if (url == null) {
                return false;
            }

            return url.startsWith("file://") ||
                    url.startsWith("/storage/") ||
                    url.startsWith("/data/") ||
                    url.startsWith("/sdcard/") ||
                    url.startsWith("/mnt/");
        }

        @Override
        public void setUrl(String url) {
            setUrl(url, null);
        }

        @Override
        public void setUrl(String url, HashMap<String, String> headers) {
            // Null or empty URLs return without touching state, player or listeners.
            if (url == null || url.isEmpty()) {
                return;
            }
            // The player may have been cleared by an error or release, so it is rebuilt before
            // use. stop(false) halts the previous source without resetting the player.
            ensurePlayer();
            try { exoPlayer.stop(false); } catch (Exception ignore) {}
            // 如果 url 是本地代理（127.0.0.1/localhost，非 file://、非 m3u8）并带有 query 参数 url/v/play 携带真实 URL，则尝试提取。
            // 优先级：play > v > url
            String playUrl = null;
            try {
                // Later assignments win, which gives the priority stated above. With no usable
                // parameter, the proxy address itself is played, and any parse failure also falls
                // back to the given URL.
                if (!isLocalFile(url) && !isHlsUrl(url) && (url.contains("127.0.0.1") || url.contains("localhost"))) {
                    Uri uri = Uri.parse(url);
                    playUrl = uri.getQueryParameter("url");
                    String alt = uri.getQueryParameter("v");
                    String alt2 = uri.getQueryParameter("play");
                    if (playUrl == null || playUrl.isEmpty()) playUrl = url;
                    if (alt != null && !alt.isEmpty()) playUrl = alt;
                    if (alt2 != null && !alt2.isEmpty()) playUrl = alt2;
                } else {
                    playUrl = url;
                }
            } catch (Exception e) {
                playUrl = url;
            }
            // 非本地文件且不是 http/https 协议，直接报错
            if (!isLocalFile(url) && !playUrl.startsWith("http://") && !playUrl.startsWith("https://")) {
                // The local-file test uses the given URL, but the scheme test uses the resolved
                // one. A rejected address is reported as STATE_ERROR followed by onError, while
                // currentUrl keeps its earlier value.
                String msg = "不支持协议:" + playUrl;
                currentState = STATE_ERROR;
                notifyStateChanged(STATE_ERROR);
                for (OnPlayerEventListener l : listeners) {
                    l.onError(new IllegalArgumentException(msg));
                }
                return;
            }
            currentUrl = playUrl;
            currentHeaders = headers;
            isPreparing = true;
            currentState = STATE_PREPARING;

            notifyStateChanged(STATE_PREPARING);
            // Stall counters and buffered ranges are cleared so history from the previous stream
            // does not count toward the new one.
            recentRebufferCount = 0;
            lastRebufferTimeMs = 0;
            clearBufferedSegments();
            // 准备播放时保持屏幕常亮
            if (renderContainer != null) renderContainer.setKeepScreenOn(true);

            // The original, unresolved URL is passed as referer, so a proxied stream sends the
            // proxy address as Referer unless the headers supply one.
            MediaSource mediaSource = buildMediaSource(playUrl, url, currentHeaders);

            // Play intent is set before prepare, so playback starts as soon as READY arrives.
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare(mediaSource);
        }

        /**
         * 判断是否为 m3u8 流式协议 url
         */
        private boolean isHlsUrl(String url) {
            if (url == null) return false;
            // Case-insensitive substring match, so .m3u8 anywhere in the address, including inside
            // a query value, selects the HLS source.
            String lower = url.toLowerCase();
            return lower.contains(".m3u8") || lower.contains("/m3u8/") || lower.contains("m3u8?");
        }

        /**
         * 直接调用带 headers 的方法并传入 null headers
         */
        private MediaSource buildMediaSource(String url, String referer) {
            return buildMediaSource(url, referer, null);
        }

        /**
         * 构建媒体数据源，支持 HTTP 请求头、localhost 代理、user-agent
         * 允许传入自定义 headers，自动覆盖默认伪装头。
         */
        private MediaSource buildMediaSource(String url, String referer, HashMap<String, String> customHeaders) {
            // Local files are read straight from disk through a progressive source; network
            // sources get a header set and go through the shared disk cache.
            Uri uri = Uri.parse(url);

            // 本地文件
            if (isLocalFile(url)) {
                DataSource.Factory fileDataSourceFactory = new FileDataSourceFactory();
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                return new ProgressiveMediaSource.Factory(fileDataSourceFactory, extractorsFactory)
                        .createMediaSource(uri);
            }

            // Decided from the address actually played. A localhost proxy gets only Accept and
            // Connection, while other hosts get the full browser-style set including Referer and
            // Origin.
            boolean isLocalhostProxy = url.contains("127.0.0.1") || url.contains("localhost");

            // 优先用用户 headers 覆盖
            String ua = "Mozilla/5.0 (Linux; Android 14; V2204) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36";
            // User-Agent and Referer from the caller replace the defaults, matched by
            // case-insensitive name. Other headers with a non-null name and value are kept here
            // for later.
            HashMap<String, String> finalHeaders = new HashMap<>();
            if (customHeaders != null && !customHeaders.isEmpty()) {
                for (Map.Entry<String, String> e : customHeaders.entrySet()) {
                    String k = e.getKey();
                    String v = e.getValue();
                    if (k == null || v == null) continue;
                    if ("User-Agent".equalsIgnoreCase(k)) {
                        ua = v;
                    } else if ("Referer".equalsIgnoreCase(k)) {
                        referer = v;
                    } else {
                        finalHeaders.put(k, v);
                    }
                }
            }

            // The arguments are the user agent, no transfer listener, the two timeouts, and true
            // to allow redirects between http and https.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                ua, null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS, true
            );

            // Headers set on these default properties apply to every request from data sources
            // this factory creates.
            HttpDataSource.RequestProperties requestProperties = httpDataSourceFactory.getDefaultRequestProperties();
            if (isLocalhostProxy) {
                requestProperties.set("Accept", "*/*");
                requestProperties.set("Connection", "keep-alive");
            } else {
                requestProperties.set("Referer", referer);
                requestProperties.set("Origin", referer);
                requestProperties.set("X-Requested-With", "XMLHttpRequest");
                requestProperties.set("Accept", "*/*");
                requestProperties.set("Accept-Language", "zh-CN,zh;q=0.9");
                requestProperties.set("Connection", "keep-alive");
                requestProperties.set("Cache-Control", "no-cache");
            }
            // 追加用户自定义 headers（除 User-Agent）
            for (Map.Entry<String, String> e : finalHeaders.entrySet()) {
                // Applied after the defaults, so a caller header with the same name, such as
                // Accept, replaces the default value.
                String k = e.getKey();
                String v = e.getValue();
                if (k != null && v != null && !"User-Agent".equalsIgnoreCase(k)) {
                    requestProperties.set(k, v);
                }
            }

            // m3u8 使用 HLS 源
            if (isHlsUrl(url)) {
                // FLAG_IGNORE_CACHE_ON_ERROR sends reads to the network when the cache fails,
                // instead of failing playback. Chunkless preparation lets HLS prepare from the
                // playlist alone when it declares enough format information.
                CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(
                    videoCache,
                    httpDataSourceFactory,
                    CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
                );
                return new HlsMediaSource.Factory(cacheDataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(uri);
            }

            // 普通视频文件（http）
            CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(
                videoCache,
                httpDataSourceFactory,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
            );
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // Plain http media takes the same cached path, with the extractor chosen from the
            // stream content.
            return new ProgressiveMediaSource.Factory(cacheDataSourceFactory, extractorsFactory)
                    .createMediaSource(uri);
        }

        @Override
        public void start() {
            // Only changes play intent; listeners learn of the resulting state when ExoPlayer
            // reports it.
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
                if (renderContainer != null) renderContainer.setKeepScreenOn(true);
            }
        }

        @Override
        public void pause() {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
                if (renderContainer != null) renderContainer.setKeepScreenOn(false);
            }
        }

        @Override
        public void stop() {
            if (exoPlayer != null) {
                // Unlike reset, this keeps currentUrl, headers and counters, so the stop does not
                // forget which stream was loaded.
                exoPlayer.stop();
                if (renderContainer != null) renderContainer.setKeepScreenOn(false);
            }
        }

        @Override
        public void reset() {
            if (exoPlayer != null) {
                // stop(true) also clears ExoPlayer's source and position. currentState becomes
                // IDLE without any event to listeners, and nothing happens at all while the player
                // is null.
                try { exoPlayer.stop(true); } catch (Exception ignore) {}
                currentUrl = null;
                currentHeaders = null;
                currentState = STATE_IDLE;
                isPreparing = false;
                pendingSeek = -1;
                recentRebufferCount = 0;
                lastKnownPosition = 0;
                clearBufferedSegments();
                if (renderContainer != null) renderContainer.setKeepScreenOn(false);
            }
        }

        @Override
        public void release() {
            // isReleased is set first so an already queued sampling tick returns at once. The
            // render container is kept, so a later setUrl can rebuild the player onto the same
            // view.
            isReleased = true;
            // 停止位置同步定时器
            positionHandler.removeCallbacksAndMessages(null);
            // 取消所有缓冲去抖任务
            bufferDebounceHandler.removeCallbacksAndMessages(null);
            // 取消弱网检测任务
            weakNetworkHandler.removeCallbacksAndMessages(null);
            if (renderContainer != null) renderContainer.setKeepScreenOn(false);
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
        }

        @Override
        public void seekTo(long positionMs) {
            if (exoPlayer != null) exoPlayer.seekTo(positionMs);
        }

        @Override
        public boolean isPlaying() {
            // True only when play intent and READY both hold, so buffering with play intent counts
            // as not playing.
            return exoPlayer != null && exoPlayer.getPlayWhenReady()
                    && exoPlayer.getPlaybackState() == Player.STATE_READY;
        }

        @Override
        public long getCurrentPosition() {
            // This getter and the three below return 0 while no player exists.
            return exoPlayer != null ? exoPlayer.getCurrentPosition() : 0;
        }

        @Override
        public long getDuration() {
            return exoPlayer != null ? exoPlayer.getDuration() : 0;
        }

        @Override
        public int getBufferedPercentage() {
            return exoPlayer != null ? exoPlayer.getBufferedPercentage() : 0;
        }

        @Override
        public long getBufferedPosition() {
            return exoPlayer != null ? exoPlayer.getBufferedPosition() : 0;
        }

        @Override
        public List<long[]> getBufferedSegments() {
            synchronized (bufferedSegments) {
                // The list is copied under the lock so callers can iterate it while the timer adds
                // ranges.
                return new ArrayList<>(bufferedSegments);
            }
        }

        @Override
        public void clearBufferedSegments() {
            synchronized (bufferedSegments) {
                bufferedSegments.clear();
            }
        }

        /**
         * Records the range from the playhead to the buffered end at each timer tick. Ranges that
         * grow tick by tick merge into one, and separate ranges remain when playback jumps past
         * the buffered end.
         */
        private void updateBufferedSegments() {
            if (exoPlayer == null) return;
            long current = exoPlayer.getCurrentPosition();
            long buffered = exoPlayer.getBufferedPosition();
            // Nothing is added when no data lies ahead of the playhead.
            if (buffered <= current) return;
            synchronized (bufferedSegments) {
                bufferedSegments.add(new long[]{current, buffered});
                mergeBufferedSegments();
            }
        }

        /**
         * Runs with the bufferedSegments lock held by the caller. It sorts by start and folds a
         * range into its predecessor when it begins at most 1 000 ms after the predecessor ends.
         * Example: [0,5000], [5500,9000] and [20000,25000] give [0,9000] and [20000,25000], since
         * 5500 ≤ 6000 but 20000 > 10000.
         */
        private void mergeBufferedSegments() {
            if (bufferedSegments.size() <= 1) return;
            bufferedSegments.sort((a, b) -> Long.compare(a[0], b[0]));
            List<long[]> merged = new ArrayList<>();
            long[] current = bufferedSegments.get(0);
            for (int i = 1; i < bufferedSegments.size(); i++) {
                long[] next = bufferedSegments.get(i);
                // 间隔不超过 1 秒的分段合并
                if (next[0] <= current[1] + 1000) {
                    // The max keeps a contained range from shrinking the end; [0,9000] with
                    // [2000,4000] stays [0,9000]. The kept array is extended in place.
                    current[1] = Math.max(current[1], next[1]);
                } else {
                    merged.add(current);
                    current = next;
                }
            }
            merged.add(current);
            bufferedSegments.clear();
            bufferedSegments.addAll(merged);
        }

        @Override
        public void setSpeed(float speed) {
            if (exoPlayer != null) {
                try {
                    // This constructor keeps pitch at 1. Any exception is dropped and the previous
                    // speed stays in effect.
                    exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void setVolume(float left, float right) {
            if (exoPlayer != null) {
                // ExoPlayer takes one volume, so the two channels are averaged; 1.0 and 0.0 give
                // 0.5.
                exoPlayer.setVolume((left + right) / 2f);
            }
        }

        @Override
        public void addOnPlayerEventListener(OnPlayerEventListener listener) {
            // Null and already registered listeners are ignored, so each listener receives each
            // event at most once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeOnPlayerEventListener(OnPlayerEventListener listener) {
            listeners.remove(listener);
        }

        /**
         * Returns the container rather than the SurfaceView, because the container places the
         * surface for the scale mode.
         */
        @Override
        public View getRenderView() {
            // 返回自定义容器（AspectFrameLayout）给上层嵌入
            return renderContainer;
        }

        @Override
        public void setRenderViewVisible(boolean visible) {
            // GONE removes the views from layout, not just from sight.
            if (renderContainer != null) renderContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (surfaceView != null) surfaceView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setVideoScaleMode(int scaleMode) {
            // An unchanged mode returns early, so the same mode is only applied again after a
            // video size change.
            if (currentScaleMode == scaleMode) return;
            currentScaleMode = scaleMode;
            applyScaleMode();
        }

        private void applyScaleMode() {
            if (renderContainer == null) return;
            // FILL_SCREEN uses ratio 0, which stretches the surface over the whole container
            // whatever the video shape.
            if (currentScaleMode == SCALE_MODE_FILL_SCREEN) {
                renderContainer.setAspectRatio(0);
                renderContainer.setCropFill(false);
                return;
            }
            float ratio = 0;
            boolean cropFill = false;
            switch (currentScaleMode) {
                case SCALE_MODE_4_3: ratio = 4.0f / 3.0f; break;
                case SCALE_MODE_16_9: ratio = 16.0f / 9.0f; break;
                case SCALE_MODE_16_10: ratio = 16.0f / 10.0f; break;
                case SCALE_MODE_1_1: ratio = 1.0f; break;
                case SCALE_MODE_21_9: ratio = 21.0f / 9.0f; break;
                case SCALE_MODE_32_9: ratio = 32.0f / 9.0f; break;
                case SCALE_MODE_CROP_FILL:
                    // CROP_FILL without a known size keeps ratio 0, so it fills the container just
                    // as FILL_SCREEN does.
                    if (videoWidth > 0 && videoHeight > 0) ratio = (float) videoWidth / videoHeight;
                    cropFill = true;
                    break;
                case SCALE_MODE_FIT_VIDEO:
                default:
                    if (videoWidth > 0 && videoHeight > 0) ratio = (float) videoWidth / videoHeight;
                    break;
            }
            // Each setter calls requestLayout, so the container is laid out again with both new
            // values.
            renderContainer.setCropFill(cropFill);
            renderContainer.setAspectRatio(ratio);
        }

        private void notifyStateChanged(int state) {
            // Called synchronously from the ExoPlayer callbacks, the debounce runnable and setUrl.
            for (OnPlayerEventListener l : listeners) {
                l.onStateChanged(state);
            }
        }
    }

    /**
     * FrameLayout that measures normally, then lays out its first child as a centred rectangle of
     * the target ratio. That rectangle either fits inside the container or covers it and overhangs
     * on two sides.
     */
    public static class AspectFrameLayout extends FrameLayout {

        /**
         * Width-to-height ratio; 0 or less makes the child fill the container.
         */
        private float targetAspectRatio = 0;
        private boolean cropFill = false;

        public AspectFrameLayout(Context context) {
            super(context);
        }

        /**
         * 设置目标宽高比
         * @param ratio 宽高比（例如 16/9），0 表示填满容器
         */
        public void setAspectRatio(float ratio) {
            this.targetAspectRatio = ratio;
            requestLayout();
        }

        /**
         * 设置是否裁剪填充（CROP）。若为 true 则保证视频内容填满容器，可能裁剪边缘。
         */
        public void setCropFill(boolean crop) {
            this.cropFill = crop;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measurement is left to FrameLayout, and the child's bounds change only in onLayout.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // 子视图实际尺寸将在 onLayout 中调整以保证比例
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // 只负责将子 View 布局为符合比例的区域
            int viewWidth = r - l;
            int viewHeight = b - t;

            // With no child there is nothing to place; only the first child is ever positioned.
            if (getChildCount() == 0) return;
            View child = getChildAt(0); // 将仅调整第一个子视图（SurfaceView）

            // 计算目标区域（居中）
            float viewRatio = (float) viewWidth / (float) viewHeight;
            // Example: container 1080×1920 with target 16/9 ≈ 1.778, so viewRatio 0.5625 is
            // smaller. Fit gives 1080×607, placed 656 px from the top; crop gives 3413×1920 with
            // left offset −1166, overhanging both sides.
            int finalWidth = viewWidth;
            int finalHeight = viewHeight;
            if (targetAspectRatio > 0) {
                if (cropFill) {
                    // 裁剪填充：选择让视频充满容器的尺寸
                    if (viewRatio > targetAspectRatio) {
                        // 容器更宽，按高度裁剪
                        finalWidth = viewWidth;
                        // The container is relatively wider, so the width matches and the height
                        // overshoots.
                        finalHeight = (int) (viewWidth / targetAspectRatio);
                    } else {
                        // 容器更高，按宽度裁剪
                        finalHeight = viewHeight;
                        finalWidth = (int) (viewHeight * targetAspectRatio);
                    }
                } else {
                    // 适配：选择让视频完整显示的尺寸
                    if (viewRatio > targetAspectRatio) {
                        finalHeight = viewHeight;
                        // The container is relatively wider, so the height matches and the width
                        // shrinks, leaving bars at the sides.
                        finalWidth = (int) (viewHeight * targetAspectRatio);
                    } else {
                        finalWidth = viewWidth;
                        finalHeight = (int) (viewWidth / targetAspectRatio);
                    }
                }
            } else {
                finalWidth = viewWidth;
                finalHeight = viewHeight;
            }

            // Integer centring; in crop mode the offsets turn negative, which puts equal overhang
            // on both sides.
            int left = (viewWidth - finalWidth) / 2;
            int top = (viewHeight - finalHeight) / 2;
            child.layout(left, top, left + finalWidth, top + finalHeight);
        }
    }
}
