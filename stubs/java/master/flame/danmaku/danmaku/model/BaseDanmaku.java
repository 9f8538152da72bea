// Stand-in for DanmakuFlameMaster (not served): one comment, with the fields DanmakuCore sets.
package master.flame.danmaku.danmaku.model;

/**
 * Concrete here; DanmakuFlameMaster's BaseDanmaku is abstract, with type from getType().
 */
public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;

    public final int type;
    public CharSequence text;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    public Object flags;
    private long time;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
