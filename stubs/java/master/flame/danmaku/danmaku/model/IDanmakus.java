// Stand-in for DanmakuFlameMaster (not served): the result type of BaseDanmakuParser.parse().
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
}
