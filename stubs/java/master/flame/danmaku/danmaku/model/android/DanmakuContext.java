// Stand-in for DanmakuFlameMaster (not served): the display settings with DanmakuCore's chained setters
// and the comment factory. The stand-in view uses text scale, transparency, scroll speed and line limit.
package master.flame.danmaku.danmaku.model.android;

import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuContext {
    public final Factory mDanmakuFactory = new Factory();
    public final Object mGlobalFlagValues = new Object();

    public float scaleTextSize = 1f;
    public float transparency = 1f;
    public float scrollSpeedFactor = 1f;
    public int maximumLines = 0;

    public static class Factory {
        public BaseDanmaku createDanmaku(int type) {
            return new BaseDanmaku(type);
        }
    }

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    /**
     * Ignores its arguments, as do setDuplicateMergingEnabled and preventOverlapping, while the
     * library applies the style, merging and overlap settings.
     */
    public DanmakuContext setDanmakuStyle(int style, float... values) {
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLines) {
        // Keeps only the right-to-left scroll limit and drops the limits given for other types.
        Integer lines = maxLines != null ? maxLines.get(BaseDanmaku.TYPE_SCROLL_RL) : null;
        maximumLines = lines != null ? lines : 0;
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> overlap) {
        return this;
    }

    public DanmakuContext setDanmakuTransparency(float alpha) {
        transparency = alpha;
        return this;
    }
}
