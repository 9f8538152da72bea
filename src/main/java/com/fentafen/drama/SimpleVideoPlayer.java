/*
 * A full-screen short-drama video cell built in code. A frame holds the MediaPlayerCore render
 * view under a loading spinner, title, tag chips, a centre play button, a drag time readout and a
 * custom seek bar. Below it a bottom card shows the episode count, the auto-next countdown or the
 * long-press speed banner. Player callbacks are re-posted to the main-thread handler and fed into
 * handlePlayerState, which updates the state fields and overlays. The static ACTIVE_POSITION,
 * compared with each view's bindPosition, decides which instance may play, and a 300 ms refresh
 * loop drives the seek bar and starts the auto-next countdown.
 */
package com.fentafen.drama;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentafen.player.MediaPlayerCore;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds its whole child tree in init and has only a Context constructor, so instances are created
 * from code. Several statics (ACTIVE_POSITION, urlCache, currentPlayingView) are shared by every
 * instance in the process.
 */
public class SimpleVideoPlayer extends LinearLayout {
    /**
     * Created once in init and set to null by releasePlayer; no other method recreates it, so a
     * released view cannot play again, and most methods return early when it is null.
     */
    private MediaPlayerCore.IMediaPlayer mMediaPlayer;
    /**
     * Set true only when the core reports STATE_PLAYING; cleared on error, completion,
     * STATE_PAUSED, pauseOnly and releasePlayer. togglePlayPause and exitSpeedMode read it to
     * choose between pausing and starting.
     */
    private boolean mIsPlaying = false;
    /**
     * Current source URL. setVideoSource ignores a URL equal to this one, so a reload of the same
     * URL must null it first, as startPlay does after an error.
     */
    private String mCachedUrl;
    /**
     * Position in ms that startPlay seeks to before starting. pausePlay overwrites it with the
     * live position, and getCurrentPosition returns it once the player is released.
     */
    private long mInitSeek;
    /**
     * Every player callback, the refresh loop, the countdown and the long-press timer run through
     * this handler; releasePlayer clears all of its pending callbacks at once.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private FrameLayout playerContainer;
    private android.view.View mPlayerRenderView;
    private MaterialTextView titleText;
    private MaterialCardView categoryCard, heatCard, bottomCard;
    private TextView categoryText, heatText;
    private ImageView heatIcon;
    private CircularProgressIndicator loadingIndicator;
    private CustomProgressBar customProgressBar;
    private TextView timeText;
    private ImageView playPauseBtn;
    private LinearLayout progressRow, leftInfoLayout, mAutoNextLayout;
    private LinearLayout tagBar;
    private TextView episodeText, mAutoNextText;
    private ImageView arrowIcon, mAutoNextIcon;
    /**
     * Static and shared by all instances. Its initial -1 equals the default bindPosition, so an
     * unbound view counts as active until setActivePosition is called.
     */
    public static int ACTIVE_POSITION = -1;
    /**
     * Process-wide id-to-URL map filled through putUrlCache and read through getCachedUrl; this
     * class never removes entries.
     */
    private static final Map<String, String> urlCache = new HashMap<>();

    private Runnable progressRefreshTask;
    /**
     * Holds only -1, 0, 2, 3 or 4: completion is stored as STATE_IDLE, while buffering and the
     * preparing state (1) are never stored.
     */
    private int mCurrentState = 0;
    /**
     * handlePlayerState switches the core's reported integer against these same constants, so they
     * share its numbering; the value 1, which has no constant, is treated as preparing.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int STATE_BUFFERING = 6;

    private boolean mHasStartedPlaying = false;
    private int bindPosition = -1;
    /**
     * True from the preparing state until prepared, playing, error or completion; pausePlay also
     * pauses a player that is still preparing.
     */
    private boolean isPreparing = false;
    /**
     * Starts true, so speed changes and getDuration are ignored until the core first reports
     * prepared or playing; releasePlayer sets it again.
     */
    private boolean isReleased = true;
    /**
     * While true, the refresh loop and buffering updates leave the seek bar alone so they do not
     * fight the user's finger.
     */
    private boolean isDragging = false;

    private String currentTitle = "";
    private int totalEpisodes = 0;
    private int currentEpisode = 0;
    private OnCardClickListener onCardClickListener;
    private List<DramaModels.Episode> episodesList;
    private DramaModels.VideoItem currentVideoItem;
    /**
     * Seconds left in the auto-next countdown; startCountdown resets it to 3 and its runnable
     * counts it down once per second.
     */
    private int mCountdownSeconds = 3;
    private boolean mAutoNextEnabled = false;
    /**
     * Guards the refresh loop so the countdown starts only once per approach to the end of a
     * video.
     */
    private boolean mCountdownActive = false;
    private OnAutoNextListener mAutoNextListener;
    private Runnable mAutoNextRunnable;

    private boolean mIsLongPressing = false;
    private Runnable mLongPressRunnable;
    /**
     * Speed restored by exitSpeedMode; updated only through setPlaySpeed.
     */
    private float mOriginalSpeed = 1.0f;
    /**
     * Overwritten in init from the player_settings preferences, so the 2.0 here is only the
     * fallback.
     */
    private float mLongPressSpeed = 2.0f;
    private LinearLayout mSpeedLayout;
    private ImageView mSpeedIcon;
    private TextView mSpeedText;
    /**
     * The instance that last entered playing while active; a newly playing active instance calls
     * pauseOnly on it before taking its place.
     */
    private static SimpleVideoPlayer currentPlayingView = null;

    public interface OnAutoNextListener {
        void onAutoNext();
    }

    public interface OnCardClickListener {
        void onCardClick(DramaModels.VideoItem videoItem, List<DramaModels.Episode> episodesList, int currentIndex);
    }

    /**
     * Seek bar that paints three stacked rounded bars (track, buffered, played) plus a thumb, with
     * progress values as percentages 0 to 100. Touches report percentages to the listener, which
     * performs the seek; the bar itself never touches the player.
     */
    public static class CustomProgressBar extends View {
        private float progress = 0f;
        private float bufferProgress = 0f;
        private final Paint bgPaint, bufferPaint, progressPaint, thumbPaint;
        /**
         * ARGB colors; the track, buffer and played bars use increasing alpha (0x33, 0x66, 0x80)
         * over the video, and the thumb is opaque white.
         */
        private final int bgColor = 0x33FFFFFF;
        private final int bufferColor = 0x66FFFFFF;
        private final int progressColor = 0x80FFFFFF;
        private final int thumbColor = 0xFFFFFFFF;
        private final int trackHeightNormal = dp(4);
        private final int trackHeightDrag = dp(18);
        private final int thumbRadius = dp(4);
        private boolean isTouching = false;
        /**
         * Order during a drag: onStartTrackingTouch on down, onProgressChanged on down and each
         * move, then onStopTrackingTouch on up or cancel with the final percentage.
         */
        public interface OnProgressChangeListener {
            void onProgressChanged(float progress, boolean fromUser);
            // 拖拽结束（跳转后恢复进度）
            void onStopTrackingTouch(float progress);
            void onStartTrackingTouch();
        }

        private OnProgressChangeListener listener;
        /**
         * Bar thickness drawn by onDraw; setDragMode switches it between the 4 dp and 18 dp
         * heights above.
         */
        private int currentTrackHeight = trackHeightNormal;
        private boolean isDragMode = false;

        public CustomProgressBar(Context context) {
            super(context);
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(bgColor);
            bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bufferPaint.setColor(bufferColor);
            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setColor(progressColor);
            thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thumbPaint.setColor(thumbColor);
            // Draws into a hardware layer, which suits the frequent invalidations from the 300 ms
            // refresh loop and drag moves.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
        /**
         * Size of the pill-shaped thumb drawn only while a finger is down; otherwise a small
         * circle of thumbRadius is used.
         */
        private final int thumbRectWidth = dp(6);
        private final int thumbRectHeight = dp(24);
        private final int thumbRectRadius = dp(4);

        /**
         * Changes only the drawn track height; the host separately enlarges the view's layout
         * height so the thicker track has room.
         */
        public void setDragMode(boolean dragging) {
            this.isDragMode = dragging;
            this.currentTrackHeight = dragging ? trackHeightDrag : trackHeightNormal;
            invalidate();
        }

        public void setOnProgressChangeListener(OnProgressChangeListener l) {
            this.listener = l;
        }

        public void setProgress(float p) {
            // Clamps to 0..100, so 120 becomes 100 and -5 becomes 0 before the redraw.
            progress = Math.max(0, Math.min(100, p));
            invalidate();
        }

        public void setBufferProgress(float p) {
            bufferProgress = Math.max(0, Math.min(100, p));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            float cy = h / 2f;

            // The track is centred vertically at cy, and a corner radius of half its height gives
            // fully round ends.
            RectF bgRect = new RectF(0, cy - currentTrackHeight / 2f, w, cy + currentTrackHeight / 2f);
            canvas.drawRoundRect(bgRect, currentTrackHeight / 2f, currentTrackHeight / 2f, bgPaint);

            // Buffered width is a share of the full width: for w = 1000 px and 40 percent buffered
            // it ends at 400 px.
            float bp = w * bufferProgress / 100f;
            RectF bufRect = new RectF(0, cy - currentTrackHeight / 2f, bp, cy + currentTrackHeight / 2f);
            canvas.drawRoundRect(bufRect, currentTrackHeight / 2f, currentTrackHeight / 2f, bufferPaint);

            // Drawn after the buffer bar so the played part covers it; both start at x = 0.
            float pp = w * progress / 100f;
            RectF proRect = new RectF(0, cy - currentTrackHeight / 2f, pp, cy + currentTrackHeight / 2f);
            canvas.drawRoundRect(proRect, currentTrackHeight / 2f, currentTrackHeight / 2f, progressPaint);

            // The thumb is hidden at zero progress unless the user is touching the bar.
            if (isTouching || progress > 0) {
                // Keeps the thumb centre at least thumbRadius from either edge, so at 0 or 100
                // percent the circle is not cut off.
                float thumbX = Math.max(thumbRadius, Math.min(w - thumbRadius, pp));

                if (isTouching) {
                    RectF dragRect = new RectF(
                            thumbX - thumbRectWidth / 2f,
                            cy - thumbRectHeight / 2f,
                            thumbX + thumbRectWidth / 2f,
                            cy + thumbRectHeight / 2f
                    );
                    canvas.drawRoundRect(dragRect, thumbRectRadius, thumbRectRadius, thumbPaint);
                } else {
                    canvas.drawCircle(thumbX, cy, thumbRadius, thumbPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Without a listener the bar falls back to default view handling and cannot be
            // dragged.
            if (listener == null) return super.onTouchEvent(e);

            float x = e.getX();
            // Maps the touch x to a clamped percentage: x = 250 on a 1000 px bar gives 25, and a
            // finger past either end gives 0 or 100.
            float p = Math.max(0, Math.min(100, x * 100f / getWidth()));

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isTouching = true;
                    listener.onStartTrackingTouch();
                    listener.onProgressChanged(p, true);
                    setProgress(p);
                    // Stops a scrolling parent from taking over the gesture while the bar is being
                    // dragged; released again on up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    listener.onProgressChanged(p, true);
                    setProgress(p);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isTouching = false;
                    // The final percentage is passed to the listener, which seeks; the drawn
                    // progress keeps the last move value until the refresh loop updates it.
                    listener.onStopTrackingTouch(p);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    invalidate();
                    return true;
            }
            return super.onTouchEvent(e);
        }

        /**
         * Rounds to the nearest pixel: 4 dp at density 2.75 is 11 + 0.5, which truncates to 11.
         */
        private int dp(int dp) {
            return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    public SimpleVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    /**
     * Children are added in order, so within playerContainer the render view is at the bottom and
     * the progress row on top. The container is followed by the bottom card in the vertical
     * layout. Also wires the touch, seek and player listeners and starts the refresh loop.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new LayoutParams(-1, -1));

        // 读取缓存的长按加速倍速
        SharedPreferences sp = context.getSharedPreferences("player_settings", Context.MODE_PRIVATE);
        // Reads the saved long-press rate, defaulting to 2.0 when none was stored.
        mLongPressSpeed = sp.getFloat("long_press_speed", 2.0f);

        playerContainer = new FrameLayout(context);
        // Zero height with weight 1 lets the video area take all height the bottom card leaves.
        LayoutParams cp = new LayoutParams(-1, 0, 1);
        playerContainer.setLayoutParams(cp);

        // The render view becomes the first child of the container, beneath every overlay added
        // after it.
        mMediaPlayer = MediaPlayerCore.createPlayer(context);
        mPlayerRenderView = mMediaPlayer.getRenderView();
        FrameLayout.LayoutParams renderParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        mPlayerRenderView.setLayoutParams(renderParams);
        playerContainer.addView(mPlayerRenderView);

        loadingIndicator = new CircularProgressIndicator(context);
        loadingIndicator.setIndeterminate(true);
        loadingIndicator.setIndicatorColor(Color.WHITE);
        loadingIndicator.setTrackColor(0x66FFFFFF);
        loadingIndicator.setIndicatorSize(dp(56));
        loadingIndicator.setTrackThickness(dp(4));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(56), dp(56));
        lp.gravity = Gravity.CENTER;
        loadingIndicator.setLayoutParams(lp);
        loadingIndicator.setVisibility(View.GONE);
        playerContainer.addView(loadingIndicator);

        titleText = new MaterialTextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(16);
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        // Bottom margins of 55 dp for the title and 24 dp for the tag bar stack them above the
        // progress row.
        titleParams.setMargins(dp(16), 0, 0, dp(55));
        titleText.setLayoutParams(titleParams);
        playerContainer.addView(titleText);

        tagBar = new LinearLayout(context);
        tagBar.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        tagParams.setMargins(dp(16), 0, 0, dp(24));
        tagBar.setLayoutParams(tagParams);
        playerContainer.addView(tagBar);

        categoryCard = new MaterialCardView(context);
        categoryCard.setRadius(dp(4));
        categoryCard.setCardElevation(0f);
        categoryCard.setStrokeWidth(0);
        categoryCard.setCardBackgroundColor(0x44FFFFFF);
        categoryCard.setContentPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams catParams = new LinearLayout.LayoutParams(-2, -2);
        catParams.rightMargin = dp(8);
        categoryCard.setLayoutParams(catParams);
        categoryText = new TextView(context);
        categoryText.setTextColor(Color.WHITE);
        categoryText.setTextSize(11);
        categoryCard.addView(categoryText);
        tagBar.addView(categoryCard);

        heatCard = new MaterialCardView(context);
        heatCard.setRadius(dp(4));
        heatCard.setCardElevation(0f);
        heatCard.setStrokeWidth(0);
        heatCard.setCardBackgroundColor(0x44FFFFFF);
        heatCard.setContentPadding(dp(6), dp(2), dp(8), dp(2));
        LinearLayout heatContainer = new LinearLayout(context);
        heatContainer.setOrientation(LinearLayout.HORIZONTAL);
        heatContainer.setGravity(Gravity.CENTER_VERTICAL);
        heatCard.addView(heatContainer);
        heatIcon = new ImageView(context);
        // getIdentifier returns 0 when the drawable does not exist, in which case a platform icon
        // is used instead.
        int heatResId = getResources().getIdentifier("IcSharpWhatshot", "drawable", getContext().getPackageName());
        heatIcon.setImageResource(heatResId != 0 ? heatResId : android.R.drawable.ic_menu_view);
        heatIcon.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(12), dp(12));
        iconParams.rightMargin = dp(4);
        heatIcon.setLayoutParams(iconParams);
        heatContainer.addView(heatIcon);
        heatText = new TextView(context);
        heatText.setTextColor(Color.WHITE);
        heatText.setTextSize(11);
        heatContainer.addView(heatText);
        tagBar.addView(heatCard);

        playPauseBtn = new ImageView(context);
        // updatePlayButtonIcon always sets the play arrow; the button is hidden while playing
        // rather than switched to a pause icon.
        updatePlayButtonIcon();
        playPauseBtn.setColorFilter(Color.WHITE);
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(dp(60), dp(60), Gravity.CENTER);
        playPauseBtn.setLayoutParams(playParams);
        // A tap on the button also abandons any running auto-next countdown before toggling.
        playPauseBtn.setOnClickListener(v -> {
            cancelCountdown();
            togglePlayPause();
        });
        playerContainer.addView(playPauseBtn);

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(22);
        timeText.setGravity(Gravity.CENTER);
        timeText.setVisibility(View.GONE);
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(-1, -2);
        timeParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        timeParams.bottomMargin = dp(56);
        timeText.setLayoutParams(timeParams);
        playerContainer.addView(timeText);

        progressRow = new LinearLayout(context);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(-1, dp(18));
        rowParams.gravity = Gravity.BOTTOM;
        // A negative bottom margin pushes the 18 dp row 4 dp past the container's bottom edge, so
        // the thin bar sits against the bottom card.
        rowParams.bottomMargin = dp(-4);
        progressRow.setLayoutParams(rowParams);

        customProgressBar = new CustomProgressBar(context);
        LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(0, dp(18), 1);
        sbParams.leftMargin = sbParams.rightMargin = dp(8);
        customProgressBar.setLayoutParams(sbParams);
        progressRow.addView(customProgressBar);
        playerContainer.addView(progressRow);

        customProgressBar.setOnProgressChangeListener(new CustomProgressBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(float p, boolean fromUser) {
                if (fromUser && mMediaPlayer != null) {
                    long d = mMediaPlayer.getDuration();
                    if (d > 0) {
                        long target = (long) (d * p / 100f);
                        updateDragTimeText(target, d);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(float p) {
                isDragging = false;
                timeText.setVisibility(GONE);
                customProgressBar.setDragMode(false);

                // 展开标题
                if (titleText != null) {
                    titleText.setVisibility(View.VISIBLE);
                }
                // 展开标签栏
                if (tagBar != null && (categoryText != null && !TextUtils.isEmpty(categoryText.getText()) ||
                        heatText != null && !TextUtils.isEmpty(heatText.getText()))) {
                    tagBar.setVisibility(View.VISIBLE);
                }

                // 进度条恢复小
                ViewGroup.LayoutParams lp = progressRow.getLayoutParams();
                lp.height = dp(18);
                progressRow.setLayoutParams(lp);
                LayoutParams sbLp = (LayoutParams) customProgressBar.getLayoutParams();
                sbLp.height = dp(18);
                customProgressBar.setLayoutParams(sbLp);

                // Converts the final percentage to ms; nothing is seeked while the duration is
                // still unknown (0 or less).
                if (mMediaPlayer != null) {
                    long d = mMediaPlayer.getDuration();
                    if (d > 0) {
                        long target = (long) (d * p / 100f);
                        mMediaPlayer.seekTo(target);
                    }
                }
                // The loop was removed when the drag started; restarting it replaces the old
                // runnable with a new one.
                startProgressRefreshTask();
            }

            @Override
            public void onStartTrackingTouch() {
                // Scrubbing cancels the auto-next countdown and leaves speed mode so the two
                // gestures never run together.
                cancelCountdown();
                if (mIsLongPressing) {
                    exitSpeedMode();
                }

                isDragging = true;
                timeText.setVisibility(VISIBLE);
                // 进度条变大
                customProgressBar.setDragMode(true);

                if (titleText != null) {
                    titleText.setVisibility(View.INVISIBLE);
                }
                if (tagBar != null) {
                    tagBar.setVisibility(View.INVISIBLE);
                }

                // Enlarges the row to 32 dp and the bar to 28 dp to fit the 24 dp drag thumb. The
                // bar's params are cast to LinearLayout params because its parent is progressRow.
                ViewGroup.LayoutParams lp = progressRow.getLayoutParams();
                lp.height = dp(32);
                progressRow.setLayoutParams(lp);

                LayoutParams sbLp = (LayoutParams) customProgressBar.getLayoutParams();
                sbLp.height = dp(28);
                customProgressBar.setLayoutParams(sbLp);

                // Removing the loop keeps it from rescheduling during the drag;
                // onStopTrackingTouch starts a fresh one.
                if (progressRefreshTask != null) {
                    mMainHandler.removeCallbacks(progressRefreshTask);
                }
            }
        });

        addView(playerContainer);

        bottomCard = new MaterialCardView(context);
        bottomCard.setRadius(0);
        bottomCard.setCardElevation(0f);
        bottomCard.setStrokeWidth(0);
        bottomCard.setCardBackgroundColor(0xFF1A1A1A);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, -2);
        bottomCard.setLayoutParams(bottomParams);
        // Hidden until updateCardDisplay has a non-empty episode list or enterSpeedMode shows the
        // speed banner.
        bottomCard.setVisibility(GONE);
        addView(bottomCard);

        LinearLayout cardContainer = new LinearLayout(context);
        cardContainer.setOrientation(LinearLayout.HORIZONTAL);
        cardContainer.setGravity(Gravity.CENTER_VERTICAL);
        cardContainer.setPadding(dp(20), dp(14), dp(20), dp(14));
        bottomCard.addView(cardContainer);

        leftInfoLayout = new LinearLayout(context);
        leftInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 lets the episode info share the card row with the auto-next and speed layouts;
        // visibility toggling decides which one shows.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -2, 1);
        leftInfoLayout.setLayoutParams(leftParams);
        cardContainer.addView(leftInfoLayout);
        episodeText = new TextView(context);
        episodeText.setTextSize(14);
        episodeText.setTextColor(Color.WHITE);
        leftInfoLayout.addView(episodeText);
        arrowIcon = new ImageView(context);
        int arrowResId = getResources().getIdentifier("MynauiPlaySquareSolid", "drawable", getContext().getPackageName());
        if (arrowResId != 0) {
            arrowIcon.setImageResource(arrowResId);
        }
        arrowIcon.setColorFilter(Color.WHITE);
        ViewGroup.LayoutParams arrowParams = new ViewGroup.LayoutParams(dp(28), dp(28));
        arrowIcon.setLayoutParams(arrowParams);
        arrowIcon.setPadding(dp(12), 0, 0, 0);
        leftInfoLayout.addView(arrowIcon);

        mAutoNextLayout = new LinearLayout(context);
        mAutoNextLayout.setOrientation(LinearLayout.HORIZONTAL);
        mAutoNextLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mAutoNextLayout.setVisibility(GONE);
        cardContainer.addView(mAutoNextLayout);
        mAutoNextText = new TextView(context);
        mAutoNextText.setTextSize(12);
        mAutoNextText.setTextColor(Color.WHITE);
        // Initial countdown text; startCountdown rewrites it with the current seconds.
        mAutoNextText.setText("3 秒后播放下一集");
        mAutoNextLayout.addView(mAutoNextText);
        mAutoNextIcon = new ImageView(context);
        int nextResId = getResources().getIdentifier("IcRoundNavigateNext", "drawable", getContext().getPackageName());
        if (nextResId != 0) {
            mAutoNextIcon.setImageResource(nextResId);
        }
        mAutoNextIcon.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams nextIconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        nextIconParams.leftMargin = dp(4);
        mAutoNextIcon.setLayoutParams(nextIconParams);
        mAutoNextLayout.addView(mAutoNextIcon);

        mSpeedLayout = new LinearLayout(context);
        mSpeedLayout.setOrientation(LinearLayout.HORIZONTAL);
        mSpeedLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mSpeedLayout.setVisibility(GONE);
        // Weight 1 so the speed banner fills the space leftInfoLayout gives up when it is hidden
        // in speed mode.
        LinearLayout.LayoutParams speedLayoutParams = new LinearLayout.LayoutParams(0, -2, 1);
        speedLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        mSpeedLayout.setLayoutParams(speedLayoutParams);
        mSpeedIcon = new ImageView(context);
        // 安全获取图标
        int resId = context.getResources().getIdentifier(
                "IconoirFastArrowRight",
                "drawable",
                context.getPackageName()
        );
        // Falls back to a mipmap resource of the same name when there is no drawable; if neither
        // exists the icon stays empty.
        if (resId == 0) {
            resId = context.getResources().getIdentifier(
                    "IconoirFastArrowRight",
                    "mipmap",
                    context.getPackageName()
            );
        }
        if (resId != 0) {
            mSpeedIcon.setImageResource(resId);
        }
        mSpeedIcon.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams speedIconParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        speedIconParams.rightMargin = dp(6);
        mSpeedIcon.setLayoutParams(speedIconParams);
        mSpeedLayout.addView(mSpeedIcon);
        mSpeedText = new TextView(context);
        // Formats the rate with one decimal, for example 2.0.
        mSpeedText.setText(String.format("%.1f倍速加速中", mLongPressSpeed));
        mSpeedText.setTextSize(14);
        mSpeedText.setTextColor(Color.WHITE);
        mSpeedText.setGravity(Gravity.CENTER_VERTICAL);
        mSpeedLayout.addView(mSpeedText);
        cardContainer.addView(mSpeedLayout);

        bottomCard.setOnClickListener(v -> {
            cancelCountdown();
            // The card opens the episode picker only when a listener, video item and non-empty
            // episode list are all set.
            if (onCardClickListener != null && currentVideoItem != null && episodesList != null && !episodesList.isEmpty()) {
                onCardClickListener.onCardClick(currentVideoItem, episodesList, currentEpisode);
            }
        });

        // A press starts a 300 ms timer. If the finger is still down and has not moved more than
        // 24 dp, speed mode begins. A release before that toggles playback, and a release after it
        // ends speed mode.
        playerContainer.setOnTouchListener(new OnTouchListener() {
            float downX, downY;
            boolean hasMoved = false;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getX();
                        downY = e.getY();
                        hasMoved = false;
                        // Removes a timer left over from an earlier press before a new one is
                        // posted.
                        cancelLongPress();
                        mLongPressRunnable = () -> {
                            if (!mIsLongPressing && !hasMoved) {
                                enterSpeedMode();
                            }
                        };
                        mMainHandler.postDelayed(mLongPressRunnable, 300);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(e.getX() - downX);
                        float dy = Math.abs(e.getY() - downY);
                        // Movement past 24 dp on either axis cancels a pending long press, but
                        // once speed mode is active movement does not end it.
                        if (dx > dp(24) || dy > dp(24)) {
                            hasMoved = true;
                            if (!mIsLongPressing) {
                                cancelLongPress();
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        cancelLongPress();
                        if (!mIsLongPressing) {
                            cancelCountdown();
                            togglePlayPause();
                        } else {
                            exitSpeedMode();
                        }
                        hasMoved = false;
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        cancelLongPress();
                        if (mIsLongPressing) {
                            exitSpeedMode();
                        }
                        hasMoved = false;
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed.
                return false;
            }

            // Uses the shared mLongPressRunnable field, which startPlay and pausePlay also remove
            // from the handler.
            private void cancelLongPress() {
                if (mLongPressRunnable != null) {
                    mMainHandler.removeCallbacks(mLongPressRunnable);
                    mLongPressRunnable = null;
                }
            }
        });

        mMediaPlayer.addOnPlayerEventListener(new MediaPlayerCore.IMediaPlayer.OnPlayerEventListener() {
            @Override
            public void onBufferingUpdate(int percent) {
                // Each callback is re-posted to mMainHandler so view and state changes run on the
                // main looper.
                mMainHandler.post(() -> {
                    if (!isDragging && customProgressBar != null) {
                        customProgressBar.setBufferProgress(percent);
                    }
                    // Appends one log line per buffering update, with the view's bindPosition to
                    // tell cells apart.
                    writeLog("缓冲进度: " + percent + "%  bindPosition="+ bindPosition);
                });
            }

            @Override
            public void onStateChanged(int playbackState) {
                mMainHandler.post(() -> handlePlayerState(playbackState));
            }

            @Override
            public void onError(Exception e) {
                mMainHandler.post(() -> {
                    // Same handling as the STATE_ERROR branch of handlePlayerState: stop the
                    // spinner, show the play button and cancel the countdown.
                    mCurrentState = STATE_ERROR;
                    hideLoading();
                    mIsPlaying = false;
                    isPreparing = false;
                    playPauseBtn.setVisibility(View.VISIBLE);
                    updatePlayButtonIcon();
                    cancelCountdown();
                });
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
            }
        });

        // The loop starts at construction and keeps rescheduling itself; it only reads the player
        // once isReleased is false.
        startProgressRefreshTask();
    }

    /**
     * Maps a state reported by the core onto this view's fields and overlays, and enforces that
     * only the view at ACTIVE_POSITION keeps playing.
     */
    private void handlePlayerState(int state) {
        switch (state) {
            case STATE_ERROR:
                mCurrentState = STATE_ERROR;
                hideLoading();
                mIsPlaying = false;
                isPreparing = false;
                playPauseBtn.setVisibility(View.VISIBLE);
                updatePlayButtonIcon();
                cancelCountdown();
                break;
            case STATE_PLAYBACK_COMPLETED:
                // Completion is stored as STATE_IDLE so a later tap or startPlay calls start
                // again. With auto-next enabled, the listener fires at once and the countdown is
                // dropped.
                mCurrentState = STATE_IDLE;
                hideLoading();
                mIsPlaying = false;
                isPreparing = false;
                playPauseBtn.setVisibility(View.VISIBLE);
                updatePlayButtonIcon();
                cancelCountdown();
                if (mAutoNextEnabled && mAutoNextListener != null) {
                    mAutoNextListener.onAutoNext();
                }
                break;
            // Preparing resets the bar and time text; if a cached file over 1 MiB exists for the
            // URL, no spinner is shown.
            case 1:
                // 准备中
                isPreparing = true;
                customProgressBar.setProgress(0);
                customProgressBar.setBufferProgress(0);
                timeText.setText("00:00/00:00");
                if (mCachedUrl != null && isCached(mCachedUrl)) {
                    hideLoading();
                    playPauseBtn.setVisibility(GONE);
                } else {
                    showLoading();
                    playPauseBtn.setVisibility(GONE);
                }
                break;
            case STATE_BUFFERING:
                // Buffering shows the spinner only when the source is not in the local cache.
                if (mCachedUrl != null && isCached(mCachedUrl)) {
                    hideLoading();
                    playPauseBtn.setVisibility(GONE);
                } else {
                    showLoading();
                    playPauseBtn.setVisibility(GONE);
                }
                break;
            case STATE_PREPARED:
                mCurrentState = STATE_PREPARED;
                isPreparing = false;
                isReleased = false;
                customProgressBar.setProgress(0);
                customProgressBar.setBufferProgress(0);
                // A preloaded cell that finishes preparing while not active is paused, so only the
                // active cell plays.
                if (bindPosition != ACTIVE_POSITION) {
                    mMediaPlayer.pause();
                }
                break;
            case STATE_PLAYING:
                mIsPlaying = true;
                mCurrentState = STATE_PLAYING;
                mHasStartedPlaying = true;
                hideLoading();
                isPreparing = false;
                isReleased = false;
                playPauseBtn.setVisibility(GONE);
                // If an inactive cell still reaches playing, its video is hidden and paused.
                if (bindPosition != ACTIVE_POSITION) {
                    // 非激活项
                    mMediaPlayer.setRenderViewVisible(false);
                    mMediaPlayer.pause();
                } else {
                    // 激活项
                    mMediaPlayer.setRenderViewVisible(true);
                    // 暂停上一个
                    if (currentPlayingView != null && currentPlayingView != this) {
                        currentPlayingView.pauseOnly();
                    }
                    currentPlayingView = this;
                }
                break;
            case STATE_PAUSED:
                mIsPlaying = false;
                mCurrentState = STATE_PAUSED;
                hideLoading();
                playPauseBtn.setVisibility(View.VISIBLE);
                updatePlayButtonIcon();
                break;
        }
    }

    private void updateDragTimeText(long c, long d) {
        String cur = formatTime(c);
        String tot = formatTime(d);
        timeText.setText(cur + "/" + tot);
    }

    /**
     * The text first shows 3, then 2 after one second and 1 after two seconds; on the third tick
     * the count reaches 0, so the countdown is cancelled and onAutoNext is called.
     */
    private void startCountdown() {
        mCountdownActive = true;
        mAutoNextLayout.setVisibility(VISIBLE);
        mCountdownSeconds = 3;
        mAutoNextText.setText(String.format("%s 秒后播放下一集", mCountdownSeconds));
        mAutoNextRunnable = new Runnable() {
            @Override
            public void run() {
                mCountdownSeconds--;
                if (mCountdownSeconds <= 0) {
                    cancelCountdown();
                    if (mAutoNextListener != null) {
                        mAutoNextListener.onAutoNext();
                    }
                } else {
                    mAutoNextText.setText(String.format("%s 秒后播放下一集", mCountdownSeconds));
                    mMainHandler.postDelayed(this, 1000);
                }
            }
        };
        mMainHandler.postDelayed(mAutoNextRunnable, 1000);
    }

    /**
     * Safe to call repeatedly; it removes any pending tick, clears the active flag and hides the
     * countdown text.
     */
    private void cancelCountdown() {
        if (mAutoNextRunnable != null) {
            mMainHandler.removeCallbacks(mAutoNextRunnable);
            mAutoNextRunnable = null;
        }
        mCountdownActive = false;
        mAutoNextLayout.setVisibility(GONE);
    }

    /**
     * Raises the rate and swaps the overlays for the speed banner on the bottom card, which
     * becomes visible even without an episode list.
     */
    private void enterSpeedMode() {
        mIsLongPressing = true;
        if (mMediaPlayer != null && !isReleased) {
            // The speed to return to is the last rate set through setPlaySpeed, or 1.0 if none
            // was set.
            mMediaPlayer.setSpeed(mLongPressSpeed);
        }
        // Title, tags and the play button are hidden so only the banner indicates the faster rate.
        titleText.setVisibility(View.INVISIBLE);
        tagBar.setVisibility(View.INVISIBLE);
        playPauseBtn.setVisibility(GONE);
        if (leftInfoLayout != null) {
            leftInfoLayout.setVisibility(GONE);
        }
        if (mAutoNextLayout != null) {
            mAutoNextLayout.setVisibility(GONE);
        }
        mSpeedText.setText(String.format("%.1f倍速加速中", mLongPressSpeed));
        mSpeedLayout.setVisibility(VISIBLE);
        bottomCard.setVisibility(View.VISIBLE);
        cancelCountdown();
        // Keeps ancestors from intercepting the held touch while speed mode is on.
        playerContainer.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Restores the rate from mOriginalSpeed and the overlays hidden by enterSpeedMode.
     */
    private void exitSpeedMode() {
        mIsLongPressing = false;
        if (mMediaPlayer != null && !isReleased) {
            mMediaPlayer.setSpeed(mOriginalSpeed);
        }
        titleText.setVisibility(View.VISIBLE);
        // Here the tag bar returns only when the category has text, unlike the drag-stop path,
        // which also accepts heat text.
        if (categoryText != null && !TextUtils.isEmpty(categoryText.getText())) {
            tagBar.setVisibility(View.VISIBLE);
        }
        // The play button comes back only if playback was paused during the long press.
        playPauseBtn.setVisibility(mIsPlaying ? GONE : View.VISIBLE);
        if (leftInfoLayout != null) {
            leftInfoLayout.setVisibility(VISIBLE);
        }
        if (mAutoNextLayout != null) {
            mAutoNextLayout.setVisibility(GONE);
        }
        if (mSpeedLayout != null) {
            mSpeedLayout.setVisibility(GONE);
        }
        // Shows the bottom card again when an episode list is set.
        updateCardDisplay();
        playerContainer.requestDisallowInterceptTouchEvent(false);
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    private boolean isM3u8Url(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String lower = url.toLowerCase();
        return lower.contains(".m3u8") || lower.contains("m3u8?") || lower.contains("playlist");
    }

    /**
     * Ignores an empty URL, a released player, or the URL already loaded. Otherwise it stores the
     * URL and start position, resets to STATE_IDLE and hands the URL to the core. Playback waits
     * for startPlay.
     */
    public void setVideoSource(String url, long position) {
        if (TextUtils.isEmpty(url) || mMediaPlayer == null || url.equals(mCachedUrl)) {
            return;
        }
        mCachedUrl = url;
        mInitSeek = position;
        mCurrentState = STATE_IDLE;
        // The spinner is skipped when a cached file over 1 MiB exists for this URL.
        if (isCached(url)) {
            hideLoading();
        } else {
            showLoading();
        }

        isM3u8Url(url);

        mMediaPlayer.setUrl(url);
        // Clears the previous video's progress so the bar does not show stale values until the
        // first refresh.
        customProgressBar.setProgress(0);
        customProgressBar.setBufferProgress(0);
        timeText.setText("00:00/00:00");
    }

    /**
     * Needs a source from setVideoSource. Restores volume and video, then calls start only from
     * idle, prepared, paused or error, and restarts the refresh loop in every case.
     */
    public void startPlay() {
        if (mMediaPlayer == null || TextUtils.isEmpty(mCachedUrl)) return;
        cancelCountdown();
        mMainHandler.removeCallbacks(mLongPressRunnable);
        stopProgressRefreshTask();
        mMediaPlayer.setVolume(1f, 1f);
        mMediaPlayer.setRenderViewVisible(true);

        if (mCurrentState == STATE_IDLE || mCurrentState == STATE_PREPARED || mCurrentState == STATE_PAUSED || mCurrentState == STATE_ERROR) {
            if (mCurrentState == STATE_ERROR) {
                String url = mCachedUrl;
                // Clearing the URL first lets setVideoSource accept the same URL again instead of
                // returning early.
                mCachedUrl = null;
                setVideoSource(url, mInitSeek);
            }
            // Resumes from the saved position, for example 45000 ms stored by an earlier
            // pausePlay.
            if (mInitSeek > 0) mMediaPlayer.seekTo(mInitSeek);
            mMediaPlayer.start();
        }
        startProgressRefreshTask();
    }

    /**
     * Saves the live position for the next startPlay, mutes and hides the video, and stops the
     * loop. pause is called only if the player is playing or preparing.
     */
    public void pausePlay() {
        if (mMediaPlayer == null) return;
        cancelCountdown();
        mMainHandler.removeCallbacks(mLongPressRunnable);
        stopProgressRefreshTask();
        mInitSeek = getCurrentPosition();
        mMediaPlayer.setVolume(0f, 0f);
        mMediaPlayer.setRenderViewVisible(false);
        if (mIsPlaying || isPreparing) {
            mMediaPlayer.pause();
        }
        // Forced to STATE_PAUSED so a later startPlay or tap will call start again.
        mCurrentState = STATE_PAUSED;
    }

    public void releasePlayer() {
        // Drops every pending runnable on this instance's handler, including the refresh loop,
        // countdown and long-press timer.
        mMainHandler.removeCallbacksAndMessages(null);
        stopProgressRefreshTask();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        mIsPlaying = false;
        isReleased = true;
        mHasStartedPlaying = false;
        // Clears the static reference so no other instance later calls pauseOnly on this released
        // view.
        if (currentPlayingView == this) {
            currentPlayingView = null;
        }
        customProgressBar.setProgress(0);
        customProgressBar.setBufferProgress(0);
        timeText.setText("00:00/00:00");
        timeText.setVisibility(GONE);
    }
    public long getCurrentPosition() {
        // After release the last saved position is returned, so callers can still record where
        // playback stopped.
        return mMediaPlayer == null ? mInitSeek : mMediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setSeekPosition(long position) {
        this.mInitSeek = position;
    }

    public void bindPosition(int position) {
        this.bindPosition = position;
    }

    /**
     * Static, so one call changes which cell every instance treats as active.
     */
    public static void setActivePosition(int position) {
        ACTIVE_POSITION = position;
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        this.onCardClickListener = listener;
    }

    public void setVideoTitle(String title) {
        this.currentTitle = title;
        titleText.setText(title);
        titleText.setVisibility(VISIBLE);
    }

    public void setCategory(String category) {
        if (category != null && !category.isEmpty()) {
            categoryText.setText(category);
            if (categoryCard != null) categoryCard.setVisibility(VISIBLE);
        } else {
            if (categoryCard != null) categoryCard.setVisibility(GONE);
        }
    }

    /**
     * Formats a numeric string by magnitude: 123456789 gives 1.2亿, 25000 gives 2.5万, 1500 gives
     * 1.5千 and 999 stays 999. A null or non-numeric value throws NumberFormatException and hides
     * the heat chip.
     */
    public void setPlayCount(String playCountStr) {
        if (heatText != null) {
            try {
                long playCount = Long.parseLong(playCountStr);
                String formattedCount = (playCount >= 100000000) ?
                        String.format("%.1f亿", playCount / 100000000.0) :
                        (playCount >= 10000) ?
                                String.format("%.1f万", playCount / 10000.0) :
                                (playCount >= 1000) ?
                                        String.format("%.1f千", playCount / 1000.0) :
                                        String.valueOf(playCount);
                heatText.setText(formattedCount);
                if (heatCard != null) heatCard.setVisibility(VISIBLE);
            } catch (NumberFormatException e) {
                if (heatCard != null) heatCard.setVisibility(GONE);
            }
        }
    }

    public void setPlaySpeed(float speed) {
        // Ignored until the player is prepared; the rate is kept in mOriginalSpeed so speed mode
        // returns to it.
        if (mMediaPlayer != null && !isReleased) {
            mOriginalSpeed = speed;
            mMediaPlayer.setSpeed(speed);
        }
    }

    public void setAutoNextEnabled(boolean enabled) {
        this.mAutoNextEnabled = enabled;
        // Turning auto-next off also stops a countdown already running.
        if (!enabled) {
            cancelCountdown();
        }
    }

    public void setOnAutoNextListener(OnAutoNextListener listener) {
        this.mAutoNextListener = listener;
    }

    public void setEpisodesList(List<DramaModels.Episode> list, DramaModels.VideoItem videoItem) {
        this.episodesList = list;
        this.currentVideoItem = videoItem;
        updateCardDisplay();
    }

    /**
     * The index is displayed as given, and 0 shows only the total; the bar is reset for the new
     * episode.
     */
    public void updateCurrentEpisode(int index) {
        this.currentEpisode = index;
        updateCardDisplay();
        if (customProgressBar != null) {
            customProgressBar.setProgress(0);
            customProgressBar.setBufferProgress(0);
        }
    }

    private void updateCardDisplay() {
        if (episodesList == null || episodesList.isEmpty()) return;
        int total = episodesList.size();
        // With currentEpisode 3 and 20 entries the text is 第3集 / 共20集; with 0 it is 共20集.
        episodeText.setText((currentEpisode > 0 ? "第" + currentEpisode + "集 / 共" : "共") + total + "集");
        bottomCard.setVisibility(VISIBLE);
    }

    public static void putUrlCache(String id, String url) {
        if (id != null && url != null) {
            urlCache.put(id, url);
        }
    }

    public static String getCachedUrl(String id) {
        return urlCache.get(id);
    }

    /**
     * Pauses and hides the video without changing mCurrentState; the state becomes STATE_PAUSED
     * only if the core then reports it through onStateChanged.
     */
    public void pauseOnly() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.pause();
        mIsPlaying = false;
        mMediaPlayer.setRenderViewVisible(false);
        playPauseBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Works only for the active cell. An error triggers a reload, and playing is paused; otherwise
     * start is called from idle, prepared or paused, and the overlays follow the states the core
     * reports back.
     */
    public void togglePlayPause() {
        if (mMediaPlayer == null || bindPosition != ACTIVE_POSITION) return;
        if (mCurrentState == STATE_ERROR) {
            if (!TextUtils.isEmpty(mCachedUrl)) {
                setVideoSource(mCachedUrl, mInitSeek);
                startPlay();
            }
            return;
        }
        if (mIsPlaying) {
            mMediaPlayer.pause();
        } else {
            if (mCurrentState == STATE_IDLE || mCurrentState == STATE_PREPARED || mCurrentState == STATE_PAUSED) {
                mMediaPlayer.setVolume(1f, 1f);
                mMediaPlayer.start();
            }
        }
    }

    public boolean isPlayerReady() {
        // Ready means prepared at least once, not released, and holding a non-empty URL.
        return !isReleased && mCachedUrl != null && !mCachedUrl.isEmpty();
    }

    public long getDuration() {
        return (mMediaPlayer == null || isReleased) ? 0 : mMediaPlayer.getDuration();
    }

    public void showLoading() {
        loadingIndicator.setVisibility(VISIBLE);
        playPauseBtn.setVisibility(GONE);
    }

    public void hideLoading() {
        loadingIndicator.setVisibility(GONE);
    }

    /**
     * Looks for a file named after the URL's hashCode with an .mp4 suffix in the cache's
     * video_cache folder and counts it only above 1 MiB (1048576 bytes); any exception gives
     * false.
     */
    private boolean isCached(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            File dir = new File(getContext().getCacheDir(), "video_cache");
            File file = new File(dir, url.hashCode() + ".mp4");
            if (file.exists() && file.length() > 1024 * 1024) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Replaces any earlier loop with a new runnable that ticks every 300 ms. Each tick updates the
     * bar while playing and starts the countdown within the last 3 seconds. It reschedules itself
     * until stopProgressRefreshTask or releasePlayer removes it.
     */
    private void startProgressRefreshTask() {
        if (progressRefreshTask != null) {
            mMainHandler.removeCallbacks(progressRefreshTask);
        }
        progressRefreshTask = new Runnable() {
            @Override
            public void run() {
                // While released, dragging or without a player the tick only reschedules, so it
                // resumes by itself once those conditions clear.
                if (mMediaPlayer == null || isReleased || isDragging) {
                    mMainHandler.postDelayed(this, 300);
                    return;
                }

                boolean playing = mMediaPlayer.isPlaying();
                long cur = mMediaPlayer.getCurrentPosition();
                long total = mMediaPlayer.getDuration();
                int buffer = mMediaPlayer.getBufferedPercentage();

                if (playing && total > 0) {
                    // The int cast truncates: cur 40000 of total 120000 is 33.3, drawn as 33.
                    customProgressBar.setProgress((int) (cur * 100f / total));
                    customProgressBar.setBufferProgress(buffer);

                    long remain = total - cur;
                    // With remain 2500 ms the countdown starts once; mCountdownActive blocks
                    // repeats, and remain > 0 skips the tick at the very end.
                    if (mAutoNextEnabled && !mCountdownActive && !mIsLongPressing && remain <= 3000 && remain > 0) {
                        startCountdown();
                    }
                }
                mMainHandler.postDelayed(this, 300);
            }
        };
        mMainHandler.post(progressRefreshTask);
    }

    private void stopProgressRefreshTask() {
        if (progressRefreshTask != null) {
            mMainHandler.removeCallbacks(progressRefreshTask);
            progressRefreshTask = null;
        }
    }

    /**
     * Negative input is treated as 0. 65000 ms gives 01:05 and 3725000 ms gives 1:02:05, with
     * hours shown only when nonzero.
     */
    private String formatTime(long ms) {
        if (ms < 0) ms = 0;
        int s = (int) (ms / 1000);
        int m = s / 60;
        s %= 60;
        int h = m / 60;
        m %= 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
    }

    /**
     * Appends one millisecond-timestamped line to a fixed log file on shared storage, creating its
     * folder if needed; I/O errors are printed and otherwise ignored.
     */
    private void writeLog(String msg) {
        File logFile = new File("/storage/emulated/0/CH工具箱/日志/download_log.txt");
        try {
            File dir = logFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            String log = sdf.format(new Date()) + " " + msg + "\n";
            FileWriter fw = new FileWriter(logFile, true);
            fw.append(log);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updatePlayButtonIcon() {
        if (playPauseBtn == null) return;
        // Uses the app's IcRoundPlayArrow drawable when present, otherwise the platform play icon.
        int resId = getResources().getIdentifier("IcRoundPlayArrow", "drawable", getContext().getPackageName());
        playPauseBtn.setImageResource(resId != 0 ? resId : android.R.drawable.ic_media_play);
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Pauses when the view leaves the window but does not release the player; pauseOnly returns
     * early if it was already released.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pauseOnly();
        if (currentPlayingView == this) {
            currentPlayingView = null;
        }
    }
}
