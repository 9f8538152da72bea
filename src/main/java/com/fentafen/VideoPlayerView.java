package com.fentafen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.fentafen.player.AdFilter;
import com.fentafen.player.DanmakuCore;
import com.fentafen.player.MediaPlayerCore;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * 视频播放器视图
 * 继承自 FrameLayout，可直接使用
 */
public class VideoPlayerView extends FrameLayout {

    /**
     * Seek bar drawn by hand as a track, buffered segments, played part and a thumb. All positions
     * are percentages from 0 to 100.
     */
    public static class CustomProgressBar extends View {

        /**
         * Touch callbacks fire in the order start, changed (repeated), stop. Changes made through
         * setProgress do not trigger them.
         */
        public interface OnProgressChangeListener {
            void onStartTrackingTouch();

            void onStopTrackingTouch(float progress);

            void onProgressChanged(float progress, boolean fromUser);
        }

        /**
         * Played position as a percentage, 0 to 100.
         */
        private float progress = 0;
        /** 多段缓存区间，每项 [startPercent, endPercent] */
        private final List<float[]> bufferSegments = new ArrayList<>();
        /**
         * Set for the duration of a touch, so setProgress from the refresh loop cannot move the
         * thumb under the finger.
         */
        private boolean isDragging = false;
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private OnProgressChangeListener listener;
        private Context mCtx;

        public CustomProgressBar(Context context) {
            super(context);
            this.mCtx = context;
            initPaints();
            setOnTouchListener((v, event) -> {
                float x = event.getX();
                int width = getWidth();
                // The touch x is turned into a percentage clamped to 0..100. For example, x = 250
                // on a 1000 px wide bar gives 25.
                float newProgress = Math.max(0, Math.min(100, (x / width) * 100));

                switch (event.getAction()) {
                    // Dragging is flagged before notifying, so the owner's own dragging flag and
                    // this one change together.
                    case MotionEvent.ACTION_DOWN -> {
                        isDragging = true;
                        if (listener != null) listener.onStartTrackingTouch();
                        updateProgress(newProgress);
                    }
                    case MotionEvent.ACTION_MOVE -> {
                        if (isDragging) updateProgress(newProgress);
                    }
                    // Cancel commits like up: the last touched position is reported as the stop
                    // value and the owner seeks there.
                    case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isDragging = false;
                        updateProgress(newProgress);
                        if (listener != null) listener.onStopTrackingTouch(newProgress);
                    }
                    // Other actions such as extra pointers are not consumed.
                    default -> {
                        return false;
                    }
                }
                return true;
            });
        }

        private void initPaints() {
            bgPaint.setColor(0x33CCCCCC);          // 背景轨道
            bufferPaint.setColor(0xFF888888);       // 缓存色
            progressPaint.setColor(Theme.primary);   // 进度色
            thumbPaint.setColor(0xFFFFFFFF);        // 滑块色
        }

        /**
         * Only touch handling calls this, so onProgressChanged always reports fromUser as true.
         */
        private void updateProgress(float newProgress) {
            progress = newProgress;
            invalidate();
            if (listener != null) listener.onProgressChanged(progress, true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Nothing is drawn before the view has a size.
            if (width <= 0 || height <= 0) return;

            int trackHeight = dp(3);
            int centerY = height / 2;
            int r = dp(2);

            // 背景轨道
            rect.set(0, centerY - trackHeight / 2, width, centerY + trackHeight / 2);
            canvas.drawRoundRect(rect, r, r, bgPaint);

            // 多段缓存
            synchronized (bufferSegments) {
                // This lock pairs with setBufferSegments, so a draw never iterates the list while
                // it is being replaced.
                for (float[] seg : bufferSegments) {
                    // Percent to pixels: on an 800 px bar, the segment [10, 35] spans x 80 to 280.
                    int sx = (int) (width * seg[0] / 100);
                    int ex = (int) (width * seg[1] / 100);
                    if (ex > sx) {
                        rect.set(sx, centerY - trackHeight / 2, ex, centerY + trackHeight / 2);
                        canvas.drawRoundRect(rect, r, r, bufferPaint);
                    }
                }
            }

            // 进度
            int progressWidth = (int) (width * progress / 100);
            // The played part starts at 0 and is drawn over the buffered segments.
            rect.set(0, centerY - trackHeight / 2, progressWidth, centerY + trackHeight / 2);
            canvas.drawRoundRect(rect, r, r, progressPaint);

            // 滑块
            int thumbSize = dp(4);
            int thumbHeight = dp(10);
            // The thumb is centred on the end of the played part. At 0% its left half lies outside
            // the bar.
            int thumbX = progressWidth - thumbSize / 2;
            int thumbY = centerY - thumbHeight / 2;
            rect.set(thumbX, thumbY, thumbX + thumbSize, thumbY + thumbHeight);
            canvas.drawRoundRect(rect, dp(1), dp(1), thumbPaint);
        }

        // --- 公共 API ---

        public void setProgress(float progress) {
            // External updates are dropped while the user drags, so the refresh loop cannot fight
            // the finger.
            if (!isDragging) {
                this.progress = progress;
                invalidate();
            }
        }

        /** 设置多段缓存，传入 List<[startPercent, endPercent]> */
        public void setBufferSegments(List<float[]> segments) {
            // The list is replaced as a whole. Null leaves no segments, and the float arrays
            // passed in are stored as they are.
            synchronized (bufferSegments) {
                bufferSegments.clear();
                if (segments != null) {
                    bufferSegments.addAll(segments);
                }
            }
            invalidate();
        }

        /** 单段缓存范围 */
        public void setBufferRange(float start, float end) {
            List<float[]> segments = new ArrayList<>();
            segments.add(new float[]{start, end});
            setBufferSegments(segments);
        }

        /** 仅设置缓存结束位置 */
        public void setBufferProgress(float bufferEnd) {
            // A single buffered range that always starts at 0%.
            setBufferRange(0, bufferEnd);
        }

        public void setOnProgressChangeListener(OnProgressChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Rounds to the nearest pixel. 3 dp at density 2.75 is 8.25, plus 0.5, giving 8.
         */
        private int dp(int value) {
            return (int) (value * mCtx.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    // 播放器核心
    private MediaPlayerCore.IMediaPlayer player;
    private View playerRenderView;
    private Context mContext;
    private AppCompatActivity mActivity;

    // 弹幕引擎
    private DanmakuCore danmakuCore;
    private FrameLayout danmakuContainer;
    private ImageView ivDanmaku; // 弹幕按钮图标

    // 顶部工具栏
    private LinearLayout topContainer;
    private FrameLayout backContainer;
    private FrameLayout titleContainer;
    private ImageView ivPip, ivLock;
    private FrameLayout pipContainer, rightLockContainer, lockContainer, moreContainer, fullScreenContainer;
    private FrameLayout resolutionContainer; // 播放器分辨率
    private TextView tvTitle, tvResolution;

    // 控制组件
    private FrameLayout controlLayer;      // 控制层容器
    private FrameLayout playCircleContainer;        // 屏幕中心播放暂停按钮圆形容器
    private ImageView ivPlayControl;       // 屏幕中心播放暂停控制按钮

    // 底部控制栏 (视频播放进度/分辨率/全屏)
    private LinearLayout bottomContainer, buttonRow;
    private ImageView ivPlayPause, ivSpeed, ivFastForward;
    private FrameLayout playPauseContainer, speedContainer, nextContainer;
    private ImageView ivNext, ivFullScreen;
    private CustomProgressBar customProgressBar;
    private TextView timeCurrent, timeTotal;

    // 加载动画
    private CircularProgressIndicator loadingIndicator;
    private FrameLayout loadingContainer;

    // 倍速选择
    private TextView tvSpeed;                // 倍速显示文本
    private TextView tvFastForwardSpeed;     // 快进/倍速提示文本
    private FrameLayout fastForwardHintView; // 快进/倍速播放提示视图


    // 状态变量
    private boolean isDragging = false;         // 进度条拖动中
    private boolean isSeeking = false;          // 进度跳转中
    private boolean isGestureDragging = false;  // 手势拖动中(快进/亮度/音量，与 isDragging 区分，防止 updateTask 覆盖)
    private boolean isLocked = false;           // 是否锁定
    private boolean isLockIconVisible = true;   // 锁定图标是否可见(锁定后3秒未操作则隐藏锁定图标)
    private boolean isFullScreen = false;        // 是否全屏
    private boolean pendingEnterPip = false;    // 挂起进入小窗模式
    private boolean isLongPressSpeed = false;        // 是否长按倍速
    private boolean isLongPressing = false;          // 长按是否已确认触发(500ms 后)
    private long duration = 0;
    private int currentPlayState = STATE_IDLE;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private String videoTitle = "视频播放";  // 视频标题
    private String skipTitle = "";           // 跳过设置绑定的标题（用于区分不同动画/影视）
    private boolean danmakuEnabled = true;   // 弹幕开关状态
    private float currentSpeed = 1.0f;        // 当前正在播放的倍速
    private float longPressSpeed = 2.0f;      // 长按屏幕时的倍速
    
    // 倍速预设列表
    private List<Float> speedPresets = new ArrayList<>(Arrays.asList(1.0f, 1.25f, 1.5f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f));
    
    // 手势相关
    private int currentGesture = GESTURE_NONE;
    private float startX, startY;             // 手势起始点
    private long startProgress;               // 手势开始时的进度
    private int brightness = -1;              // 当前亮度值(0-100)，-1表示未初始化
    private int volume = -1;                  // 当前音量值(0-100)，-1表示未初始化
    private int startBrightness;              // 手势开始时的亮度值
    private int startVolume;                  // 手势开始时的音量值
    private int screenWidth, screenHeight;    // 屏幕尺寸

    // 跳过片头片尾相关
    private long skipIntroEndMs = -1;        // 片头结束时间(ms)，-1表示未设置
    private long skipOutroStartMs = -1;      // 片尾跳过距离结尾的时间(ms)，-1表示未设置
    private boolean hasSkippedIntro = false;  // 本次播放已跳过片头
    private boolean hasSkippedOutro = false;  // 本次播放已跳过片尾

    // 睡眠定时
    private long sleepTimerExpireMs = 0;     // 睡眠定时过期时间戳(ms)
    private Runnable sleepTimerRunnable;     // 睡眠定时任务

    // 手势类型常量
    private static final int GESTURE_NONE = 0;       // 无手势
    private static final int GESTURE_PROGRESS = 1;   // 进度手势
    private static final int GESTURE_BRIGHTNESS = 2; // 亮度手势
    private static final int GESTURE_VOLUME = 3;    // 音量手势

    /**
     * In raw pixels, compared against movement from the down point.
     */
    private static final float GESTURE_THRESHOLD = 10f; // 游标移动阈值
    /**
     * Milliseconds between the down and the start of long-press speed.
     */
    private static final long LONG_PRESS_DELAY = 500;   // 长按延迟

    // SharedPreferences 存储
    private static final String PREF_NAME = "player_settings";  // 首选项名称

    /**
     * Main-thread handler shared by updateTask and the sleep timer, so release() clears both with
     * one call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A separate handler lets the pending long press be cancelled without touching updateTask.
     */
    private Handler longPressHandler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;        // 手势检测器

    // 最后一次用户操作时间，用于自动隐藏控制层
    private long lastInteractionTime = 0;

    // 主循环：刷新进度、缓存区间、跳过片头片尾，并在无操作 3 秒后隐藏控制层/锁按钮
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Progress, buffer and skip checks are skipped while the bar is being dragged, a
                // seek is pending or a swipe gesture is previewing. Without this guard the 500 ms
                // refresh would pull the thumb and time label back to the real position mid-drag.
                if (player != null && !isDragging && !isSeeking && !isGestureDragging) {
                    long total = player.getDuration();
                    long current = player.getCurrentPosition();
                    // A duration of 0 or less means the length is not known yet. Progress text,
                    // buffer segments, skip checks and the progress listener all wait until the
                    // player reports a positive duration.
                    if (total > 0) {
                        duration = total;
                        timeTotal.setText(formatTime(total));
                        // The position is turned into a percentage of the total. For example,
                        // 90,000 ms of 3,600,000 ms gives 2.5.
                        customProgressBar.setProgress(current * 100f / total);
                        // Skip checks run only from this loop, so a skip can fire up to about 500
                        // ms after its boundary is crossed.
                        checkSkipIntroOutro(current, total);
                        List<long[]> segments = player.getBufferedSegments();
                        List<float[]> percentSegments = new ArrayList<>();
                        for (long[] seg : segments) {
                            float start = seg[0] * 100f / total;
                            float end = seg[1] * 100f / total;
                            // Zero-length and reversed segments are dropped. Only ranges with end
                            // > start reach the progress bar.
                            if (end > start) {
                                percentSegments.add(new float[]{start, end});
                            }
                        }
                        customProgressBar.setBufferSegments(percentSegments);
                        timeCurrent.setText(formatTime(current));
                        if (progressListener != null) {
                            progressListener.onProgressUpdate(current, total);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Controls hide after more than 3000 ms without interaction, but only when unlocked
            // and not dragging. Every touch path that should keep them visible must refresh
            // lastInteractionTime.
            if (!isLocked && !isDragging && controlLayer.getVisibility() == View.VISIBLE) {
                if (System.currentTimeMillis() - lastInteractionTime > 3000) {
                    controlLayer.setVisibility(View.GONE);
                }
            } else if (isLocked && isLockIconVisible
                    && System.currentTimeMillis() - lastInteractionTime > 3000) {
                // While locked, a visible lock icon is flipped to hidden after 3 s of no
                // interaction. The flip only happens from the visible state, so this never reveals
                // it.
                toggleLockIconVisibility();
            }
            // The task reposts itself every 500 ms for as long as the view lives. Only release()
            // stops it, through removeCallbacksAndMessages.
            handler.postDelayed(this, 500);
        }
    };

    // 锁定模式触摸记录
    private long lockedDownTime;
    private float lockedDownX, lockedDownY;

    // 播放器状态常量
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_BUFFERED = 2;
    public static final int STATE_BUFFERING = 6;
    public static final int STATE_ERROR = -1;

    /**
     * canEnterPipMode decides whether enterPipMode calls onEnterPipMode or openPipSettings.
     */
    public interface OnPlayerCallback {
        // 点击返回按钮
        void onBackClick();
        // 点击全屏按钮
        void onFullScreenToggle(boolean isFullScreen);
        // 视频准备播放
        void onPrepared();
        // 是否支持小窗
        boolean canEnterPipMode();
        // 实现小窗操作
        void onEnterPipMode();
        // 调整小窗设置
        void openPipSettings();
    }

    // 设置进度监听
    private OnProgressListener progressListener;
    /**
     * onProgressUpdate comes from updateTask about every 500 ms, and only once the duration is
     * known.
     */
    public interface OnProgressListener {
        void onProgressUpdate(long currentMs, long totalMs);
        void onPlayStateChanged(int state);
    }
    public void setOnProgressListener(OnProgressListener l) {
        this.progressListener = l;
    }

    // 外部操作回调
    private OnPlayerCallback callback;
    public void setCallback(OnPlayerCallback callback) { this.callback = callback; }

    // 下一集回调
    private OnNextEpisodeListener nextEpisodeListener;
    public interface OnNextEpisodeListener {
        boolean hasNextEpisode();      // 是否有下一集
        void onNextEpisode();          // 播放下一集
    }
    public void setOnNextEpisodeListener(OnNextEpisodeListener listener) {
        this.nextEpisodeListener = listener;
    }

    public void setVideoTitle(String title) {
        this.videoTitle = title;
        if (tvTitle != null) tvTitle.setText(title);
    }

    // 设置跳过配置绑定的标题（用于区分不同视频的跳过设置）
    public void setSkipTitle(String title) {
        // A null title becomes empty, and changing the title reloads both skip values and re-arms
        // both skips.
        this.skipTitle = title != null ? title : "";
        loadSkipSettings();
    }

    // 设置视频 URL
    public void setVideoUrl(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) return;
        // The URL is kept even without a player. togglePlayPause reloads it after an error or
        // completion.
        currentUrl = videoUrl;
        if (player != null) {
            player.setUrl(videoUrl);
        }
    }

    // 带 headers 的设置视频 URL
    public void setVideoUrl(String videoUrl, HashMap<String, String> headers) {
        if (videoUrl == null || videoUrl.isEmpty()) return;
        currentUrl = videoUrl;
        if (player != null) {
            player.setUrl(videoUrl, headers);
        }
    }

    // ==================== 跳过片头片尾 ====================

    private void loadSkipSettings() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An empty skip title falls back to "default", so all untitled videos share one skip
        // setting.
        String key = skipTitle.isEmpty() ? "default" : skipTitle;
        // -1 means unset in both fields, and checkSkipIntroOutro ignores any value of 0 or less.
        skipIntroEndMs = prefs.getLong(getSkipPrefKey(key, "intro_end"), -1);
        skipOutroStartMs = prefs.getLong(getSkipPrefKey(key, "outro_skip"), -1);
        // clamp 已保存值至最大 10 分钟
        if (skipIntroEndMs > 10 * 60 * 1000) skipIntroEndMs = 10 * 60 * 1000;
        if (skipOutroStartMs > 10 * 60 * 1000) skipOutroStartMs = 10 * 60 * 1000;
        hasSkippedIntro = false;
        hasSkippedOutro = false;
    }

    private String getSkipPrefKey(String title, String suffix) {
        // Keys hold the title's String.hashCode, not the title, for example "skip_intro_end_" plus
        // the hash. Titles with equal hashes share settings.
        return "skip_" + suffix + "_" + title.hashCode();
    }

    private void saveSkipIntroEnd(long ms) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String key = skipTitle.isEmpty() ? "default" : skipTitle;
        prefs.edit().putLong(getSkipPrefKey(key, "intro_end"), ms).apply();
        skipIntroEndMs = ms;
        // Resetting the flag lets a new intro end take effect in the current playback.
        hasSkippedIntro = false;
    }

    private void saveSkipOutroStart(long ms) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Outro distances above 600,000 ms (10 minutes) are stored as exactly 600,000.
        long clamped = ms > 10 * 60 * 1000 ? 10 * 60 * 1000 : ms;
        String key = skipTitle.isEmpty() ? "default" : skipTitle;
        prefs.edit().putLong(getSkipPrefKey(key, "outro_skip"), clamped).apply();
        skipOutroStartMs = clamped;
        hasSkippedOutro = false;
    }

    private void clearSkipIntro() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String key = skipTitle.isEmpty() ? "default" : skipTitle;
        prefs.edit().remove(getSkipPrefKey(key, "intro_end")).apply();
        // After removal, loadSkipSettings reads the default of -1 for this key.
        skipIntroEndMs = -1;
        hasSkippedIntro = false;
    }

    private void clearSkipOutro() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String key = skipTitle.isEmpty() ? "default" : skipTitle;
        prefs.edit().remove(getSkipPrefKey(key, "outro_skip")).apply();
        skipOutroStartMs = -1;
        hasSkippedOutro = false;
    }

    // ==================== 睡眠定时 ====================

    private void loadSleepTimer() {
        // The expiry is stored as an absolute wall-clock time, so a timer outlives this view
        // instance. A stored time already in the past is discarded.
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long expire = prefs.getLong("sleep_timer_expire", 0);
        if (expire > System.currentTimeMillis()) {
            sleepTimerExpireMs = expire;
            scheduleSleepTimerRunnable();
        } else {
            sleepTimerExpireMs = 0;
            clearSleepTimerPref();
        }
    }

    private void saveSleepTimer(long expireMs) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong("sleep_timer_expire", expireMs).apply();
    }

    private void clearSleepTimerPref() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("sleep_timer_expire").apply();
    }

    private void scheduleSleepTimerRunnable() {
        // Any earlier timer is cancelled first, so at most one sleep action is ever pending.
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
        }
        // For example, an expiry 1,800,000 ms from now posts the action 30 minutes later.
        long remaining = sleepTimerExpireMs - System.currentTimeMillis();
        // If the expiry has already passed, the action runs at once instead of posting a zero or
        // negative delay.
        if (remaining <= 0) {
            performSleepTimerAction();
            return;
        }
        sleepTimerRunnable = this::performSleepTimerAction;
        handler.postDelayed(sleepTimerRunnable, remaining);
    }

    private void performSleepTimerAction() {
        Toast.makeText(mContext, "睡眠定时结束，关闭播放器", Toast.LENGTH_SHORT).show();
        // release() clears every callback on the shared handler, including this one and
        // updateTask.
        release();
        if (mActivity != null && !mActivity.isFinishing()) {
            // The task is finished only when the activity exists and is not already finishing.
            mActivity.finishAndRemoveTask();
        }
        sleepTimerRunnable = null;
    }

    // 错误监听器
    private OnPlayErrorListener errorListener;

    /**
     * 播放错误监听器
     * 视频播放失败时回调异常信息给页面层处理
     */
    public interface OnPlayErrorListener {
        void onPlayError(Exception e);
    }

    public void setOnPlayErrorListener(OnPlayErrorListener listener) {
        this.errorListener = listener;
    }

    // ==================== 弹幕 API ====================

    /** 设置远程弹幕 URL */
    public void setDanmakuUrl(String url) {
        setDanmakuUrl(url, "弹幕数据");
    }

    public void setDanmakuUrl(String url, String source) {
        // A null or empty URL clears loaded danmaku and hides the engine's view.
        if (url != null && !url.isEmpty()) {
            if (danmakuCore != null) {
                danmakuCore.loadFromUrl(url, source);
            }
        } else {
            if (danmakuCore != null) {
                danmakuCore.clear();
                danmakuCore.setVisibility(View.GONE);
            }
        }
    }

    /** 从影视源加载弹幕 */
    public void setTvBoxDanmaku(String key, String id, String titleOverride) {
        if (danmakuCore == null) return;
        danmakuCore.loadFromTvBox(key, id, titleOverride);
    }

    /** 同步弹幕进度到播放器 */
    public void syncDanmakuProgress(long progressMs) {
        if (danmakuCore != null) {
            danmakuCore.syncProgress(progressMs);
        }
    }

    /** 获取弹幕核心引擎（供外部配置使用） */
    public DanmakuCore getDanmakuCore() {
        return danmakuCore;
    }

    public void loadDanmakuFromSources(String title, String episode) {
        if (danmakuCore != null && title != null && !title.isEmpty()) {
            // Old danmaku are cleared before searching, and the source name shows a placeholder
            // until the callback arrives.
            danmakuCore.clear();
            danmakuCore.setDataSourceName("适配中...");
            danmakuCore.setDataSourceUrl("");
            danmakuCore.searchUserSources(title, episode, new DanmakuCore.DanmakuLoadCallback() {
                @Override
                public void onDanmakuLoaded(String sourceName, String sourceUrl, String danmakuData) {
                    // The null check covers callbacks that arrive after release() has nulled the
                    // engine.
                    if (danmakuCore != null) {
                        danmakuCore.loadFromData(sourceName, danmakuData);
                    }
                }
                @Override
                public void onDanmakuError(String errorMessage) {
                    if (danmakuCore != null) {
                        danmakuCore.setDataSourceName("无弹幕");
                        danmakuCore.setDataSourceUrl(errorMessage);
                    }
                }
            });
        }
    }

    public void setDanmakuSearchInfo(String title, String episode) {
        // Searching happens only when nothing is loaded and no source URL is set, so it never
        // replaces existing danmaku.
        if (danmakuCore != null && title != null && !title.isEmpty()
                && danmakuCore.getTotalDanmakuCount() <= 0
                && danmakuCore.getDataSourceUrl().isEmpty()) {
            danmakuCore.searchDandanPlay(title, episode, new DanmakuCore.DanmakuLoadCallback() {
                @Override
                public void onDanmakuLoaded(String sourceName, String sourceUrl, String danmakuData) {
                    if (danmakuCore != null) {
                        danmakuCore.loadFromData(sourceName, danmakuData);
                    }
                }
                @Override
                public void onDanmakuError(String errorMessage) {
                }
            });
        }
    }

    /** 切换弹幕开关 */
    private void toggleDanmaku() {
        danmakuEnabled = !danmakuEnabled;
        // The engine is started only if video is playing. Otherwise the next playing state starts
        // it through syncDanmakuWithPlayerState.
        if (danmakuCore != null) {
            danmakuCore.setEnabled(danmakuEnabled);
            if (danmakuEnabled && currentPlayState == STATE_PLAYING) {
                danmakuCore.start();
            }
        }
        updateDanmakuIcon();
        Toast.makeText(mContext, danmakuEnabled ? "弹幕已开启" : "弹幕已关闭", Toast.LENGTH_SHORT).show();
    }

    /** 更新弹幕图标状态 */
    private void updateDanmakuIcon() {
        if (ivDanmaku == null) return;
        if (danmakuEnabled) {
            ivDanmaku.setImageResource(getDrawableId("MingcuteDanmakuOnFill"));
        } else {
            ivDanmaku.setImageResource(getDrawableId("MingcuteDanmakuOffLine"));
        }
    }

    /** 显示弹幕设置 BottomSheetDialog */
    private void showDanmakuSettingsDialog() {
        if (mActivity == null || danmakuCore == null) return;

        DanmakuSettingsDialog dialog = new DanmakuSettingsDialog(mContext, danmakuCore);
        dialog.setOnDanmakuChangeListener(() -> {
            updateDanmakuIcon();
            // The dialog writes the enabled state straight to the engine, so the local flag is
            // re-read from it here.
            danmakuEnabled = danmakuCore.isEnabled();
            if (danmakuEnabled && currentPlayState == STATE_PLAYING) {
                // A paused engine is resumed and a stopped one is started. A running engine is
                // left alone.
                if (danmakuCore.isPausedState()) {
                    danmakuCore.resume();
                } else if (!danmakuCore.isRunning()) {
                    danmakuCore.start();
                }
            }
        });
        dialog.show(mActivity.getSupportFragmentManager(), "danmaku_settings");
    }

    /** 弹幕设置 BottomSheet */
    public static class DanmakuSettingsDialog extends BottomSheetDialogFragment {
        private DanmakuCore danmakuCore;
        private Context context;
        private OnDanmakuChangeListener changeListener;

        // UI 控件引用（用于刷新）
        private MaterialSwitch switchEnabled, switchPreventOverlap;
        private Slider sliderTextSize, sliderSpeed, sliderLines, sliderAlpha, sliderStroke;
        private MaterialTextView tvTextSize, tvSpeed, tvLines, tvAlpha, tvStroke;
        private MaterialTextView tvSourceName, tvStateText;
        private CircularProgressIndicator progressState;
        private LinearLayout keywordContainer;
        private EditText etKeyword, etSearchTitle, etSearchEpisode;
        private Handler handler = new Handler(Looper.getMainLooper());

        public interface OnDanmakuChangeListener {
            void onDanmakuChanged();
        }

        public DanmakuSettingsDialog(Context context, DanmakuCore danmakuCore) {
            this.context = context;
            this.danmakuCore = danmakuCore;
        }

        public void setOnDanmakuChangeListener(OnDanmakuChangeListener listener) {
            this.changeListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The sheet is created through the fragment's own context and theme. Content views use
            // the context passed to the constructor.
            BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
            dialog.setOnShowListener(d -> {
                // The sheet container only exists once the dialog is shown, so it is looked up in
                // the show listener.
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setPeekHeight(dp(600));

                    // M3 shape: 28dp 顶部圆角，无边框
                    bottomSheet.setBackground(null);
                    GradientDrawable sheetBg = new GradientDrawable();
                    sheetBg.setColor(Theme.surfaceContainerLow);
                    float topRadius = dp(28);
                    // The corner array holds x/y radius pairs: top-left, top-right, bottom-right,
                    // bottom-left. Only the top two corners are rounded.
                    sheetBg.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius, 0, 0, 0, 0});
                    bottomSheet.setBackgroundDrawable(sheetBg);
                }
            });

            // 纯代码 View 布局
            LinearLayout rootView = new LinearLayout(context);
            rootView.setOrientation(LinearLayout.VERTICAL);
            rootView.setBackgroundColor(Color.TRANSPARENT);

            // ====== 拖动把手 + 标题（固定顶部，不滚动） ======
            LinearLayout headerLayout = new LinearLayout(context);
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setPadding(dp(20), dp(16), dp(20), 0);
            rootView.addView(headerLayout);

            // 拖动把手
            addDragHandle(headerLayout);

            // 标题
            MaterialTextView tvTitle = new MaterialTextView(context);
            tvTitle.setText("弹幕设置");
            tvTitle.setTextSize(22);
            tvTitle.setTextColor(Theme.onSurface);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setPadding(0, 0, 0, dp(12));
            headerLayout.addView(tvTitle);

            // ====== 可滚动内容区 ======
            NestedScrollView scrollView = new NestedScrollView(context);
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            // Zero height with weight 1 makes the scroll area take the remaining height, so the
            // header stays fixed above it.
            rootView.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout menuLayout = new LinearLayout(context);
            menuLayout.setOrientation(LinearLayout.VERTICAL);
            menuLayout.setPadding(dp(20), 0, dp(20), dp(32));
            scrollView.addView(menuLayout);

            // ====== 卡片 1: 弹幕行 ======
            LinearLayout danmakuCard = createCard();
            // Only the on/off switch notifies the host, which then re-syncs its own enabled flag
            // and the button icon.
            addSwitchRow(danmakuCard, "弹幕开关", danmakuCore.isEnabled(), (b, v) -> {
                danmakuCore.setEnabled(v);
                if (changeListener != null) changeListener.onDanmakuChanged();
            }, s -> switchEnabled = s);
            addSwitchRow(danmakuCard, "防止重叠", danmakuCore.isPreventOverlap(), (b, v) -> {
                danmakuCore.setPreventOverlap(v);
            }, s -> switchPreventOverlap = s);

            // 数据源行（状态在右边，胶囊样式）
            LinearLayout dataRow = new LinearLayout(context);
            dataRow.setOrientation(LinearLayout.HORIZONTAL);
            dataRow.setGravity(Gravity.CENTER_VERTICAL);
            dataRow.setPadding(0, dp(8), 0, dp(4));
            danmakuCard.addView(dataRow);

            MaterialTextView tvDataLabel = new MaterialTextView(context);
            tvDataLabel.setText("数据源");
            tvDataLabel.setTextSize(15);
            tvDataLabel.setTextColor(Theme.onSurface);
            dataRow.addView(tvDataLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            tvSourceName = new MaterialTextView(context);
            tvSourceName.setTextSize(13);
            tvSourceName.setTextColor(Theme.onSurface);
            tvSourceName.setMaxLines(1);
            tvSourceName.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameParams.leftMargin = dp(8);
            dataRow.addView(tvSourceName, nameParams);

            // 胶囊区：状态文字 + 加载指示器
            FrameLayout pillLayout = new FrameLayout(context);
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
            pillParams.leftMargin = dp(8);
            pillParams.gravity = Gravity.END;
            pillLayout.setLayoutParams(pillParams);

            // 状态文字（右对齐，常驻）
            tvStateText = new MaterialTextView(context);
            tvStateText.setTextSize(12);
            tvStateText.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            stateParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            pillLayout.addView(tvStateText, stateParams);

            // 加载指示器（右对齐，覆盖在文字上方）
            progressState = new CircularProgressIndicator(context);
            progressState.setIndeterminate(true);
            progressState.setIndicatorColor(Theme.primary);
            progressState.setIndicatorSize(dp(20));
            progressState.setVisibility(View.GONE);
            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(dp(20), dp(20));
            progressParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            pillLayout.addView(progressState, progressParams);

            dataRow.addView(pillLayout);

            refreshDataRow();

            menuLayout.addView(danmakuCard);

            // ====== 卡片 2: 滑块行 ======
            LinearLayout sliderCard = createCard();
            // Each label must contain the keyword that addSliderWithLabel matches to keep a slider
            // reference for refreshAll.
            tvTextSize = addSliderWithLabel(sliderCard, "弹幕字号", danmakuCore.getTextSize(), 20f, 56f, 2f, "sp", v -> {
                danmakuCore.setTextSize(v); tvTextSize.setText("弹幕字号: " + (int) v + " sp");
            });
            tvSpeed = addSliderWithLabel(sliderCard, "弹幕速度", danmakuCore.getSpeed(), 0.5f, 3f, 0.1f, "x", v -> {
                danmakuCore.setSpeed(v); tvSpeed.setText("弹幕速度: " + String.format("%.1f", v) + "x");
            });
            tvLines = addSliderWithLabel(sliderCard, "最大行数", danmakuCore.getMaxLines(), 1, 12, 1, "行", v -> {
                danmakuCore.setMaxLines((int) v); tvLines.setText("最大行数: " + (int) v + " 行");
            });
            // Opacity is stored as 0.1 to 1.0 and shown as a percentage, so 0.7 shows 70%.
            tvAlpha = addSliderWithLabel(sliderCard, "不透明度", danmakuCore.getAlpha(), 0.1f, 1.0f, 0.1f, "%", v -> {
                danmakuCore.setAlpha(v); tvAlpha.setText("不透明度: " + (int) (v * 100) + "%");
            });
            tvStroke = addSliderWithLabel(sliderCard, "字体描边", danmakuCore.getStrokeWidth(), 0, 10, 1, "px", v -> {
                danmakuCore.setStrokeWidth((int) v); tvStroke.setText("字体描边: " + (int) v + " px");
            });
            menuLayout.addView(sliderCard);

            // ====== 卡片 3: 手动搜索 ======
            LinearLayout searchCard = createCard();

            // 标题
            addSectionTitle(searchCard, "手动搜索弹幕");

            LinearLayout searchLayout = new LinearLayout(context);
            searchLayout.setOrientation(LinearLayout.HORIZONTAL);
            searchLayout.setPadding(0, dp(8), 0, dp(8));

            etSearchTitle = new EditText(context);
            etSearchTitle.setHint("视频标题");
            etSearchTitle.setTextSize(14);
            etSearchTitle.setTextColor(Theme.onSurface);
            etSearchTitle.setHintTextColor(Theme.outline);
            etSearchTitle.setPadding(dp(12), dp(10), dp(12), dp(10));
            GradientDrawable inputBg1 = new GradientDrawable();
            inputBg1.setShape(GradientDrawable.RECTANGLE);
            inputBg1.setCornerRadius(dp(12));
            inputBg1.setColor(Theme.surfaceContainerHighest);
            etSearchTitle.setBackground(inputBg1);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            titleParams.rightMargin = dp(8);
            searchLayout.addView(etSearchTitle, titleParams);

            etSearchEpisode = new EditText(context);
            etSearchEpisode.setHint("集数(如:1)");
            etSearchEpisode.setTextSize(14);
            etSearchEpisode.setTextColor(Theme.onSurface);
            etSearchEpisode.setHintTextColor(Theme.outline);
            etSearchEpisode.setPadding(dp(12), dp(10), dp(12), dp(10));
            GradientDrawable inputBg2 = new GradientDrawable();
            inputBg2.setShape(GradientDrawable.RECTANGLE);
            inputBg2.setCornerRadius(dp(12));
            inputBg2.setColor(Theme.surfaceContainerHighest);
            etSearchEpisode.setBackground(inputBg2);
            LinearLayout.LayoutParams epParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            epParams.rightMargin = dp(8);
            searchLayout.addView(etSearchEpisode, epParams);

            MaterialButton btnSearch = new MaterialButton(context);
            btnSearch.setText("搜索");
            btnSearch.setTextSize(14);
            btnSearch.setBackgroundColor(Theme.primary);
            btnSearch.setTextColor(Theme.onPrimary);
            btnSearch.setCornerRadius(dp(12));
            btnSearch.setPadding(dp(16), 0, dp(16), 0);
            btnSearch.setOnClickListener(v -> {
                String title = etSearchTitle.getText().toString().trim();
                String episode = etSearchEpisode.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(context, "请输入标题", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 进入加载状态
                showLoadingState(true);
                // The loading pill is shown before the search starts and cleared by refreshDataRow
                // or the error branch.
                danmakuCore.searchUserSources(title, episode, new DanmakuCore.DanmakuLoadCallback() {
                    @Override
                    public void onDanmakuLoaded(String sourceName, String sourceUrl, String danmakuData) {
                        // Results are posted to the main looper so view updates run on the UI
                        // thread whatever thread the callback uses.
                        handler.post(() -> {
                            danmakuCore.loadFromData(sourceName, danmakuData);
                            // refreshDataRow reads the engine's status text to decide whether the
                            // spinner stays or the count is shown.
                            refreshDataRow();
                            Toast.makeText(context, "弹幕加载成功：" + danmakuData, Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onDanmakuError(String errorMessage) {
                        handler.post(() -> {
                            showLoadingState(false);
                            updateStatusText("未找到");
                            Toast.makeText(context, "未找到弹幕", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            });
            searchLayout.addView(btnSearch);
            searchCard.addView(searchLayout);

            menuLayout.addView(searchCard);

            // ====== 卡片 4: 关键词过滤 ======
            LinearLayout keywordCard = createCard();

            addSectionTitle(keywordCard, "关键词过滤");

            LinearLayout keywordLayout = new LinearLayout(context);
            keywordLayout.setOrientation(LinearLayout.HORIZONTAL);
            keywordLayout.setGravity(Gravity.CENTER_VERTICAL);
            keywordLayout.setPadding(0, dp(4), 0, dp(8));

            etKeyword = new EditText(context);
            etKeyword.setHint("输入过滤关键词");
            etKeyword.setTextSize(14);
            etKeyword.setTextColor(Theme.onSurface);
            etKeyword.setHintTextColor(Theme.outline);
            etKeyword.setPadding(dp(12), dp(10), dp(12), dp(10));
            GradientDrawable inputBg3 = new GradientDrawable();
            inputBg3.setShape(GradientDrawable.RECTANGLE);
            inputBg3.setCornerRadius(dp(12));
            inputBg3.setColor(Theme.surfaceContainerHighest);
            etKeyword.setBackground(inputBg3);
            LinearLayout.LayoutParams kwParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            kwParams.rightMargin = dp(8);
            keywordLayout.addView(etKeyword, kwParams);

            MaterialButton btnAdd = new MaterialButton(context);
            btnAdd.setText("添加");
            btnAdd.setTextSize(13);
            btnAdd.setBackgroundColor(Theme.primary);
            btnAdd.setTextColor(Theme.onPrimary);
            btnAdd.setCornerRadius(dp(12));
            btnAdd.setPadding(dp(16), 0, dp(16), 0);
            btnAdd.setOnClickListener(v -> {
                String keyword = etKeyword.getText().toString().trim();
                if (!keyword.isEmpty()) {
                    danmakuCore.addFilterKeyword(keyword);
                    etKeyword.setText("");
                    refreshKeywordList();
                }
            });
            keywordLayout.addView(btnAdd);
            keywordCard.addView(keywordLayout);

            keywordContainer = new LinearLayout(context);
            keywordContainer.setOrientation(LinearLayout.VERTICAL);
            refreshKeywordList();
            keywordCard.addView(keywordContainer);

            menuLayout.addView(keywordCard);

            // ====== 操作按钮 ======
            LinearLayout actionLayout = new LinearLayout(context);
            actionLayout.setOrientation(LinearLayout.HORIZONTAL);
            actionLayout.setGravity(Gravity.CENTER);
            actionLayout.setPadding(0, dp(24), 0, 0);

            // 恢复默认按钮（次要按钮）
            MaterialButton btnReset = new MaterialButton(context);
            btnReset.setText("恢复默认");
            btnReset.setTextSize(14);
            btnReset.setBackgroundColor(Theme.surfaceContainerHighest);
            btnReset.setTextColor(Theme.onSurfaceVariant);
            btnReset.setCornerRadius(dp(12));
            btnReset.setOnClickListener(v -> {
                // These are the reset defaults. The on/off switch is not reset, only re-read.
                danmakuCore.setTextSize(32f);
                danmakuCore.setSpeed(1.0f);
                danmakuCore.setMaxLines(6);
                danmakuCore.setAlpha(1.0f);
                danmakuCore.setStrokeWidth(5);
                danmakuCore.setPreventOverlap(true);
                // An empty list clears every filter keyword.
                danmakuCore.setFilterKeywords(new ArrayList<>());
                refreshAll();
            });
            LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(0, dp(48), 1);
            resetParams.rightMargin = dp(12);
            actionLayout.addView(btnReset, resetParams);

            // 关闭按钮（主要按钮）
            MaterialButton btnClose = new MaterialButton(context);
            btnClose.setText("关闭");
            btnClose.setTextSize(14);
            btnClose.setBackgroundColor(Theme.primary);
            btnClose.setTextColor(Theme.onPrimary);
            btnClose.setCornerRadius(dp(12));
            btnClose.setOnClickListener(v -> dismiss());
            actionLayout.addView(btnClose, new LinearLayout.LayoutParams(0, dp(48), 1));

            menuLayout.addView(actionLayout);

            dialog.setContentView(rootView);
            return dialog;
        }

        // 刷新数据源行（M3 设计）
        private void refreshDataRow() {
            String status = danmakuCore.getDanmakuStatus();
            // Loading is detected by substrings of the engine's status text. Changing that wording
            // changes this detection.
            boolean isLoading = status.contains("加载中") || status.contains("适配中") || status.contains("搜索中");

            if (tvSourceName != null) {
                String name = danmakuCore.getDataSourceName();
                if (isLoading) {
                    tvSourceName.setText("自动匹配");
                    tvSourceName.setTextColor(Theme.onSurfaceVariant);
                } else {
                    // An empty source name shows as "未知".
                    String finalName = name.isEmpty() ? "未知" : name;
                    tvSourceName.setText(finalName);
                    tvSourceName.setTextColor(Theme.onSurface);
                }
            }

            if (isLoading) {
                showLoadingState(true);
            } else {
                showLoadingState(false);
                updateStatusText(status);
            }
        }

        // 显示/隐藏加载状态（胶囊）
        private void showLoadingState(boolean loading) {
            if (progressState == null || tvStateText == null) return;
            progressState.setVisibility(loading ? View.VISIBLE : View.GONE);
            tvStateText.setVisibility(loading ? View.GONE : View.VISIBLE);
        }

        // 更新状态文字（胶囊内部展示）
        private void updateStatusText(String status) {
            if (tvStateText == null) return;

            // Checks run in order: running shows the count, then empty or no-data shows "无资源",
            // then failure text, else the raw status.
            if (status.contains("运行中") || status.contains("弹幕运行中")) {
                int count = danmakuCore.getTotalDanmakuCount();
                tvStateText.setText(count + " 条");
                tvStateText.setTextColor(Theme.onSurface);
            } else if (status.contains("无弹幕") || status.contains("暂无") || status.isEmpty()) {
                tvStateText.setText("无资源");
                tvStateText.setTextColor(Theme.error);
            } else if (status.contains("失败") || status.contains("错误")) {
                tvStateText.setText("失败");
                tvStateText.setTextColor(Theme.error);
            } else {
                tvStateText.setText(status);
                tvStateText.setTextColor(Theme.onSurface);
            }
        }

        // 创建卡片容器（surfaceContainerHigh 背景）
        private LinearLayout createCard() {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(24));
            bg.setColor(Theme.surfaceContainerHigh);
            card.setBackground(bg);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = dp(16);
            card.setLayoutParams(cardParams);
            return card;
        }

        // 拖动把手
        private void addDragHandle(LinearLayout parent) {
            View dragHandle = new View(context);
            int handleWidth = dp(40);
            int handleHeight = dp(4);
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(handleWidth, handleHeight);
            handleParams.gravity = Gravity.CENTER_HORIZONTAL;
            handleParams.bottomMargin = dp(16);
            dragHandle.setLayoutParams(handleParams);
            GradientDrawable handleBg = new GradientDrawable();
            handleBg.setShape(GradientDrawable.RECTANGLE);
            handleBg.setCornerRadius(handleHeight / 2f);
            handleBg.setColor(Theme.outline);
            dragHandle.setBackground(handleBg);
            parent.addView(dragHandle);
        }

        // 添加分组标题
        private void addSectionTitle(LinearLayout parent, String title) {
            MaterialTextView tv = new MaterialTextView(context);
            tv.setText(title);
            tv.setTextSize(14);
            tv.setTextColor(Theme.onSurfaceVariant);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setPadding(0, dp(8), 0, dp(8));
            parent.addView(tv);
        }

        // MaterialSwitch 行
        private void addSwitchRow(LinearLayout parent, String title, boolean checked, CompoundButton.OnCheckedChangeListener listener, Consumer<MaterialSwitch> ref) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));

            MaterialTextView tv = new MaterialTextView(context);
            tv.setText(title);
            tv.setTextSize(15);
            tv.setTextColor(Theme.onSurface);
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            MaterialSwitch sw = new MaterialSwitch(context);
            sw.setChecked(checked);
            // The view's saved state is not restored, so the switch always shows the value passed
            // in from the engine.
            sw.setSaveEnabled(false);
            sw.setThumbTintList(ColorStateList.valueOf(Theme.primary));
            sw.setTrackTintList(ColorStateList.valueOf(Theme.primaryContainer));
            sw.setOnCheckedChangeListener((buttonView, isChecked) -> listener.onCheckedChanged(buttonView, isChecked));
            if (ref != null) ref.accept(sw);
            row.addView(sw);

            parent.addView(row);
        }

        // 滑块行
        private MaterialTextView addSliderWithLabel(LinearLayout parent, String label, float value, float from, float to, float step, String unit, OnSliderChangeListener listener) {
            MaterialTextView tv = new MaterialTextView(context);
            tv.setText(label + ": " + formatValue(value, unit));
            tv.setTextSize(13);
            tv.setTextColor(Theme.onSurfaceVariant);
            tv.setPadding(0, dp(12), 0, dp(4));
            parent.addView(tv);

            Slider slider = new Slider(context);
            slider.setSaveEnabled(false);
            slider.setValueFrom(from);
            slider.setValueTo(to);
            slider.setValue(value);
            slider.setStepSize(step);
            slider.setThumbTintList(ColorStateList.valueOf(Theme.primary));
            slider.setTrackActiveTintList(ColorStateList.valueOf(Theme.primary));
            slider.setTrackInactiveTintList(ColorStateList.valueOf(Theme.outlineVariant));
            slider.setHaloTintList(ColorStateList.valueOf(Theme.primary));
            slider.setHaloRadius(dp(8));
            slider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                    // Only user drags reach the listener. The programmatic setValue calls in
                    // refreshAll update their labels separately.
                    if (fromUser && listener != null) {
                        listener.onValueChanged(value);
                    }
                }
            });
            parent.addView(slider);

            // The slider reference is chosen by a substring of its label. "不透明度" matches the "透明度"
            // branch.
            if (label.contains("字号")) {
                sliderTextSize = slider;
            } else if (label.contains("速度")) {
                sliderSpeed = slider;
            } else if (label.contains("行数")) {
                sliderLines = slider;
            } else if (label.contains("透明度")) {
                sliderAlpha = slider;
            } else if (label.contains("描边")) {
                sliderStroke = slider;
            }
            return tv;
        }

        private interface OnSliderChangeListener {
            void onValueChanged(float value);
        }

        /**
         * Formatting per unit: "sp", "行" and "px" show integers, "x" shows one decimal, and "%"
         * multiplies by 100, so 0.5 gives "50%".
         */
        private String formatValue(float value, String unit) {
            if (unit.equals("sp")) return (int) value + " " + unit;
            if (unit.equals("x")) return String.format("%.1f", value) + unit;
            if (unit.equals("行")) return (int) value + " " + unit;
            if (unit.equals("%")) return (int) (value * 100) + "%";
            if (unit.equals("px")) return (int) value + " " + unit;
            return value + " " + unit;
        }

        // 刷新所有控件（恢复默认时调用）
        private void refreshAll() {
            // Every control is re-read from the engine after a reset, and the host is then
            // notified.
            if (switchEnabled != null) switchEnabled.setChecked(danmakuCore.isEnabled());
            if (sliderTextSize != null) sliderTextSize.setValue(danmakuCore.getTextSize());
            if (sliderSpeed != null) sliderSpeed.setValue(danmakuCore.getSpeed());
            if (sliderLines != null) sliderLines.setValue(danmakuCore.getMaxLines());
            if (sliderAlpha != null) sliderAlpha.setValue(danmakuCore.getAlpha());
            if (sliderStroke != null) sliderStroke.setValue(danmakuCore.getStrokeWidth());
            if (switchPreventOverlap != null) switchPreventOverlap.setChecked(danmakuCore.isPreventOverlap());
            if (tvTextSize != null) tvTextSize.setText("弹幕字号: " + (int) danmakuCore.getTextSize() + " sp");
            if (tvSpeed != null) tvSpeed.setText("弹幕速度: " + String.format("%.1f", danmakuCore.getSpeed()) + "x");
            if (tvLines != null) tvLines.setText("最大行数: " + danmakuCore.getMaxLines() + " 行");
            if (tvAlpha != null) tvAlpha.setText("不透明度: " + (int) (danmakuCore.getAlpha() * 100) + "%");
            if (tvStroke != null) tvStroke.setText("字体描边: " + danmakuCore.getStrokeWidth() + " px");
            refreshDataRow();
            refreshKeywordList();
            if (changeListener != null) changeListener.onDanmakuChanged();
        }

        private void refreshKeywordList() {
            if (keywordContainer == null || danmakuCore == null) return;
            // The keyword list is rebuilt from the engine each time. An empty list shows a
            // placeholder instead of chips.
            keywordContainer.removeAllViews();
            List<String> keywords = danmakuCore.getFilterKeywords();
            if (keywords.isEmpty()) {
                MaterialTextView tv = new MaterialTextView(context);
                tv.setText("暂无过滤关键词");
                tv.setTextSize(12);
                tv.setTextColor(Theme.outline);
                tv.setPadding(0, dp(4), 0, 0);
                keywordContainer.addView(tv);
                return;
            }
            for (String keyword : keywords) {
                Chip chip = new Chip(context);
                chip.setText(keyword);
                chip.setTextSize(12);
                chip.setChipMinHeight(dp(32));
                chip.setCloseIconVisible(true);
                chip.setCloseIconResource(android.R.drawable.ic_menu_close_clear_cancel);
                // M3 Chip 样式
                chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.surfaceContainerHighest));
                chip.setTextColor(Theme.onSurface);
                chip.setCloseIconTint(ColorStateList.valueOf(Theme.onSurfaceVariant));
                chip.setChipStrokeWidth(0);
                // Each chip removes the keyword it was built with and then rebuilds the list.
                chip.setOnCloseIconClickListener(v -> {
                    danmakuCore.removeFilterKeyword(keyword);
                    refreshKeywordList();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = dp(6);
                lp.bottomMargin = dp(4);
                keywordContainer.addView(chip, lp);
            }
        }

        private int dp(float dp) {
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    // 设置菜单
    public static class SettingBottomSheet extends BottomSheetDialogFragment {
        private VideoPlayerView playerView;
        private Context ctx;
        private boolean adFilterEnabled;
        private OnSettingChangeListener listener;
        private Handler sleepTimerUiHandler;    // 睡眠定时倒计时刷新
        private Runnable sleepTimerUiRunnable;  // 睡眠定时倒计时刷新

        /**
         * The sheet keeps a reference to the player view and reads its private skip and timer
         * fields directly. It only works while that view is alive.
         */
        public SettingBottomSheet(VideoPlayerView playerView, Context ctx, boolean adFilterEnabled) {
            this.playerView = playerView;
            this.ctx = ctx;
            this.adFilterEnabled = adFilterEnabled;
        }

        // 添加带标签徽章的分组卡片
        private LinearLayout addSection(LinearLayout parent, String title) {
            // 顶部标签徽章（surfaceContainerHighest 背景）
            addSectionTitleCard(parent, title);

            // 卡片内容容器
            return addSectionCard(parent);
        }

        // 添加分组标题（纯文字，onSurface 颜色）
        private LinearLayout addSectionPlainTitle(LinearLayout parent, String title) {
            // 顶部标签文字（onSurface 颜色）
            addSectionTitleText(parent, title);

            // 卡片内容容器
            return addSectionCard(parent);
        }

        // 添加无标题的分组卡片（保留外边距）
        private LinearLayout addSectionNoTitle(LinearLayout parent) {
            return addSectionCard(parent);
        }

        // 添加 M3 顶部标签徽章（surfaceContainerHighest 背景，系统行高包裹）
        private void addSectionTitleCard(LinearLayout parent, String title) {
            MaterialCardView titleCard = new MaterialCardView(ctx);
            titleCard.setRadius(dp(12));
            titleCard.setCardElevation(0);
            titleCard.setStrokeWidth(0);
            titleCard.setCardBackgroundColor(Theme.surfaceContainerHighest);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLp.bottomMargin = dp(8);
            titleCard.setLayoutParams(titleLp);

            MaterialTextView titleTv = new MaterialTextView(ctx);
            titleTv.setText(title);
            titleTv.setTextSize(14);
            titleTv.setTextColor(Theme.onSurface);
            titleTv.setTypeface(Typeface.DEFAULT_BOLD);
            titleTv.setPadding(dp(12), dp(6), dp(12), dp(6));
            titleCard.addView(titleTv);

            parent.addView(titleCard);
        }

        // 添加标题文字（纯文字，onSurface 颜色，无背景）
        private void addSectionTitleText(LinearLayout parent, String title) {
            MaterialTextView titleTv = new MaterialTextView(ctx);
            titleTv.setText(title);
            titleTv.setTextSize(14);
            titleTv.setTextColor(Theme.onSurface);
            titleTv.setTypeface(Typeface.DEFAULT_BOLD);
            titleTv.setPadding(dp(4), dp(6), dp(4), dp(8));
            parent.addView(titleTv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // 添加卡片内容容器（surfaceContainerHigh，20dp 圆角，16:12 padding）
        private LinearLayout addSectionCard(LinearLayout parent) {
            MaterialCardView card = new MaterialCardView(ctx);
            card.setRadius(dp(20));
            card.setCardElevation(0);
            card.setStrokeWidth(0);
            card.setCardBackgroundColor(Theme.surfaceContainerHigh);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = dp(16);
            card.setLayoutParams(cardLp);

            LinearLayout cardContent = new LinearLayout(ctx);
            cardContent.setOrientation(LinearLayout.VERTICAL);
            cardContent.setPadding(dp(16), dp(12), dp(16), dp(12));
            card.addView(cardContent);
            parent.addView(card);
            return cardContent;
        }

        public void setOnSettingChangeListener(OnSettingChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
            dialog.setOnShowListener(d -> {
                // Same pattern as the other sheets: the container is found only after show, then
                // forced expanded and rounded at the top.
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setPeekHeight(dp(400));

                    // M3 shape: 24dp 圆角，无边框
                    bottomSheet.setBackground(null);
                    GradientDrawable sheetBg = new GradientDrawable();
                    sheetBg.setColor(Theme.surfaceContainerLow);
                    float topRadius = dp(24);
                    sheetBg.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius, 0, 0, 0, 0});
                    bottomSheet.setBackgroundDrawable(sheetBg);
                }
            });
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout rootView = new LinearLayout(ctx);
            rootView.setOrientation(LinearLayout.VERTICAL);
            rootView.setBackgroundColor(Color.TRANSPARENT);

            // 拖动把手 + 标题（固定顶部）
            LinearLayout header = new LinearLayout(ctx);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(dp(24), dp(16), dp(24), 0);
            rootView.addView(header);

            View dragHandle = new View(ctx);
            int dhW = dp(40);
            int dhH = dp(4);
            LinearLayout.LayoutParams dhLp = new LinearLayout.LayoutParams(dhW, dhH);
            dhLp.gravity = Gravity.CENTER_HORIZONTAL;
            dhLp.bottomMargin = dp(16);
            dragHandle.setLayoutParams(dhLp);
            GradientDrawable dhBg = new GradientDrawable();
            dhBg.setShape(GradientDrawable.RECTANGLE);
            dhBg.setCornerRadius(dhH / 2f);
            dhBg.setColor(Theme.outline);
            dragHandle.setBackground(dhBg);
            header.addView(dragHandle);

            MaterialTextView title = new MaterialTextView(ctx);
            title.setText("播放设置");
            title.setTextSize(20);
            title.setTextColor(Theme.onSurface);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, 0, 0, dp(16));
            header.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 可滚动内容区
            NestedScrollView scrollView = new NestedScrollView(ctx);
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            rootView.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(24), 0, dp(24), dp(32));
            scrollView.addView(content);

            // 广告过滤
            LinearLayout s1 = addSectionNoTitle(content);
            LinearLayout ad = new LinearLayout(ctx);
            ad.setOrientation(LinearLayout.HORIZONTAL);
            ad.setGravity(Gravity.CENTER_VERTICAL);
            MaterialTextView adText = new MaterialTextView(ctx);
            adText.setText("广告过滤");
            adText.setTextSize(15);
            adText.setTextColor(Theme.onSurface);
            ad.addView(adText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            MaterialSwitch s = new MaterialSwitch(ctx);
            s.setTextSize(15);
            s.setTextColor(Theme.onSurface);
            s.setChecked(adFilterEnabled);
            s.setThumbTintList(ColorStateList.valueOf(Theme.primary));
            s.setTrackTintList(ColorStateList.valueOf(Theme.primaryContainer));
            s.setSaveEnabled(false);
            // The switch only reports the change. Applying it is left to the listener.
            s.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (listener != null) listener.onAdFilterEnabledChanged(isChecked);
            });
            ad.addView(s);
            s1.addView(ad);

            // 画面比例
            LinearLayout s2 = addSectionPlainTitle(content, "画面比例");
            addRatioSelection(s2);

            // 跳过片头片尾
            LinearLayout s3 = addSectionPlainTitle(content, "跳过片头片尾");
            addSkipSection(s3);

            // 睡眠定时
            LinearLayout s4 = addSectionPlainTitle(content, "睡眠定时");
            addSleepTimerSection(s4);

            return rootView;
        }

        private void addRatioSelection(LinearLayout parent) {
            ChipGroup chipGroup = new ChipGroup(ctx);
            chipGroup.setSingleSelection(true);
            chipGroup.setChipSpacingHorizontal(dp(8));
            chipGroup.setChipSpacingVertical(dp(8));
            parent.addView(chipGroup);

            // Labels and modes are parallel arrays: ratios[i] selects ratioModes[i]. The modes are
            // not in label order, for example the label at index 7 maps to mode 1.
            String[] ratios = {"自适应", "4:3", "16:9", "16:10", "1:1", "21:9", "32:9", "铺满", "裁剪铺满"};
            int[] ratioModes = {0, 2, 3, 4, 5, 6, 7, 1, 8};
            SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Same key and default as init() uses when it applies the scale mode at startup.
            int currentRatio = sp.getInt("video_scale_mode", 0);

            for (int i = 0; i < ratios.length; i++) {
                Chip chip = new Chip(ctx);
                chip.setText(ratios[i]);
                chip.setCheckable(true);
                chip.setSaveEnabled(false);
                chip.setChipMinHeight(dp(36));
                chip.setPadding(dp(12), 0, dp(12), 0);
                // M3 Chip 样式
                chip.setChipStrokeWidth(0);
                chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.surfaceContainerHighest));
                chip.setTextColor(Theme.onSurface);
                chip.setTextSize(14);
                final int ratio = ratioModes[i];
                chip.setOnClickListener(v -> {
                    if (listener != null) listener.onScaleModeChanged(ratio);
                    // 更新 Chip 选中状态
                    for (int j = 0; j < chipGroup.getChildCount(); j++) {
                        // Chip colours are set by hand, so every chip in the group is restyled on
                        // each click. Only the clicked one gets the selected look.
                        Chip c = (Chip) chipGroup.getChildAt(j);
                        if (c == chip) {
                            // M3 选中样式：primaryContainer 背景，primary 字色，勾图标
                            c.setChipBackgroundColor(ColorStateList.valueOf(Theme.primaryContainer));
                            c.setTextColor(Theme.primary);
                            // getIdentifier returns 0 when the resource is absent, in which case
                            // the chip stays without a check icon.
                            int doneIconId = ctx.getResources().getIdentifier("IcRoundDone", "drawable", ctx.getPackageName());
                            if (doneIconId != 0) {
                                c.setChipIconResource(doneIconId);
                                c.setChipIconTint(ColorStateList.valueOf(Theme.primary));
                                c.setChipIconSize(dp(18));
                            }
                        } else {
                            // 未选中样式：surfaceContainerHighest 背景，onSurface 字色，无图标
                            c.setChipBackgroundColor(ColorStateList.valueOf(Theme.surfaceContainerHighest));
                            c.setTextColor(Theme.onSurface);
                            c.setChipIcon(null);
                        }
                    }
                    // The new mode is persisted for the next start. The listener is what applies
                    // it to the current player.
                    sp.edit().putInt("video_scale_mode", ratio).apply();
                });
                // The saved mode is preselected with the same styling the click handler applies.
                if (ratio == currentRatio) {
                    chip.setChecked(true);
                    // M3 选中样式
                    chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.primaryContainer));
                    chip.setTextColor(Theme.primary);
                    int doneIconId = ctx.getResources().getIdentifier("IcRoundDone", "drawable", ctx.getPackageName());
                    if (doneIconId != 0) {
                        chip.setChipIconResource(doneIconId);
                        chip.setChipIconTint(ColorStateList.valueOf(Theme.primary));
                        chip.setChipIconSize(dp(18));
                    }
                }
                chipGroup.addView(chip);
            }
        }

        // 跳过片头片尾设置区域
        private void addSkipSection(LinearLayout parent) {
            // 获取视频总时长(ms)，最大 10 分钟
            long durationMs = playerView.player != null ? playerView.player.getDuration() : 0;
            int maxSeconds = durationMs > 0 ? (int) (durationMs / 1000) : 600;
            maxSeconds = Math.min(maxSeconds, 600);
            long intro = playerView.skipIntroEndMs;
            long outro = playerView.skipOutroStartMs;

            // ---- 片头结束时间 ----
            MaterialTextView introLabel = new MaterialTextView(ctx);
            introLabel.setText("片头结束：" + (intro > 0 ? playerView.formatTime(intro) : "未设置"));
            introLabel.setTextSize(14);
            introLabel.setTextColor(Theme.onSurface);
            introLabel.setPadding(0, 0, 0, dp(8));
            parent.addView(introLabel);

            // An unset value of -1 ms becomes 0 s through integer division. createTimeSlider then
            // clamps it into range.
            Slider introSlider = createTimeSlider((int) (intro / 1000), maxSeconds);
            introSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                    if (fromUser) {
                        // The value is truncated to whole seconds before scaling. 42.0 becomes
                        // 42,000 ms.
                        long ms = (long) value * 1000;
                        playerView.saveSkipIntroEnd(ms);
                        introLabel.setText("片头结束：" + playerView.formatTime(ms));
                    }
                }
            });
            parent.addView(introSlider);

            // 片头按钮行
            LinearLayout introBtnRow = new LinearLayout(ctx);
            introBtnRow.setOrientation(LinearLayout.HORIZONTAL);
            introBtnRow.setGravity(Gravity.CENTER_VERTICAL);
            introBtnRow.setPadding(0, dp(4), 0, dp(8));
            parent.addView(introBtnRow);

            MaterialButton btnIntroSet = new MaterialButton(ctx, null, R.attr.materialButtonOutlinedStyle);
            btnIntroSet.setText("设为当前位置");
            btnIntroSet.setTextColor(ColorStateList.valueOf(Theme.primary));
            btnIntroSet.setStrokeColorResource(android.R.color.transparent);
            btnIntroSet.setOnClickListener(v -> {
                long pos = playerView.player != null ? playerView.player.getCurrentPosition() : 0;
                // 限制在 10 分钟以内
                pos = Math.min(pos, 600 * 1000);
                // The saved value is capped at 600,000 ms (10 minutes), matching the load-time
                // clamp.
                playerView.saveSkipIntroEnd(pos);
                introLabel.setText("片头结束：" + playerView.formatTime(pos));
                introSlider.setValue((int) (pos / 1000));
                Toast.makeText(ctx, "片头结束已设为 " + playerView.formatTime(pos), Toast.LENGTH_SHORT).show();
            });
            LinearLayout.LayoutParams btnP1 = new LinearLayout.LayoutParams(0, dp(40), 1);
            btnP1.rightMargin = dp(4);
            introBtnRow.addView(btnIntroSet, btnP1);

            MaterialButton btnIntroClear = new MaterialButton(ctx, null, R.attr.materialButtonOutlinedStyle);
            btnIntroClear.setText("清除");
            btnIntroClear.setTextColor(ColorStateList.valueOf(Theme.onSurfaceVariant));
            btnIntroClear.setStrokeColorResource(android.R.color.transparent);
            btnIntroClear.setOnClickListener(v -> {
                playerView.clearSkipIntro();
                introLabel.setText("片头结束：未设置");
                introSlider.setValue(0);
            });
            LinearLayout.LayoutParams btnP2 = new LinearLayout.LayoutParams(0, dp(40), 1);
            btnP2.leftMargin = dp(4);
            introBtnRow.addView(btnIntroClear, btnP2);

            // ---- 片尾跳过时间（距离结尾） ----
            MaterialTextView outroLabel = new MaterialTextView(ctx);
            outroLabel.setText("片尾跳过：" + (outro > 0 ? "最后 " + playerView.formatTime(outro) : "未设置"));
            outroLabel.setTextSize(14);
            outroLabel.setTextColor(Theme.onSurface);
            outroLabel.setPadding(0, dp(12), 0, dp(8));
            parent.addView(outroLabel);

            Slider outroSlider = createTimeSlider((int) (outro / 1000), maxSeconds);
            outroSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                    if (fromUser) {
                        long ms = (long) value * 1000;
                        playerView.saveSkipOutroStart(ms);
                        // Saving 0 from the slider stores 0, which the label and
                        // checkSkipIntroOutro both treat as unset because they require a value
                        // above 0.
                        outroLabel.setText("片尾跳过：" + (ms > 0 ? "最后 " + playerView.formatTime(ms) : "未设置"));
                    }
                }
            });
            parent.addView(outroSlider);

            // 片尾按钮行
            LinearLayout outroBtnRow = new LinearLayout(ctx);
            outroBtnRow.setOrientation(LinearLayout.HORIZONTAL);
            outroBtnRow.setGravity(Gravity.CENTER_VERTICAL);
            outroBtnRow.setPadding(0, dp(4), 0, 0);
            parent.addView(outroBtnRow);

            MaterialButton btnOutroSet = new MaterialButton(ctx, null, R.attr.materialButtonOutlinedStyle);
            btnOutroSet.setText("设为当前位置");
            btnOutroSet.setTextColor(ColorStateList.valueOf(Theme.primary));
            btnOutroSet.setStrokeColorResource(android.R.color.transparent);
            btnOutroSet.setOnClickListener(v -> {
                long pos = playerView.player != null ? playerView.player.getCurrentPosition() : 0;
                long dur = playerView.player != null ? playerView.player.getDuration() : 0;
                // The stored outro value is the time left from the current position. For example,
                // 1,440,000 − 1,350,000 gives 90,000 ms, shown as "last 01:30". Without a player
                // both values are 0 and the result is 0.
                long remaining = Math.max(0, dur - pos);
                // 限制在 10 分钟以内
                remaining = Math.min(remaining, 600 * 1000);
                playerView.saveSkipOutroStart(remaining);
                outroLabel.setText("片尾跳过：" + (remaining > 0 ? "最后 " + playerView.formatTime(remaining) : "未设置"));
                outroSlider.setValue((int) (remaining / 1000));
                Toast.makeText(ctx, "片尾跳过已设为最后 " + playerView.formatTime(remaining), Toast.LENGTH_SHORT).show();
            });
            // The same LayoutParams objects as the intro row are reused, so both rows get
            // identical sizes and margins.
            outroBtnRow.addView(btnOutroSet, btnP1);

            MaterialButton btnOutroClear = new MaterialButton(ctx, null, R.attr.materialButtonOutlinedStyle);
            btnOutroClear.setText("清除");
            btnOutroClear.setTextColor(ColorStateList.valueOf(Theme.onSurfaceVariant));
            btnOutroClear.setStrokeColorResource(android.R.color.transparent);
            btnOutroClear.setOnClickListener(v -> {
                playerView.clearSkipOutro();
                outroLabel.setText("片尾跳过：未设置");
                outroSlider.setValue(0);
            });
            outroBtnRow.addView(btnOutroClear, btnP2);
        }

        // 创建时间滑块
        private Slider createTimeSlider(int valueSec, int maxSec) {
            Slider slider = new Slider(ctx);
            slider.setSaveEnabled(false);
            slider.setValueFrom(0);
            slider.setValueTo(maxSec);
            slider.setStepSize(1);
            // The starting value is clamped into 0..maxSec so the slider is never given a value
            // outside its range.
            slider.setValue(Math.max(0, Math.min(valueSec, maxSec)));
            slider.setThumbTintList(ColorStateList.valueOf(Theme.primary));
            slider.setTrackActiveTintList(ColorStateList.valueOf(Theme.primary));
            slider.setTrackInactiveTintList(ColorStateList.valueOf(Theme.outlineVariant));
            slider.setHaloTintList(ColorStateList.valueOf(Theme.primary));
            slider.setHaloRadius(dp(8));
            return slider;
        }

        private void addSleepTimerSection(LinearLayout parent) {
            MaterialTextView tv = new MaterialTextView(ctx);
            tv.setTextSize(14);
            tv.setTextColor(Theme.onSurface);
            tv.setPadding(0, 0, 0, dp(8));
            parent.addView(tv);

            Slider timerSlider = new Slider(ctx);
            timerSlider.setSaveEnabled(false);
            timerSlider.setValueFrom(0);
            // The timer range is 0 to 720 minutes, which is 12 hours, in 1-minute steps.
            timerSlider.setValueTo(720);
            timerSlider.setStepSize(1);
            // 初始化：读取已保存的定时并反映到滑块上
            int initialMinutes = 0;
            if (playerView.sleepTimerExpireMs > System.currentTimeMillis()) {
                // Remaining time rounds down to whole minutes. 5,430,000 ms left shows as 90.
                initialMinutes = Math.max(0, Math.min(720, (int) ((playerView.sleepTimerExpireMs - System.currentTimeMillis()) / 60000)));
            }
            timerSlider.setValue(initialMinutes);
            tv.setText(formatTimerLabel(initialMinutes));
            timerSlider.setThumbTintList(ColorStateList.valueOf(Theme.primary));
            timerSlider.setTrackActiveTintList(ColorStateList.valueOf(Theme.primary));
            timerSlider.setTrackInactiveTintList(ColorStateList.valueOf(Theme.outlineVariant));
            timerSlider.setHaloTintList(ColorStateList.valueOf(Theme.primary));
            timerSlider.setHaloRadius(dp(8));
            timerSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                    if (fromUser) {
                        tv.setText(formatTimerLabel((int) value));
                    }
                }
            });
            parent.addView(timerSlider);

            MaterialButton btnTimer = new MaterialButton(ctx);
            btnTimer.setText(initialMinutes > 0 ? "取消定时" : "启动定时");
            btnTimer.setBackgroundColor(Theme.primary);
            btnTimer.setTextColor(ColorStateList.valueOf(Theme.onPrimary));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            tp.topMargin = dp(16);
            parent.addView(btnTimer, tp);

            // 每秒刷新剩余时间标签
            sleepTimerUiHandler = new Handler(Looper.getMainLooper());
            // Counts down once per second while a timer is active. At expiry it stops reposting
            // and resets the label, button and slider.
            sleepTimerUiRunnable = new Runnable() {
                @Override
                public void run() {
                    if (playerView.sleepTimerExpireMs > System.currentTimeMillis()) {
                        long remaining = playerView.sleepTimerExpireMs - System.currentTimeMillis();
                        tv.setText(formatTimerCountdown(remaining));
                        sleepTimerUiHandler.postDelayed(this, 1000);
                    } else {
                        tv.setText(formatTimerLabel(0));
                        btnTimer.setText("启动定时");
                        timerSlider.setValue(0);
                    }
                }
            };
            if (playerView.sleepTimerExpireMs > System.currentTimeMillis()) {
                sleepTimerUiHandler.post(sleepTimerUiRunnable);
            }

            btnTimer.setOnClickListener(v -> {
                int minutes = (int) timerSlider.getValue();

                // The button's label decides the action: a label containing "取消" cancels, anything
                // else starts.
                if (btnTimer.getText().toString().contains("取消")) {
                    playerView.cancelSleepTimer();
                    sleepTimerUiHandler.removeCallbacks(sleepTimerUiRunnable);
                    btnTimer.setText("启动定时");
                    timerSlider.setValue(0);
                    tv.setText(formatTimerLabel(0));
                    Toast.makeText(ctx, "定时关闭已取消", Toast.LENGTH_SHORT).show();
                } else {
                    // Starting with 0 minutes is refused here, so setSleepTimer is only called
                    // with a positive value from this sheet.
                    if (minutes <= 0) {
                        Toast.makeText(ctx, "请选择定时时长", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    playerView.setSleepTimer(minutes);
                    btnTimer.setText("取消定时");
                    // The callback is removed before posting so only one countdown chain runs.
                    sleepTimerUiHandler.removeCallbacks(sleepTimerUiRunnable);
                    sleepTimerUiHandler.post(sleepTimerUiRunnable);
                }
            });
        }

        private String formatTimerLabel(int minutes) {
            // 135 minutes gives "2 小时 15 分钟", 120 gives "2 小时", 45 gives "45 分钟", and 0 or less
            // gives "关闭".
            if (minutes <= 0) return "关闭";
            int h = minutes / 60;
            int m = minutes % 60;
            if (h > 0 && m > 0) return h + " 小时 " + m + " 分钟";
            if (h > 0) return h + " 小时";
            return m + " 分钟";
        }

        private String formatTimerCountdown(long remainingMs) {
            // Negative remaining time shows as 0. For example, 3,725,000 ms gives "剩余 1:02:05" and
            // 125,000 ms gives "剩余 02:05".
            int totalSec = (int) (Math.max(0, remainingMs) / 1000);
            int h = totalSec / 3600;
            int m = (totalSec % 3600) / 60;
            int s = totalSec % 60;
            if (h > 0) {
                return String.format("剩余 %d:%02d:%02d", h, m, s);
            }
            return String.format("剩余 %02d:%02d", m, s);
        }

        private int dp(int value) {
            return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // 清理睡眠定时每秒刷新 Runnable，防止泄漏
            if (sleepTimerUiHandler != null && sleepTimerUiRunnable != null) {
                // Stops the per-second refresh once the sheet's views are gone. Otherwise it keeps
                // posting and updating detached views.
                sleepTimerUiHandler.removeCallbacks(sleepTimerUiRunnable);
            }
        }
    }

    /** 设置变更监听器 */
    public interface OnSettingChangeListener {
        // 广告过滤开关变更
        void onAdFilterEnabledChanged(boolean enabled);
        // 画面比例变更
        void onScaleModeChanged(int rescaleMode);
    }

    /** 倍速选择 BottomSheetDialog */
    public static class SpeedBottomSheetDialog extends BottomSheetDialogFragment {
        private float currentSpeed = 1.0f;
        private float longPressSpeed = 2.0f;
        private List<Float> speedPresets;
        private OnSpeedSelectedListener listener;
        private ChipGroup chipGroup;
        private MaterialTextView tvCurrentSpeed, tvLongPressSpeed;

        // 上下文引用
        private Context ctx;

        public interface OnSpeedSelectedListener {
            void onSpeedSelected(float speed);          // 选择倍速回调
            void onLongPressSpeedChanged(float speed);  // 长按倍速变更回调
        }

        public void setCurrentSpeed(float speed) {
            this.currentSpeed = speed;
        }

        public void setLongPressSpeed(float speed) {
            this.longPressSpeed = speed;
        }

        public void setSpeedPresets(List<Float> presets) {
            // A copy is kept, so later changes to the caller's list do not affect an open sheet.
            this.speedPresets = new ArrayList<>(presets);
        }

        public void setOnSpeedSelectedListener(OnSpeedSelectedListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // onCreateDialog runs before onCreateView, so ctx is set by the time the views are
            // built.
            this.ctx = requireContext();
            BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());
            dialog.setOnShowListener(d -> {
                FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    behavior.setPeekHeight(dp(400));

                    // M3 shape: 24dp 顶部圆角，无边框
                    bottomSheet.setBackground(null);
                    GradientDrawable sheetBg = new GradientDrawable();
                    sheetBg.setColor(Theme.surfaceContainerLow);
                    float topRadius = dp(24);
                    sheetBg.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius, 0, 0, 0, 0});
                    bottomSheet.setBackgroundDrawable(sheetBg);
                }
            });
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout rootView = new LinearLayout(ctx);
            rootView.setOrientation(LinearLayout.VERTICAL);
            rootView.setBackgroundColor(Color.TRANSPARENT);

            // 拖动把手 + 标题（固定顶部，不滚动）
            LinearLayout header = new LinearLayout(ctx);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(dp(24), dp(16), dp(24), 0);
            rootView.addView(header);

            View dragHandle = new View(ctx);
            int dhW = dp(40);
            int dhH = dp(4);
            LinearLayout.LayoutParams dhLp = new LinearLayout.LayoutParams(dhW, dhH);
            dhLp.gravity = Gravity.CENTER_HORIZONTAL;
            dhLp.bottomMargin = dp(16);
            dragHandle.setLayoutParams(dhLp);
            GradientDrawable dhBg = new GradientDrawable();
            dhBg.setShape(GradientDrawable.RECTANGLE);
            dhBg.setCornerRadius(dhH / 2f);
            dhBg.setColor(Theme.outline);
            dragHandle.setBackground(dhBg);
            header.addView(dragHandle);

            MaterialTextView title = new MaterialTextView(ctx);
            title.setText("播放速度");
            title.setTextSize(20);
            title.setTextColor(Theme.onSurface);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(0, 0, 0, dp(8));
            header.addView(title);

            MaterialTextView subtitle = new MaterialTextView(ctx);
            subtitle.setText("点击标签立即切换倍速，下方设置长按倍速");
            subtitle.setTextSize(12);
            subtitle.setTextColor(Theme.onSurfaceVariant);
            subtitle.setPadding(0, 0, 0, dp(24));
            header.addView(subtitle);

            // 可滚动内容区（包裹在 NestedScrollView 内，防止内容溢出）
            NestedScrollView scrollView = new NestedScrollView(ctx);
            scrollView.setBackgroundColor(Color.TRANSPARENT);
            rootView.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(24), 0, dp(24), dp(32));
            scrollView.addView(content);

            // 当前倍速显示
            tvCurrentSpeed = new MaterialTextView(ctx);
            tvCurrentSpeed.setText(String.format("当前: %.2fx", currentSpeed));
            tvCurrentSpeed.setTextSize(16);
            tvCurrentSpeed.setTextColor(Theme.primary);
            tvCurrentSpeed.setTypeface(Typeface.DEFAULT_BOLD);
            tvCurrentSpeed.setPadding(0, 0, 0, dp(16));
            content.addView(tvCurrentSpeed);

            MaterialTextView chipTitle = new MaterialTextView(ctx);
            chipTitle.setText("点击标签切换倍速");
            chipTitle.setTextSize(14);
            chipTitle.setTextColor(Theme.onSurfaceVariant);
            chipTitle.setPadding(0, dp(8), 0, dp(12));
            content.addView(chipTitle);

            // Chip 选择区域
            chipGroup = new ChipGroup(ctx);
            chipGroup.setSingleSelection(true);
            chipGroup.setChipSpacingHorizontal(dp(8));
            chipGroup.setChipSpacingVertical(dp(8));
            chipGroup.setPadding(0, 0, 0, dp(24));
            content.addView(chipGroup);
            refreshChips();

            View divider = new View(ctx);
            divider.setBackgroundColor(Theme.outlineVariant);
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            divLp.topMargin = dp(8);
            divLp.bottomMargin = dp(16);
            divider.setLayoutParams(divLp);
            content.addView(divider);

            MaterialTextView longPressTitle = new MaterialTextView(ctx);
            longPressTitle.setText("长按倍速设置");
            longPressTitle.setTextSize(14);
            longPressTitle.setTextColor(Theme.onSurfaceVariant);
            longPressTitle.setPadding(0, 0, 0, dp(8));
            content.addView(longPressTitle);

            tvLongPressSpeed = new MaterialTextView(ctx);
            tvLongPressSpeed.setText(String.format("长按屏幕时倍速: %.2fx", longPressSpeed));
            tvLongPressSpeed.setTextSize(14);
            tvLongPressSpeed.setTextColor(Theme.onSurface);
            tvLongPressSpeed.setPadding(0, 0, 0, dp(8));
            content.addView(tvLongPressSpeed);

            Slider slider = new Slider(ctx);
            slider.setSaveEnabled(false);
            // longPressSpeed must lie in 1.0 to 6.0 on a 0.25 step. Saved values come only from
            // this slider or the 2.0 default.
            slider.setValueFrom(1.0f);
            slider.setValueTo(6.0f);
            slider.setStepSize(0.25f);
            slider.setValue(longPressSpeed);
            slider.setThumbTintList(ColorStateList.valueOf(Theme.primary));
            slider.setTrackActiveTintList(ColorStateList.valueOf(Theme.primary));
            slider.setTrackInactiveTintList(ColorStateList.valueOf(Theme.outlineVariant));
            slider.setHaloTintList(ColorStateList.valueOf(Theme.primary));
            slider.setHaloRadius(dp(8));
            slider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider s, float value, boolean fromUser) {
                    if (fromUser) {
                        longPressSpeed = value;
                        tvLongPressSpeed.setText(String.format("长按屏幕时倍速: %.2fx", value));
                        if (listener != null) listener.onLongPressSpeedChanged(value);
                    }
                }
            });
            slider.setPadding(0, 0, 0, dp(16));
            content.addView(slider);

            return rootView;
        }

        private void refreshChips() {
            chipGroup.removeAllViews();
            for (Float s : speedPresets) {
                final float speed = s;
                Chip chip = new Chip(ctx);
                chip.setText(String.format("%.2fx", speed));
                chip.setCheckable(true);
                chip.setSaveEnabled(false);
                chip.setChipMinHeight(dp(40));
                chip.setPadding(dp(12), 0, dp(12), 0);
                chip.setChipStrokeWidth(0);
                // M3 Chip 样式：未选中状态
                chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.surfaceContainerHighest));
                chip.setTextColor(Theme.onSurface);
                chip.setChipIcon(null);
                chip.setOnClickListener(v -> {
                    // The speed is parsed back from the chip text, so "1.25x" becomes 1.25.
                    // Presets are effectively rounded to two decimals by the format.
                    currentSpeed = Float.parseFloat(chip.getText().toString().replace("x", ""));
                    if (listener != null) listener.onSpeedSelected(currentSpeed);
                    // Choosing a speed closes the sheet, and the chips are not restyled.
                    dismiss();
                });
                chipGroup.addView(chip);
            }
            // 更新选中状态
            updateChipSelection(currentSpeed);
        }

        private void updateChipSelection(float currentSpeed) {
            for (int i = 0; i < chipGroup.getChildCount(); i++) {
                Chip chip = (Chip) chipGroup.getChildAt(i);
                // A tolerance of 0.001 lets the parsed text match float presets such as 1.25.
                boolean isSelected = Math.abs(Float.parseFloat(chip.getText().toString().replace("x", "")) - currentSpeed) < 0.001f;
                chip.setChecked(isSelected);
                if (isSelected) {
                    // M3 选中样式：primaryContainer 背景，primary 字色，勾图标
                    chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.primaryContainer));
                    chip.setTextColor(Theme.primary);
                    int doneIconId = ctx.getResources().getIdentifier("IcRoundDone", "drawable", ctx.getPackageName());
                    // The check icon falls back to a mipmap, and a missing icon leaves the chip
                    // without one.
                    if (doneIconId == 0) doneIconId = ctx.getResources().getIdentifier("IcRoundDone", "mipmap", ctx.getPackageName());
                    if (doneIconId != 0) {
                        chip.setChipIconResource(doneIconId);
                        chip.setChipIconTint(ColorStateList.valueOf(Theme.primary));
                        chip.setChipIconSize(dp(18));
                    }
                } else {
                    // M3 未选中样式：surfaceContainerHighest 背景，onSurface 字色
                    chip.setChipBackgroundColor(ColorStateList.valueOf(Theme.surfaceContainerHighest));
                    chip.setTextColor(Theme.onSurface);
                    chip.setChipIcon(null);
                }
            }
        }

        private int dp(int dp) {
            return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    public VideoPlayerView(Context context) {
        super(context);
        mContext = context;
        // mActivity stays null for other contexts. Brightness changes, the speed sheet and the
        // danmaku settings then do nothing.
        if (context instanceof AppCompatActivity) {
            mActivity = (AppCompatActivity) context;
        }
        init();
    }

    private void init() {
        // 设置黑色背景
        setBackgroundColor(Color.BLACK);

        // 获取屏幕尺寸
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // 初始化 AudioManager
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // 获取当前系统亮度和音量
        brightness = getSystemBrightness();
        // Both are read before any touch so the first gesture has a starting value.
        volume = getCurrentVolumePercent();

        // 播放器视图（放在最底层）
        player = MediaPlayerCore.createPlayer(mContext);
        playerRenderView = player.getRenderView();
        // Index 0 keeps video rendering under every layer added later.
        addView(playerRenderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 添加播放器状态监听器
        player.addOnPlayerEventListener(new MediaPlayerCore.IMediaPlayer.OnPlayerEventListener() {
            @Override
            public void onStateChanged(int state) {
                updateUIByState(state);
                // 播放状态变为 PLAYING 时通知页面层
                if (state == STATE_PLAYING && callback != null) {
                    // This fires on every transition into the playing state, not only the first
                    // one after loading.
                    callback.onPrepared();
                }
                // Danmaku follows player state after the UI is updated.
                syncDanmakuWithPlayerState(state);
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
                videoWidth = width;
                videoHeight = height;
                if (tvResolution != null) {
                    tvResolution.setText(videoWidth + "×" + videoHeight);
                }
            }

            @Override
            public void onBufferingUpdate(int percent) {
                // 缓冲进度由主循环 updateTask 通过 player.getBufferedSegments() 直接获取
            }

            @Override
            public void onError(Exception e) {
                updateUIByState(STATE_ERROR);
                Toast.makeText(mContext, "视频播放失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                if (errorListener != null) {
                    errorListener.onPlayError(e);
                }
            }
        });

        // 从SharedPreferences读取广告过滤设置并应用
        SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Ad filtering defaults to on and is applied globally through AdFilter before any URL is
        // set.
        boolean adFilter = sp.getBoolean("ad_filter_enabled", true);
        AdFilter.setEnabled(adFilter);

        // 加载并应用保存的画面比例
        int rescaleMode = sp.getInt("video_scale_mode", 0);
        // The scale mode saved by the settings sheet is applied at construction. Mode 0 is used
        // when nothing is saved.
        player.setVideoScaleMode(rescaleMode);

        // 弹幕层
        setupDanmakuLayer();
        // 添加手势提示视图
        setupGestureHintView();
        // 添加加载动画视图
        setupLoadingView();
        // 添加控制层视图
        setupControlLayer();
        // 手势检测
        setupGestureDetector();
        // 启动时恢复睡眠定时
        loadSleepTimer();

        // 加载保存的长按倍速设置
        loadLongPressSpeed();

        // 启动主循环
        handler.post(updateTask);
        // Starts the 3-second auto-hide window from construction. updateTask's first run comes
        // after init returns.
        lastInteractionTime = System.currentTimeMillis();
    }

    /**
     * 弹幕层初始化
     */
    private void setupDanmakuLayer() {
        danmakuCore = new DanmakuCore(mContext);

        // 设置弹幕进度提供者（同步播放进度）
        danmakuCore.setProgressProvider(() -> {
            // Before a player exists, the danmaku engine sees position 0.
            if (player != null) {
                return player.getCurrentPosition();
            }
            return 0;
        });

        // 创建弹幕视图并添加到控制层之下
        View danmakuView = danmakuCore.createDanmakuView();
        // 根据 danmakuEnabled 设置初始可见性
        danmakuEnabled = danmakuCore.isEnabled();
        // The initial visibility follows the engine's own enabled state, which also seeds
        // danmakuEnabled.
        danmakuView.setVisibility(danmakuEnabled ? VISIBLE : GONE);
        // Added right after the render view and before the hint, loading and control layers.
        // addView order puts danmaku above video and under the controls.
        addView(danmakuView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 控制层初始化
     */
    private void setupControlLayer() {
        // 创建控制层容器
        controlLayer = new FrameLayout(mContext);
        LayoutParams controlParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        controlLayer.setLayoutParams(controlParams);
        // The control layer is added last, so it sits above danmaku, hints and the loading
        // overlay.
        addView(controlLayer);

        // 设置顶部工具栏
        setupTopBar();

        // 设置中央播放按钮
        setupCenterPlayButton();

        // 设置底部控制栏
        setupBottomBar();

        // 设置右侧锁定容器
        setupRightLockContainer();

        // 初始可见性：仅横屏显示部分按钮
        updatePipAndLockVisibility();
    }

    /**
     * 顶部工具栏
     * 包含：返回按钮、标题、分辨率、小窗、更多
     */
    private void setupTopBar() {
        // 顶部工具栏
        topContainer = new LinearLayout(mContext);
        topContainer.setOrientation(LinearLayout.HORIZONTAL);
        topContainer.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams topParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        topParams.gravity = Gravity.TOP;
        topParams.topMargin = dp(20);
        topParams.leftMargin = dp(16);
        topParams.rightMargin = dp(16);
        topContainer.setLayoutParams(topParams);
        controlLayer.addView(topContainer);

        // 返回按钮
        backContainer = createCircleButton("MaterialSymbolsArrowBackIosRounded");
        backContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            if (callback != null) callback.onBackClick();
        });
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        topContainer.addView(backContainer, backParams);

        // 标题区域（占据剩余空间）
        LinearLayout titleRow = new LinearLayout(mContext);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(
                0, dp(36), 1.0f);
        titleRowParams.leftMargin = dp(8);
        titleRowParams.rightMargin = dp(8);
        topContainer.addView(titleRow, titleRowParams);

        // 标题
        titleContainer = createPillButton();
        titleContainer.setPadding(dp(12), dp(8), dp(12), dp(8));
        tvTitle = new TextView(mContext);
        tvTitle.setTextColor(Color.parseColor("#333333"));
        tvTitle.setTextSize(12);
        tvTitle.setText(videoTitle);
        tvTitle.setMaxLines(1);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams tvTitleParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        tvTitleParams.gravity = Gravity.CENTER;
        tvTitle.setLayoutParams(tvTitleParams);
        titleContainer.addView(tvTitle);
        LinearLayout.LayoutParams titleContainerParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(36));
        titleContainerParams.rightMargin = dp(8);
        titleRow.addView(titleContainer, titleContainerParams);

        // 分辨率标签
        resolutionContainer = createPillButton();
        resolutionContainer.setPadding(dp(12), dp(8), dp(12), dp(8));
        tvResolution = new TextView(mContext);
        tvResolution.setTextColor(Color.parseColor("#333333"));
        tvResolution.setTextSize(10);
        tvResolution.setText("--×--");
        tvResolution.setMaxLines(1);
        tvResolution.setEllipsize(TextUtils.TruncateAt.END);
        tvResolution.setTypeface(Typeface.DEFAULT_BOLD);
        resolutionContainer.addView(tvResolution, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams resolutionParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(36));
        resolutionParams.rightMargin = dp(12);
        titleRow.addView(resolutionContainer, resolutionParams);

        // 右侧按钮区（小窗、更多）
        LinearLayout rightBtnRow = new LinearLayout(mContext);
        rightBtnRow.setOrientation(LinearLayout.HORIZONTAL);
        rightBtnRow.setGravity(Gravity.CENTER_VERTICAL);

        // 小窗按钮
        pipContainer = createCircleButton("IcRoundPictureInPicture");
        // createCircleButton puts the icon at child index 0. All the icon lookups below rely on
        // that.
        ivPip = (ImageView) pipContainer.getChildAt(0);
        pipContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            enterPipMode();
        });
        LinearLayout.LayoutParams pipParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        pipParams.rightMargin = dp(8);
        rightBtnRow.addView(pipContainer, pipParams);

        // 更多按钮
        moreContainer = createCircleButton("MaterialSymbolsMoreVert");
        moreContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            // 弹出设置
            showSettingBottomSheet();
        });
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        rightBtnRow.addView(moreContainer, moreParams);

        LinearLayout.LayoutParams rightBtnParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(36));
        topContainer.addView(rightBtnRow, rightBtnParams);
    }

    /** 视频中间播放暂停按钮 */
    private void setupCenterPlayButton() {
        // 屏幕中心播放控制按钮
        playCircleContainer = new FrameLayout(mContext);
        GradientDrawable centerBg = new GradientDrawable();
        centerBg.setShape(GradientDrawable.OVAL);
        centerBg.setColor(0xCCFFFFFF);
        centerBg.setStroke(2, Color.WHITE);
        playCircleContainer.setBackground(centerBg);
        ivPlayControl = new ImageView(mContext);
        ivPlayControl.setImageResource(getDrawableId("IcRoundPlayArrow"));
        ivPlayControl.setColorFilter(Color.parseColor("#333333"));
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER);
        playCircleContainer.addView(ivPlayControl, playParams);
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(dp(80), dp(80));
        centerParams.gravity = Gravity.CENTER;
        playCircleContainer.setLayoutParams(centerParams);
        playCircleContainer.setOnClickListener(v -> {
            if (!isLocked) {
                togglePlayPause();
            }
        });
        controlLayer.addView(playCircleContainer);
    }

    /**
     * 底部控制栏
     * 包含：播放暂停、倍速、弹幕、下一集、全屏切换、进度条、时间显示
     */
    private void setupBottomBar() {
        bottomContainer = new LinearLayout(mContext);
        bottomContainer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams bottomParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        bottomParams.leftMargin = dp(16);
        bottomParams.rightMargin = dp(16);
        bottomParams.bottomMargin = dp(12);
        bottomContainer.setLayoutParams(bottomParams);
        controlLayer.addView(bottomContainer);

        // 底部按钮行（播放暂停、倍速、弹幕、下一集、全屏）
        buttonRow = new LinearLayout(mContext);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        buttonRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        bottomContainer.addView(buttonRow);

        // 播放/暂停按钮
        playPauseContainer = createCircleButton("IcRoundPause");
        ivPlayPause = (ImageView) playPauseContainer.getChildAt(0);
        playPauseContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            if (!isLocked) {
                togglePlayPause();
            }
        });
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        playParams.rightMargin = dp(8);
        buttonRow.addView(playPauseContainer, playParams);

        // 播放倍速按钮
        speedContainer = createCircleButton("IcRoundSpeed");
        ivSpeed = (ImageView) speedContainer.getChildAt(0);
        // 倍速文本（默认隐藏，长按时显示）
        tvSpeed = new TextView(mContext);
        tvSpeed.setTextColor(Color.parseColor("#333333"));
        tvSpeed.setTextSize(9);
        tvSpeed.setText("1.0x");
        tvSpeed.setTypeface(Typeface.DEFAULT_BOLD);
        tvSpeed.setGravity(Gravity.CENTER);
        tvSpeed.setVisibility(GONE);
        FrameLayout.LayoutParams tvSpeedParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The speed label is the second child of speedContainer. Long-press speed repositions both
        // children.
        speedContainer.addView(tvSpeed, tvSpeedParams);
        setupSpeedButton();
        LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        speedParams.rightMargin = dp(8);
        buttonRow.addView(speedContainer, speedParams);

        // 弹幕按钮
        danmakuContainer = createCircleButton("MingcuteDanmakuOnFill");
        ivDanmaku = (ImageView) danmakuContainer.getChildAt(0);
        updateDanmakuIcon();
        danmakuContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            if (!isLocked) {
                toggleDanmaku();
            }
        });
        // 长按打开弹幕设置
        danmakuContainer.setOnLongClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            if (!isLocked) {
                showDanmakuSettingsDialog();
            }
            return true;
        });
        LinearLayout.LayoutParams danmakuParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        danmakuParams.rightMargin = dp(8);
        buttonRow.addView(danmakuContainer, danmakuParams);

        // 弹性空间
        View spacer = new View(mContext);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                0, 0, 1.0f));
        buttonRow.addView(spacer);

        // 下一集按钮
        nextContainer = createCircleButton("IcRoundSkipNext");
        ivNext = (ImageView) nextContainer.getChildAt(0);
        nextContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            if (nextEpisodeListener != null && nextEpisodeListener.hasNextEpisode()) {
                nextEpisodeListener.onNextEpisode();
            } else {
                Toast.makeText(mContext, "没有下一集了", Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        nextParams.leftMargin = dp(8);
        buttonRow.addView(nextContainer, nextParams);

        // 全屏按钮
        fullScreenContainer = createCircleButton("IcRoundScreenRotation");
        ivFullScreen = (ImageView) fullScreenContainer.getChildAt(0);
        fullScreenContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            if (callback != null) {
                // The state flips only when a callback is set. Without one, the button does
                // nothing.
                isFullScreen = !isFullScreen;
                // Unlocking happens before leaving full screen, so the lock cannot outlast the
                // landscape layout that shows its button.
                if (!isFullScreen && isLocked) {
                    // 退出全屏时自动解锁，避免隐藏屏幕后无法操作
                    toggleLock();
                }
                if (mContext instanceof Activity) {
                    Activity act = (Activity) mContext;
                    if (isFullScreen) {
                        // Full screen lets the sensor pick any orientation, and leaving it forces
                        // portrait.
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    } else {
                        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                callback.onFullScreenToggle(isFullScreen);
            }
        });
        LinearLayout.LayoutParams fullScreenParams = new LinearLayout.LayoutParams(
                dp(36), dp(36));
        fullScreenParams.leftMargin = dp(8);
        buttonRow.addView(fullScreenContainer, fullScreenParams);

        // 进度行（时间 + 进度条）
        LinearLayout progressRow = new LinearLayout(mContext);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progressRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(28)));
        bottomContainer.addView(progressRow);

        // 当前时间
        timeCurrent = new TextView(mContext);
        timeCurrent.setTextColor(Color.WHITE);
        timeCurrent.setTextSize(12);
        timeCurrent.setText("00:00");
        progressRow.addView(timeCurrent, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // 进度条（播放进度 + 缓存进度）
        customProgressBar = new CustomProgressBar(mContext);
        customProgressBar.setOnProgressChangeListener(new CustomProgressBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch() {
                // This flag pauses updateTask's progress writes and the danmaku pause on idle or
                // error while the finger is on the bar.
                isDragging = true;
                lastInteractionTime = System.currentTimeMillis();
            }

            @Override
            public void onProgressChanged(float progress, boolean fromUser) {
                // duration is the value cached by updateTask. Until the first positive duration
                // arrives, drag previews do not change the time text.
                if (fromUser && duration > 0) {
                    // For example, 50% of 1,200,000 ms gives 600,000 ms, shown as "10:00".
                    long time = (long) (duration * progress / 100);
                    timeCurrent.setText(formatTime(time));
                }
            }

            @Override
            public void onStopTrackingTouch(float progress) {
                isDragging = false;
                lastInteractionTime = System.currentTimeMillis();
                // With an unknown duration, releasing the bar does not seek.
                if (duration <= 0) return;
                long targetPos = (long) (duration * progress / 100);
                seekTo(targetPos);
                isSeeking = false;
            }
        });

        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                0, dp(28), 1.0f);
        progressParams.leftMargin = dp(8);
        progressParams.rightMargin = dp(8);
        customProgressBar.setLayoutParams(progressParams);
        progressRow.addView(customProgressBar);

        // 时长
        timeTotal = new TextView(mContext);
        timeTotal.setTextColor(Color.WHITE);
        timeTotal.setTextSize(12);
        timeTotal.setText("00:00");
        progressRow.addView(timeTotal, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** 右侧锁按钮容器创建、添加到 controlLayer */
    private void setupRightLockContainer() {
        // 右侧锁按钮容器
        rightLockContainer = new FrameLayout(mContext);
        LayoutParams rightContainerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rightContainerParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rightContainerParams.rightMargin = dp(20);
        rightLockContainer.setLayoutParams(rightContainerParams);
        controlLayer.addView(rightLockContainer);

        // 锁定/解锁按钮
        lockContainer = createCircleButton("IcRoundLockOpen");
        ivLock = (ImageView) lockContainer.getChildAt(0);
        lockContainer.setOnClickListener(v -> {
            toggleLock();
        });
        rightLockContainer.addView(lockContainer, new FrameLayout.LayoutParams(
                dp(36), dp(36)));
    }

    /** 小窗、锁及底部部分按钮可见性更新：横屏时显示，竖屏时隐藏 */
    private void updatePipAndLockVisibility() {
        // While locked, this does nothing, so orientation changes do not bring hidden buttons
        // back.
        if (isLocked) return;
        // Picture-in-picture, lock, play/pause, speed, danmaku and next buttons are shown only in
        // landscape.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (pipContainer != null) {
            pipContainer.setVisibility(isLandscape ? VISIBLE : GONE);
        }
        if (rightLockContainer != null) {
            rightLockContainer.setVisibility(isLandscape ? VISIBLE : GONE);
        }
        // 播放暂停、倍速、弹幕、下一集按钮
        if (playPauseContainer != null) {
            playPauseContainer.setVisibility(isLandscape ? VISIBLE : GONE);
        }
        if (speedContainer != null) {
            speedContainer.setVisibility(isLandscape ? VISIBLE : GONE);
        }
        if (danmakuContainer != null) {
            danmakuContainer.setVisibility(isLandscape ? VISIBLE : GONE);
        }
        if (nextContainer != null) {
            nextContainer.setVisibility(isLandscape ? VISIBLE : GONE);
        }
    }
    /**
     * -1 guarantees the first layout applies the visibility rules.
     */
    private int lastOrientation = -1;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 检测屏幕方向变化：横屏时显示小窗和锁，竖屏时隐藏
        int currentOrientation = getResources().getConfiguration().orientation;
        // This runs on every layout pass but acts only when the orientation actually changed.
        if (lastOrientation != currentOrientation) {
            lastOrientation = currentOrientation;
            updatePipAndLockVisibility();
        }
    }

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isLocked) {
                    // 锁定模式下点击切换锁按钮显示/隐藏
                    toggleLockIconVisibility();
                } else {
                    // 正常模式下点击切换控制层显示/隐藏
                    if (controlLayer.getVisibility() == View.VISIBLE) {
                        controlLayer.setVisibility(View.GONE);
                    } else {
                        controlLayer.setVisibility(View.VISIBLE);
                        lastInteractionTime = System.currentTimeMillis();
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!isLocked) {
                    togglePlayPause();
                }
                return true;
            }
        });

        setOnTouchListener((v, event) -> {
            if (isLocked) {
                // 锁按钮可见且按下位置在其区域内，直接放行给锁按钮处理
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && lockContainer != null && lockContainer.getVisibility() == View.VISIBLE) {
                    // Hit test for the lock button while locked. The geometry must match
                    // setupRightLockContainer: 36 dp button, 20 dp right margin, vertically
                    // centred. At density 3 on a 2400×1080 view this is x 2232..2340 and y
                    // 486..594.
                    float tx = event.getX(), ty = event.getY();
                    int w = getWidth(), h = getHeight();
                    int btnSize = dp(36);
                    int navBarMargin = dp(20);
                    int x2 = w - navBarMargin;
                    int x1 = x2 - btnSize;
                    float cy = h / 2f;
                    float halfH = btnSize / 2f;
                    if (tx >= x1 && tx <= x2 && ty >= cy - halfH && ty <= cy + halfH) {
                        // A down inside the lock button's area is not consumed here, so the button
                        // can still be tapped to unlock. Every other touch goes to
                        // handleLockedTouch.
                        return false;
                    }
                }
                // 锁定模式下拦截所有触摸，不传递给控制层
                return handleLockedTouch(event);
            }

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastInteractionTime = System.currentTimeMillis();
                    // Clearing this on each down hands progress display back to updateTask if a
                    // previous swipe ended without an up.
                    isGestureDragging = false;
                    startX = x;
                    startY = y;
                    // Snapshot of the position at the down. Swipe offsets are always added to
                    // this, not to the live position.
                    startProgress = player != null ? player.getCurrentPosition() : 0;
                    // 每次手势开始时都重新获取屏幕尺寸（支持多窗口模式下尺寸变化）
                    screenWidth = getResources().getDisplayMetrics().widthPixels;
                    // Display size is re-read on every down so the gesture scales follow window
                    // size changes.
                    screenHeight = getResources().getDisplayMetrics().heightPixels;
                    // 每次都重新获取当前音量值并同步，确保与系统/其他入口的调整保持一致
                    volume = getCurrentVolumePercent();  // 当前音量百分比(0-100)
                    startVolume = volume;
                    // 亮度未初始化时读取系统亮度
                    int currentBrightness = brightness >= 0 ? brightness : getSystemBrightness();
                    // The system brightness is read only while brightness is still negative. After
                    // the first gesture, the in-app window value is the starting point.
                    startBrightness = currentBrightness;
                    brightness = currentBrightness;
                    currentGesture = GESTURE_NONE;

                    // 长按倍速检测
                    isLongPressing = false;
                    // Long press fires 500 ms after the down, but only if no swipe has been
                    // classified by then. It also does not fire if long-press speed is already
                    // active.
                    longPressRunnable = () -> {
                        // 确认触发长按倍速
                        if (currentGesture == GESTURE_NONE && !isLongPressSpeed) {
                            isLongPressing = true;
                            startLongPressSpeed();
                        }
                    };
                    // Both the runnable and the handler are replaced on each down. Removing by
                    // this reference cancels only the latest pending long press.
                    longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_DELAY);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 长按倍速中，忽略滑动手势
                    if (isLongPressSpeed) {
                        // While speed-up is active, moves are consumed so they do not start a seek
                        // or brightness or volume gesture.
                        return true;
                    }

                    float deltaX = x - startX;
                    float deltaY = y - startY;

                    // 已进入手势或已触发长按时取消长按检测
                    if ((currentGesture != GESTURE_NONE || isLongPressing)) {
                        // Pending long press is cancelled once a gesture is chosen or the long
                        // press has already fired.
                        longPressHandler.removeCallbacks(longPressRunnable);
                    }

                    // 判断手势类型
                    if (currentGesture == GESTURE_NONE && (Math.abs(deltaX) > GESTURE_THRESHOLD || Math.abs(deltaY) > GESTURE_THRESHOLD)) {
                        // Once movement passes the threshold, the pending long press is cancelled.
                        // A swipe then never turns into a speed-up.
                        longPressHandler.removeCallbacks(longPressRunnable);

                        // 水平方向 = 快进/快退模式
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            currentGesture = GESTURE_PROGRESS;
                        }
                        // 垂直方向 = 亮度/音量模式
                        else {
                            // Vertical swipes are split by where the finger went down: the left
                            // half of the display controls brightness and the right half controls
                            // volume. The display width is used, not this view's width.
                            currentGesture = (startX < screenWidth / 2) ? GESTURE_BRIGHTNESS : GESTURE_VOLUME;
                        }
                    }

                    // 处理滑动
                    if (currentGesture == GESTURE_PROGRESS && duration > 0) {
                        // This flag keeps updateTask from overwriting the swipe preview. It is
                        // cleared only on release of a progress gesture.
                        isGestureDragging = true;  // 标记手势拖动中(防止 updateTask 覆盖)
                        // 快进/快退模式：滑动整屏宽度对应总时长的 10%
                        long deltaProgress = (long) ((deltaX / (float) screenWidth) * duration * 0.1);
                        // A swipe across the full display width moves 10% of the duration. For
                        // example, +600 px on a 2400 px display with 3,600,000 ms gives +90,000 ms
                        // (+01:30). The result is clamped to 0..duration.
                        long newProgress = Math.max(0, Math.min(duration, startProgress + deltaProgress));
                        String hint = formatTime(newProgress) + " / " + formatTime(duration);
                        // 显示快进/快退图标和时间
                        showGestureHint(deltaX > 0 ? "IcRoundFastForward" : "IcRoundFastRewind",
                            (deltaX > 0 ? "+" : "-") + formatTime(Math.abs(deltaProgress)) + "  " + hint);
                        // 实时更新进度条预览（拖动过程中不实际 seekTo）
                        customProgressBar.setProgress((newProgress * 100f) / duration);
                        // During the swipe only the bar and time text are previewed. The actual
                        // seek happens once, on release.
                        timeCurrent.setText(formatTime(newProgress));
                        // Brightness returns early here after feeding the detector. Volume falls
                        // through to the shared feed below.
                        gestureDetector.onTouchEvent(event);
                        return true;
                    } else if (currentGesture == GESTURE_BRIGHTNESS) {
                        // 左侧：上滑调亮、下滑调暗
                        float bChange = (-deltaY / screenHeight) * 100;
                        // A full display-height swipe changes brightness by 100 points. Swiping up
                        // 250 px on a 1000 px display from 40 gives 65, clamped to 0..100.
                        brightness = Math.max(0, Math.min(100, (int) (startBrightness + bChange)));
                        setScreenBrightness(brightness);
                        showGestureHint("IcRoundBrightness7", "亮度 " + brightness + "%");
                        gestureDetector.onTouchEvent(event);
                        return true;
                    } else if (currentGesture == GESTURE_VOLUME) {
                        // 右侧：上滑调大、下滑调小
                        float vChange = (-deltaY / screenHeight) * 100;
                        // Volume uses the same scale as brightness: one display height equals 100
                        // points, clamped to 0..100.
                        volume = Math.max(0, Math.min(100, (int) (startVolume + vChange)));
                        setVolume(volume);
                        showGestureHint("IcRoundVolumeUp", "音量 " + volume + "%");
                    }
                    // The detector is fed on every path so single-tap and double-tap recognition
                    // keeps a complete event stream.
                    gestureDetector.onTouchEvent(event);
                    return true;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    lastInteractionTime = System.currentTimeMillis();
                    // 取消长按检测
                    longPressHandler.removeCallbacks(longPressRunnable);

                    // 结束长按倍速
                    if (isLongPressing && isLongPressSpeed) {
                        // Speed is restored only if the long press actually fired. A short tap
                        // never touches the playback rate.
                        stopLongPressSpeed();
                    }
                    isLongPressing = false;

                    // duration is the cached value from updateTask. If it is still 0, no seek is
                    // made for a horizontal swipe.
                    if (currentGesture == GESTURE_PROGRESS && duration > 0) {
                        // 执行最终的快进/快退跳转(仅此时调用 seekTo)
                        long deltaProgress = (long) (((x - startX) / (float) screenWidth) * duration * 0.1);
                        // The final seek offset is recomputed from the release x coordinate with
                        // the same formula as the preview. Preview and seek therefore agree.
                        seekTo(Math.max(0, Math.min(duration, startProgress + deltaProgress)));
                        // 隐藏快进提示
                        hideGestureHint();
                        isGestureDragging = false;  // 手势结束，允许 updateTask 接管进度条显示
                    } else if (currentGesture == GESTURE_BRIGHTNESS || currentGesture == GESTURE_VOLUME) {
                        // 隐藏手势提示(亮度/音量)
                        hideGestureHint();
                    }
                    // Gesture type is reset on up or cancel, so the next down starts unclassified.
                    currentGesture = GESTURE_NONE;
                    break;
            }
            // Down and up also reach the gesture detector, which needs them to confirm single and
            // double taps.
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    /**
     * 创建圆形按钮
     */
    private FrameLayout createCircleButton(String iconRes) {
        FrameLayout container = new FrameLayout(mContext);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xCCFFFFFF);
        bg.setStroke(2, Color.WHITE);
        container.setBackground(bg);
        ImageView icon = new ImageView(mContext);
        icon.setImageResource(getDrawableId(iconRes));
        icon.setColorFilter(Color.parseColor("#333333"));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                dp(18), dp(18), Gravity.CENTER);
        container.addView(icon, iconParams);
        return container;
    }

    /**
     * 锁定模式下的触摸事件处理
     */
    private boolean handleLockedTouch(MotionEvent event) {
        // While locked, every event is consumed so nothing reaches the control layer. Only a short
        // tap toggles the lock icon.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lockedDownX = event.getX();
                lockedDownY = event.getY();
                lockedDownTime = System.currentTimeMillis();
                // 消费 DOWN，防止事件穿透到控制层
                return true;

            case MotionEvent.ACTION_UP:
                float moveX = event.getX() - lockedDownX;
                float moveY = event.getY() - lockedDownY;
                // This local value is the press length in ms. It is separate from the duration
                // field.
                long duration = System.currentTimeMillis() - lockedDownTime;
                // 轻点（未移动 + 持续时间短）→ 切换锁定图标显示/隐藏
                if (Math.abs(moveX) < dp(10) && Math.abs(moveY) < dp(10) && duration < 400) {
                    // A tap counts only with under 10 dp of movement on each axis and under 400 ms
                    // between down and up.
                    toggleLockIconVisibility();
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * 创建胶囊按钮（横向圆角矩形，如标题）
     */
    private FrameLayout createPillButton() {
        FrameLayout container = new FrameLayout(mContext);
        // M3 形状：胶囊型（高度36dp，半径18dp = 高度/2）
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(18));
        bg.setColor(0xCCFFFFFF);
        bg.setStroke(2, Color.WHITE);
        container.setBackground(bg);
        return container;
    }

    /**
     * 获取 drawable 资源 ID
     */
    private int getDrawableId(String name) {
        // Icons are looked up by name, first as a drawable and then as a mipmap.
        int id = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        if (id == 0) {
            id = mContext.getResources().getIdentifier(name, "mipmap", mContext.getPackageName());
        }
        // An unknown name falls back to a platform info icon instead of resource id 0.
        return id != 0 ? id : android.R.drawable.ic_menu_info_details;
    }

    // ==================== 快进/快退提示 ====================

    /**
     * 设置手势提示视图
     */
    private void setupGestureHintView() {
        // 手势提示视图（快进时显示）
        fastForwardHintView = new FrameLayout(mContext);
        fastForwardHintView.setVisibility(GONE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        hintParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        hintParams.topMargin = dp(70); // 距离顶部约 70dp
        fastForwardHintView.setLayoutParams(hintParams);
        // 胶囊背景
        GradientDrawable hintBg = new GradientDrawable();
        hintBg.setShape(GradientDrawable.RECTANGLE);
        hintBg.setCornerRadius(dp(20));
        hintBg.setColor(0xAA555555);
        fastForwardHintView.setBackground(hintBg);

        // 内容：图标 + 速度文字
        LinearLayout hintContent = new LinearLayout(mContext);
        hintContent.setOrientation(LinearLayout.HORIZONTAL);
        hintContent.setGravity(Gravity.CENTER_VERTICAL);
        hintContent.setPadding(dp(12), dp(6), dp(12), dp(6));

        ivFastForward = new ImageView(mContext);
        ivFastForward.setImageResource(getDrawableId("IcRoundFastForward"));
        ivFastForward.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        iconParams.rightMargin = dp(6);
        hintContent.addView(ivFastForward, iconParams);

        tvFastForwardSpeed = new TextView(mContext);
        tvFastForwardSpeed.setTextColor(Color.WHITE);
        tvFastForwardSpeed.setTextSize(14);
        tvFastForwardSpeed.setTypeface(null, Typeface.BOLD);
        hintContent.addView(tvFastForwardSpeed);

        fastForwardHintView.addView(hintContent);
        addView(fastForwardHintView);
    }

    /**
     * 设置加载动画视图
     */
    private void setupLoadingView() {
        // 加载容器
        loadingContainer = new FrameLayout(mContext);
        loadingContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingContainer.setVisibility(View.GONE);
        // 黑色半透明背景（遮盖黑屏）
        loadingContainer.setBackgroundColor(0x80000000);
        addView(loadingContainer);

        // M3 CircularProgressIndicator
        loadingIndicator = new CircularProgressIndicator(mContext);
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.setIndicatorColor(Theme.primary);
        loadingIndicator.setTrackColor(Theme.surfaceContainerHighest);
        loadingIndicator.setIndicatorSize(dp(36));
        loadingIndicator.setTrackThickness(dp(4));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        loadingIndicator.setLayoutParams(progressParams);
        loadingContainer.addView(loadingIndicator);
    }

    /**
     * 显示加载动画
     */
    public void showLoading() {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
            if (loadingIndicator != null) {
                loadingIndicator.show();
            }
        }
        // 隐藏中央播放按钮（buffering 期间）
        if (playCircleContainer != null) {
            playCircleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 隐藏加载动画
     */
    public void hideLoading() {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
            if (loadingIndicator != null) {
                loadingIndicator.hide();
            }
        }
        // 恢复中央播放按钮（playing 时隐藏，其他状态显示）
        if (playCircleContainer != null && !isLocked) {
            if (currentPlayState == STATE_PLAYING) {
                playCircleContainer.setVisibility(View.GONE);
            } else {
                playCircleContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    // ==================== 手势处理 ====================

    /**
     * 亮度使用 Activity 的窗口属性设置，不影响系统，仅在应用内生效
     * 注意：仅 Activity 上下文有效，其他上下文静默跳过
     */
    private void setScreenBrightness(int percent) {
        if (mActivity == null) return;
        WindowManager.LayoutParams layoutParams = mActivity.getWindow().getAttributes();
        // 亮度范围 0-1，percent 为负数表示跟随系统
        if (percent < 0) {
            // A negative value hands brightness back to the system setting.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            // The window brightness is 0 to 1, so 40 becomes 0.4. This affects only this
            // activity's window.
            layoutParams.screenBrightness = percent / 100f;
        }
        mActivity.getWindow().setAttributes(layoutParams);
    }

    /**
     * 设置音量(0-100百分比)
     */
    private void setVolume(int percent) {
        if (audioManager == null) return;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The value is truncated to the stream's steps. 50% of a maximum of 15 gives 7.
        int targetVolume = (int) (maxVolume * percent / 100f);
        // Flags 0 means no system volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
    }

    private int getSystemBrightness() {
        try {
            int val = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            // The system value is scaled from 0..255 to a percentage. 128 gives 50.
            return (int) (val * 100f / 255f);
        } catch (Settings.SettingNotFoundException e) {
            // 50 is used when the setting cannot be read.
            return 50;
        }
    }

    /**
     * 获取当前媒体音量百分比(0-100)
     * 每次触摸都从系统实时读取，避免静态缓存导致的偏差
     */
    private int getCurrentVolumePercent() {
        if (audioManager == null) return 50;
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A stream maximum of 0 also gives 50, avoiding division by zero.
        if (max == 0) return 50;
        return (int) (current * 100f / max);
    }

    private void showGestureHint(String icon, String text) {
        if (fastForwardHintView == null) return;
        // 设置提示图标，统一白色着色
        ivFastForward.setImageResource(getDrawableId(icon));
        ivFastForward.setColorFilter(Color.WHITE);
        tvFastForwardSpeed.setText(text);

        // This cancels a running fade-out whose end listener would otherwise hide the hint right
        // after it is shown.
        fastForwardHintView.clearAnimation();
        fastForwardHintView.setAlpha(1f);
        fastForwardHintView.setVisibility(VISIBLE);
    }

    /**
     * 隐藏手势提示
     */
    private void hideGestureHint() {
        if (fastForwardHintView == null) return;
        fastForwardHintView.clearAnimation();
        fastForwardHintView.setVisibility(GONE);
        ivFastForward.setImageResource(getDrawableId("IcRoundFastForward"));
    }

    // ==================== 倍速 ====================

    /** 处理倍速选择 */
    private void setupSpeedButton() {
        // 倍速按钮点击事件
        speedContainer.setOnClickListener(v -> {
            lastInteractionTime = System.currentTimeMillis();
            // The speed sheet cannot open while long-press speed is active, so the chosen rate is
            // not changed mid-press.
            if (!isLocked && !isLongPressSpeed) {
                showSpeedBottomSheet();
            }
        });
    }

    /** 弹出倍速选择 BottomSheetDialog */
    private void showSpeedBottomSheet() {
        // The sheet needs an AppCompatActivity's fragment manager.
        if (mActivity == null) return;

        SpeedBottomSheetDialog dialog = new SpeedBottomSheetDialog();
        dialog.setCurrentSpeed(currentSpeed);
        dialog.setLongPressSpeed(longPressSpeed);
        dialog.setSpeedPresets(speedPresets);
        dialog.setOnSpeedSelectedListener(new SpeedBottomSheetDialog.OnSpeedSelectedListener() {
            @Override
            public void onSpeedSelected(float speed) {
                currentSpeed = speed;
                setPlaybackSpeed(currentSpeed);
                // The label is updated here but only becomes visible during long-press speed.
                tvSpeed.setText(String.format("%.2fx", currentSpeed));
            }

            @Override
            public void onLongPressSpeedChanged(float speed) {
                longPressSpeed = speed;
                saveLongPressSpeed(longPressSpeed);
            }
        });
        dialog.show(mActivity.getSupportFragmentManager(), "speed_bottom_sheet");
    }

    /** 弹出播放设置 BottomSheet */
    private void showSettingBottomSheet() {
        if (mActivity == null) return;

        SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SettingBottomSheet sheet = new SettingBottomSheet(this, mContext, sp.getBoolean("ad_filter_enabled", true));
        sheet.setOnSettingChangeListener(new OnSettingChangeListener() {
            @Override
            public void onAdFilterEnabledChanged(boolean enabled) {
                sp.edit().putBoolean("ad_filter_enabled", enabled).apply();
                AdFilter.setEnabled(enabled);
            }

            @Override
            public void onScaleModeChanged(int rescaleMode) {
                if (player != null) player.setVideoScaleMode(rescaleMode);
            }
        });
        sheet.show(mActivity.getSupportFragmentManager(), "setting_bottom_sheet");
    }

    private void setPlaybackSpeed(float speed) {
        if (player != null) {
            try {
                player.setSpeed(speed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存长按倍速设置
     */
    private void saveLongPressSpeed(float speed) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("long_press_speed", speed).apply();
    }

    /**
     * 加载长按倍速设置
     */
    private void loadLongPressSpeed() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // 2.0 is used when nothing is saved. Values saved from the sheet lie on its 0.25 steps
        // between 1.0 and 6.0.
        longPressSpeed = sharedPref.getFloat("long_press_speed", 2.0f);
    }

    /**
     * 开始长按倍速播放
     */
    private void startLongPressSpeed() {
        // currentSpeed is not changed here, so stopping restores the rate chosen in the sheet.
        isLongPressSpeed = true;
        // The speed is applied before the UI changes, so a failing player call still leaves the
        // hint shown.
        setPlaybackSpeed(longPressSpeed);
        // 显示倍速提示
        if (fastForwardHintView != null) {
            // 显示提示
            fastForwardHintView.setVisibility(VISIBLE);
            // 设置提示正确的起始状态
            ivFastForward.setImageResource(getDrawableId("IcRoundFastForward"));
            // 显示倍速文本（例如：2.0x）
            tvFastForwardSpeed.setText(longPressSpeed + "x");

            // 淡入动画
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            // The hint is already visible, and the fade only animates its alpha from 0 to 1.
            fadeIn.setDuration(200);
            fastForwardHintView.startAnimation(fadeIn);
        }
        
        // 更新倍速按钮 - 变为胶囊形并显示速率+图标（M3 形状）
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(18));  // 高度36dp，半径18dp = 高度/2（胶囊型）
        drawable.setColor(0xCCFFFFFF);
        drawable.setStroke(2, Color.WHITE);
        speedContainer.setBackground(drawable);
        // The cast holds because speedContainer's parent is buttonRow, a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) speedContainer.getLayoutParams();
        params.width = dp(66);
        params.height = dp(36);
        speedContainer.setLayoutParams(params);
        // 给文字留出左右边距
        speedContainer.setPadding(dp(6), 0, dp(6), 0);
        // 显示倍速
        tvSpeed.setVisibility(VISIBLE);
        tvSpeed.setText(String.format("%.2fx", longPressSpeed));
        FrameLayout.LayoutParams ivParams = (FrameLayout.LayoutParams) ivSpeed.getLayoutParams();
        ivParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = dp(4);  // 贴左
        ivSpeed.setLayoutParams(ivParams);
        // 倍速文本：右对齐
        FrameLayout.LayoutParams tvParams = (FrameLayout.LayoutParams) tvSpeed.getLayoutParams();
        tvParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        tvParams.rightMargin = dp(4);  // 贴右
        tvSpeed.setLayoutParams(tvParams);
    }

    /**
     * 停止长按倍速播放
     */
    private void stopLongPressSpeed() {
        isLongPressSpeed = false;
        setPlaybackSpeed(currentSpeed);
        if (fastForwardHintView != null) {
            // 淡出动画
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                @Override
                public void onAnimationStart(android.view.animation.Animation animation) {
                }

                @Override
                public void onAnimationEnd(android.view.animation.Animation animation) {
                    // The hint is hidden only after the fade completes. showGestureHint cancels
                    // this by clearing the animation.
                    fastForwardHintView.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(android.view.animation.Animation animation) {
                }
            });
            // The speed is restored before the fade starts, so playback returns to normal at once.
            fastForwardHintView.startAnimation(fadeOut);
        }

        // 恢复倍速按钮样式为圆形纯图标
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(0xCCFFFFFF);
        drawable.setStroke(2, Color.WHITE);
        speedContainer.setBackground(drawable);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) speedContainer.getLayoutParams();
        params.width = dp(36);
        params.height = dp(36);
        speedContainer.setLayoutParams(params);
        speedContainer.setPadding(0, 0, 0, 0);
        tvSpeed.setVisibility(GONE);
        // 恢复圆形对齐（圆形容器无 padding，需要居中显示图标）
        FrameLayout.LayoutParams ivParams = (FrameLayout.LayoutParams) ivSpeed.getLayoutParams();
        ivParams.gravity = Gravity.CENTER;
        ivParams.leftMargin = 0;  // 圆形恢复时清零
        ivSpeed.setLayoutParams(ivParams);
    }

    // ==================== 锁定功能 ====================

    /**
     * 切换锁定状态
     */
    private void toggleLock() {
        lastInteractionTime = System.currentTimeMillis();
        // All hide and show lists below must stay in step with each other and with
        // onPictureInPictureModeChanged.
        isLocked = !isLocked;

        // 更新锁图标(锁图标在右侧锁定容器中)
        ivLock.setImageResource(getDrawableId(isLocked ? "IcRoundLock" : "IcRoundLockOpen"));

        // Locking hides the icon at once. The right container stays visible so a tap can reveal
        // the lock button through toggleLockIconVisibility.
        if (isLocked) {
            // 锁定后默认隐藏锁定图标
            isLockIconVisible = false;

            // 锁定时隐藏所有控制组件
            playCircleContainer.setVisibility(GONE);
            backContainer.setVisibility(GONE);
            titleContainer.setVisibility(GONE);
            resolutionContainer.setVisibility(GONE);
            moreContainer.setVisibility(GONE);
            pipContainer.setVisibility(GONE);
            fullScreenContainer.setVisibility(GONE);
            speedContainer.setVisibility(GONE);
            if (danmakuContainer != null) danmakuContainer.setVisibility(GONE);
            nextContainer.setVisibility(GONE);
            customProgressBar.setVisibility(GONE);
            timeCurrent.setVisibility(GONE);
            timeTotal.setVisibility(GONE);
            // The loading overlay is hidden while locked even if playback is buffering.
            loadingContainer.setVisibility(GONE);
            fastForwardHintView.setVisibility(GONE);

            // 锁按钮由用户触摸控制显隐,此处确保容器本身已显示
            if (rightLockContainer != null) rightLockContainer.setVisibility(VISIBLE);
            // 右侧锁容器内部的锁按钮初始隐藏(由 toggleLockIconVisibility 控制)
            if (lockContainer != null) lockContainer.setVisibility(GONE);
            // 隐藏底部播放暂停按钮
            playPauseContainer.setVisibility(GONE);
        } else {
            // 解锁时恢复所有控制组件

            // 未播放时显示中央播放按钮
            if (player != null && !player.isPlaying()) {
                // The centre button comes back only when not playing, matching updateUIByState.
                playCircleContainer.setVisibility(View.VISIBLE);
            }
            backContainer.setVisibility(VISIBLE);
            titleContainer.setVisibility(VISIBLE);
            resolutionContainer.setVisibility(VISIBLE);
            moreContainer.setVisibility(VISIBLE);

            // 小窗和锁仅横屏显示
            updatePipAndLockVisibility();

            fullScreenContainer.setVisibility(VISIBLE);
            speedContainer.setVisibility(VISIBLE);
            nextContainer.setVisibility(VISIBLE);
            playPauseContainer.setVisibility(VISIBLE);
            customProgressBar.setVisibility(VISIBLE);
            timeCurrent.setVisibility(VISIBLE);
            // The danmaku button and the landscape-only buttons come back through
            // updatePipAndLockVisibility above.
            timeTotal.setVisibility(VISIBLE);

            // 解锁后显示工具栏
            controlLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 强制解锁播放器
     */
    public void forceUnlock() {
        // This does nothing when already unlocked, because toggleLock would otherwise lock the
        // player.
        if (isLocked) {
            toggleLock();
        }
    }

    /**
     * Activity 同步全屏状态
     * 退出全屏时自动解锁
     */
    public void setFullScreenState(boolean fullScreen) {
        // An unchanged value is ignored, so repeated calls from the activity do not toggle the
        // lock.
        if (isFullScreen == fullScreen) return;
        isFullScreen = fullScreen;
        // Leaving full screen always unlocks, as the full-screen button does.
        if (!fullScreen && isLocked) {
            // 退出全屏时自动解锁
            toggleLock();
        }
        updatePipAndLockVisibility();
    }

    /**
     * 切换锁按钮显示/隐藏
     */
    private void toggleLockIconVisibility() {
        if (!isLocked) return;
        // Each toggle restarts the 3-second window after which updateTask hides the icon.
        lastInteractionTime = System.currentTimeMillis();
        isLockIconVisible = !isLockIconVisible;
        if (rightLockContainer != null) {
            // The lock button lives inside rightLockContainer. Only the button's visibility
            // changes, not the container's.
            lockContainer.setVisibility(isLockIconVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 切换播放/暂停状态
     */
    private void togglePlayPause() {
        lastInteractionTime = System.currentTimeMillis();
        // The time is refreshed even when no player exists.
        if (player == null) return;

        if (player.isPlaying()) {
            // Icons change immediately. The state callback sets them again when the player reports
            // the new state.
            player.pause();
            ivPlayControl.setImageResource(getDrawableId("IcRoundPlayArrow"));
            ivPlayPause.setImageResource(getDrawableId("IcRoundPlayArrow"));
        } else {
            // After an error or completion, playback restarts by setting the URL again rather than
            // calling start.
            if (currentPlayState == STATE_ERROR || currentPlayState == STATE_PLAYBACK_COMPLETED) {
                // 出错或播放完成时重新加载
                if (currentUrl != null) {
                    player.setUrl(currentUrl);
                } else {
                    player.start();
                }
            } else {
                player.start();
            }
            ivPlayControl.setImageResource(getDrawableId("IcRoundPause"));
            ivPlayPause.setImageResource(getDrawableId("IcRoundPause"));
        }
    }

    // 缓存当前视频 URL，用于出错或播放完成后重新加载
    private String currentUrl;

    /**
     * 根据播放状态更新 UI
     */
    private void updateUIByState(int state) {
        // The state is stored first, so listeners calling getCurrentPlayState already see the new
        // value.
        currentPlayState = state;

        // 回调到页面层
        if (progressListener != null) {
            progressListener.onPlayStateChanged(state);
        }

        // 加载动画处理（准备中/缓冲中显示加载动画并隐藏中央播放按钮，其他状态隐藏加载动画）
        if (state == STATE_PREPARING || state == STATE_BUFFERING) {
            // Preparing and buffering cover the video with the spinner and hide the centre button
            // even when unlocked.
            loadingContainer.setVisibility(View.VISIBLE);
            loadingIndicator.show();
            playCircleContainer.setVisibility(GONE);
        } else {
            // Other states hide the spinner, and the centre button follows the playing state
            // unless the player is locked.
            loadingIndicator.hide();
            loadingContainer.setVisibility(GONE);
            // 控制按钮显隐（仅 playing 时隐藏中央播放按钮）
            if (!isLocked) {
                if (state == STATE_PLAYING) {
                    playCircleContainer.setVisibility(GONE);
                } else {
                    playCircleContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        // 统一切换播放/暂停控制 Icon
        switch (state) {
            case STATE_PLAYING:
                // 显示暂停图标(因为界面上的图标表明可以点击的操作)
                ivPlayControl.setImageResource(getDrawableId("IcRoundPause"));
                ivPlayPause.setImageResource(getDrawableId("IcRoundPause"));
                // 通知页面层视频已就绪
                if (callback != null) callback.onPrepared();
                break;

            case STATE_PLAYBACK_COMPLETED:
                // 显示刷新图标
                ivPlayControl.setImageResource(getDrawableId("MaterialSymbolsRefreshRounded"));
                ivPlayPause.setImageResource(getDrawableId("MaterialSymbolsRefreshRounded"));
                // 进度设为 100%
                if (customProgressBar != null) customProgressBar.setProgress(100);
                // On completion the current time copies the total text, so it reads as finished
                // even if the last tick lagged.
                timeCurrent.setText(timeTotal.getText());
                break;

            case STATE_ERROR:
                // 显示刷新图标
                ivPlayControl.setImageResource(getDrawableId("MaterialSymbolsRefreshRounded"));
                ivPlayPause.setImageResource(getDrawableId("MaterialSymbolsRefreshRounded"));
                // 显示toast
                Toast.makeText(mContext, "视频播放失败，请重试", Toast.LENGTH_SHORT).show();
                break;

            default:
                // 空闲、准备中、已准备、暂停、缓冲中等状态显示播放图标
                ivPlayControl.setImageResource(getDrawableId("IcRoundPlayArrow"));
                ivPlayPause.setImageResource(getDrawableId("IcRoundPlayArrow"));
                break;
        }
    }

    /**
     * 进入小窗模式，不支持时打开小窗设置页面
     */
    private void enterPipMode() {
        // 检查Android版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Picture-in-picture needs API 26 or later, and the host must supply a callback to
            // enter it.
            if (callback == null) {
                Toast.makeText(mContext, "无法进入小窗模式", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查是否支持小窗模式
            boolean canEnter = callback.canEnterPipMode();
            // When picture-in-picture is not allowed, the request is marked pending and the host's
            // settings screen is opened instead.
            if (!canEnter) {
                // 不支持小窗：标记挂起，打开设置页面
                pendingEnterPip = true;
                callback.openPipSettings();
                return;
            }

            // 已支持小窗：直接进入
            callback.onEnterPipMode();
        } else {
            Toast.makeText(mContext, "Android 8.0以上支持画中画", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置进度
     */
    public void seekTo(long position) {
        // Danmaku is synced to the target even when no player exists.
        if (player != null) {
            player.seekTo(position);
        }

        // 弹幕同步：设置进度后刷新弹幕
        syncDanmakuProgress(position);
    }

    /**
     * 获取当前播放位置
     */
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * 获取视频总时长
     */
    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    /**
     * 获取缓冲进度（毫秒）
     *
     * @return 已缓冲的时间位置（ms），无缓冲返回 0
     */
    public long getBufferedPosition() {
        if (player != null) {
            return player.getBufferedPosition();
        }
        return 0;
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (player != null) {
            player.pause();
        }
        // 暂停播放时同步暂停弹幕
        if (danmakuCore != null) {
            syncDanmakuProgress(getCurrentPosition());
            danmakuCore.pause();
        }
    }

    /**
     * 恢复播放（生命周期回调）
     */
    public void resume() {
        if (player != null) {
            // The player restarts only if the last reported state was playing, so a paused video
            // stays paused. Danmaku resumes either way.
            if (currentPlayState == STATE_PLAYING) {
                player.start();
            }
        }
        // 恢复弹幕
        if (danmakuCore != null) {
            danmakuCore.resume();
        }
    }

    /**
     * 开始播放
     */
    public void start() {
        if (player != null) {
            // Danmaku starts along with playback, whether or not any is loaded.
            player.start();
        }
        // 启动弹幕
        if (danmakuCore != null) {
            danmakuCore.start();
        }
    }

    /**
     * 重置播放器
     */
    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Removes updateTask, the sleep timer and any other pending posts on the shared handler.
        handler.removeCallbacksAndMessages(null);
        longPressHandler.removeCallbacksAndMessages(null);

        // 睡眠定时清理
        sleepTimerRunnable = null;
        // Clearing the expiry stops the settings sheet countdown. The stored preference is left as
        // it is.
        sleepTimerExpireMs = 0;
        // 释放监听器引用，防止 Activity 泄漏
        errorListener = null;

        // 释放弹幕资源
        if (danmakuCore != null) {
            // After this danmakuCore is null, and every danmaku method and async callback here
            // checks for null first.
            danmakuCore.release();
            danmakuCore = null;
        }

        if (player != null) {
            player.release();
        }
    }

    // ==================== 画中画模式变化回调 ====================

    /**
     * 画中画模式变化回调
     */
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        if (isInPictureInPictureMode) {
            // 小窗模式：隐藏所有控制组件
            controlLayer.setVisibility(GONE);
            loadingContainer.setVisibility(GONE);
            if (fastForwardHintView != null) {
                fastForwardHintView.setVisibility(GONE);
            }
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        } else {
            // 退出小窗：恢复控制组件
            controlLayer.setVisibility(VISIBLE);
            // When locked, only the layer comes back. The locked layout stays as it was.
            if (!isLocked) {
                playCircleContainer.setVisibility(VISIBLE);
                backContainer.setVisibility(VISIBLE);
                titleContainer.setVisibility(VISIBLE);
                resolutionContainer.setVisibility(VISIBLE);
                moreContainer.setVisibility(VISIBLE);
                fullScreenContainer.setVisibility(VISIBLE);
                customProgressBar.setVisibility(VISIBLE);
                timeCurrent.setVisibility(VISIBLE);
                timeTotal.setVisibility(VISIBLE);
                // 按屏幕方向恢复小窗、锁等按钮
                updatePipAndLockVisibility();
            }
        }
    }

    /**
     * 同步播放状态给弹幕
     */
    private void syncDanmakuWithPlayerState(int state) {
        if (danmakuCore == null) return;

        if (state == STATE_PLAYING) {
            // 有弹幕且启用时才启动/恢复
            if (danmakuCore.isEnabled() && danmakuCore.getTotalDanmakuCount() > 0) {
                // Danmaku starts only when enabled and loaded. A paused engine is resumed rather
                // than restarted.
                if (danmakuCore.isPausedState()) {
                    danmakuCore.resume();
                } else if (!danmakuCore.isRunning()) {
                    danmakuCore.start();
                }
            }
        } else if (state == STATE_PAUSED) {
            // A pause from the player always pauses danmaku.
            danmakuCore.pause();
        } else if (state == STATE_ERROR
                || state == STATE_IDLE) {
            // 非拖拽状态下才暂停
            if (!isDragging) {
                // Idle or error while the bar is being dragged leaves danmaku running until the
                // seek lands.
                danmakuCore.pause();
            }
        }
    }

    // ==================== 睡眠定时 ====================

    /**
     * 启动睡眠定时
     * @param minutes 分钟数
     */
    public void setSleepTimer(int minutes) {
        // Any existing timer and its stored expiry are cleared first. A value of 0 or less leaves
        // no timer.
        cancelSleepTimer();
        if (minutes <= 0) {
            Toast.makeText(mContext, "定时关闭已取消", Toast.LENGTH_SHORT).show();
            return;
        }
        // The L suffix keeps the product in long arithmetic. 90 minutes gives 5,400,000 ms.
        sleepTimerExpireMs = System.currentTimeMillis() + minutes * 60 * 1000L;
        // Persisted before scheduling so loadSleepTimer can restore it in a new instance.
        saveSleepTimer(sleepTimerExpireMs);
        scheduleSleepTimerRunnable();
        Toast.makeText(mContext, "已设置 " + minutes + " 分钟后关闭", Toast.LENGTH_SHORT).show();
    }

    /** 取消睡眠定时 */
    public void cancelSleepTimer() {
        if (sleepTimerRunnable != null) {
            handler.removeCallbacks(sleepTimerRunnable);
            sleepTimerRunnable = null;
        }
        // Clearing the expiry makes the settings sheet's countdown stop on its next tick.
        sleepTimerExpireMs = 0;
        clearSleepTimerPref();
    }

    // ==================== 跳过片头片尾 ====================

    /**
     * 检查并跳过片头片尾
     */
    private void checkSkipIntroOutro(long positionMs, long durationMs) {
        // 片头跳过
        if (!hasSkippedIntro && skipIntroEndMs > 0 && skipIntroEndMs <= 10 * 60 * 1000) {
            // The intro is skipped once per load: only when the position is above 0, before the
            // intro end, and the intro end is inside the video. For example, an intro end of
            // 90,000 ms at position 5,000 ms seeks to 90,000.
            if (positionMs > 0 && positionMs < skipIntroEndMs && skipIntroEndMs < durationMs) {
                // The flag is set before seeking so the next tick cannot seek again while the seek
                // settles.
                hasSkippedIntro = true;
                seekTo(skipIntroEndMs);
                Toast.makeText(mContext, "已跳过片头", Toast.LENGTH_SHORT).show();
                // Returning here leaves the outro check for the next tick.
                return;
            }
        }

        // 片尾跳过
        if (!hasSkippedOutro && skipOutroStartMs > 0 && skipOutroStartMs <= 10 * 60 * 1000) {
            // skipOutroStartMs is a distance from the end. With 1,440,000 ms total and 90,000 ms
            // stored, this triggers at positions of 1,350,000 ms or later.
            if (durationMs > 0 && positionMs >= durationMs - skipOutroStartMs) {
                hasSkippedOutro = true;
                // 片尾跳过时自动播放下一集
                if (nextEpisodeListener != null && nextEpisodeListener.hasNextEpisode()) {
                    // With no next episode, the flag is still set and playback just continues to
                    // the end.
                    nextEpisodeListener.onNextEpisode();
                    Toast.makeText(mContext, "已跳过片尾，播放下一集", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 格式化毫秒为 mm:ss 或 h:mm:ss
     */
    private String formatTime(long timeMs) {
        // Negative input shows as 00:00. 125,000 ms gives "02:05" and 3,725,000 ms gives
        // "1:02:05".
        if (timeMs < 0) timeMs = 0;
        int totalSeconds = (int) (timeMs / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Hours appear only when non-zero, and minutes wrap at 60 once hours are shown.
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /** 获取当前播放状态 */
    public int getCurrentPlayState() {
        return currentPlayState;
    }

    /**
     * dp转px
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

}
