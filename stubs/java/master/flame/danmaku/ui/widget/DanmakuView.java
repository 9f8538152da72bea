// Stand-in for DanmakuFlameMaster's DanmakuView (not served): a plain renderer view. It keeps the added
// comments and a clock (start/pause/resume/seekTo), reports prepared() after prepare(), and draws the
// text of the comments due now, scrolling right to left.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {
    private static final long SHOW_MS = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BaseDanmaku> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawHandler.Callback callback;
    private DanmakuContext config = DanmakuContext.create();
    private volatile boolean prepared;
    private boolean running;
    private boolean paused;
    private long baseTime;
    private long clockStart;

    public DanmakuView(Context context) {
        super(context);
    }

    /**
     * Only prepared() is ever called back here: updateTimer, danmakuShown and drawingFinished
     * never are, unlike the library.
     */
    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        this.config = config;
        // The parser is never read, unlike the library, which parses it before reporting
        // prepared().
        handler.post(() -> {
            prepared = true;
            if (callback != null) callback.prepared();
        });
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public synchronized void addDanmaku(BaseDanmaku item) {
        items.add(item);
        postInvalidate();
    }

    public synchronized void clear() {
        items.clear();
        postInvalidate();
    }

    @Override
    public synchronized long getCurrentTime() {
        return running && !paused ? baseTime + SystemClock.uptimeMillis() - clockStart : baseTime;
    }

    @Override
    public synchronized void start() {
        baseTime = getCurrentTime();
        clockStart = SystemClock.uptimeMillis();
        running = true;
        paused = false;
        postInvalidate();
    }

    @Override
    public synchronized void pause() {
        baseTime = getCurrentTime();
        paused = true;
    }

    @Override
    public synchronized void resume() {
        if (paused) {
            clockStart = SystemClock.uptimeMillis();
            paused = false;
            postInvalidate();
        }
    }

    @Override
    public synchronized boolean isPaused() {
        return paused;
    }

    @Override
    public synchronized void seekTo(Long ms) {
        baseTime = ms;
        clockStart = SystemClock.uptimeMillis();
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public synchronized void stop() {
        baseTime = getCurrentTime();
        running = false;
        prepared = false;
    }

    @Override
    public void release() {
        stop();
        clear();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        long now = getCurrentTime();
        long showMs = (long) (SHOW_MS * config.scrollSpeedFactor);
        int lines = config.maximumLines > 0 ? config.maximumLines : Integer.MAX_VALUE;
        int line = 0;
        for (BaseDanmaku d : items) {
            long age = now - d.getTime();
            if (age < 0 || age >= showMs || d.text == null || line >= lines) continue;
            paint.setTextSize(d.textSize * config.scaleTextSize);
            paint.setColor(d.textColor);
            paint.setAlpha((int) (255 * config.transparency));
            String text = d.text.toString();
            // Every type scrolls right to left, one line per due comment, and textShadowColor is
            // unused, whereas the library holds fixed-top and fixed-bottom comments in place.
            float x = getWidth() - (getWidth() + paint.measureText(text)) * age / showMs;
            canvas.drawText(text, x, (line + 1) * paint.getTextSize(), paint);
            line++;
        }
        if (running && !paused) postInvalidateOnAnimation();
    }
}
