// Stand-in for DanmakuFlameMaster (not served): the view interface with the members DanmakuCore calls.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {
    void setCallback(DrawHandler.Callback callback);
    void prepare(BaseDanmakuParser parser, DanmakuContext config);
    boolean isPrepared();
    void addDanmaku(BaseDanmaku item);
    void start();
    void pause();
    void resume();
    boolean isPaused();
    void seekTo(Long ms);
    long getCurrentTime();
    void show();
    void stop();
    void release();
}
