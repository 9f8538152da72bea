// Stand-in for DanmakuFlameMaster (not served): the timer type passed to DrawHandler.Callback.updateTimer.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
}
