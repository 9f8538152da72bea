// Stand-in for DanmakuFlameMaster (not served): the parser DanmakuCore subclasses. The stand-in view
// does not read it: DanmakuCore's parser returns an empty set and adds comments after prepared().
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

public abstract class BaseDanmakuParser {
    protected abstract IDanmakus parse();
}
