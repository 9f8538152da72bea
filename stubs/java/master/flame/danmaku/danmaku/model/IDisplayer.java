// Stand-in for DanmakuFlameMaster (not served): the style constant DanmakuCore passes to DanmakuContext.
package master.flame.danmaku.danmaku.model;

public interface IDisplayer {
    int DANMAKU_STYLE_STROKEN = 2;
}
