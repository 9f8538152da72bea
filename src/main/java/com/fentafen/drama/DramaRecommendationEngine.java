/*
 * Builds a per-user list of up to 20 short dramas. It turns recorded viewing into per-category
 * interest weights, splits the 20 slots across categories, and runs one keyword search per
 * category. recordBehavior feeds userBehaviors and the seen sets; recommend reads them through
 * calculateInterest and allocateQuota, starts searchByKeyword for each quota entry, and the last
 * search to finish calls mergeAndDeliver. Books already seen globally or by the user are excluded,
 * and every delivered book is added to those sets so later calls skip it. Results reach the caller
 * through the main-thread Handler; the engine is a lazy singleton whose static category table can
 * grow at runtime.
 */
package com.fentafen.drama;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DramaRecommendationEngine {

    /**
     * One recorded view. watchRatio is clamped to 0..1 by recordBehavior, and timestamp is the
     * recording time in epoch milliseconds, which calculateInterest uses for decay and for the
     * one-hour window.
     */
    public static class UserBehavior {
        public String bookId;
        public String category;       // первичная категория
        public double watchRatio;     // 0~1，完播率
        public long   timestamp;
    }

    public interface RecommendCallback {
        void onSuccess(List<DramaModels.VideoItem> videos);
        void onError(String msg);
    }

    /**
     * Internal result hook for searchByKeyword. A null or empty API result is reported through
     * onError, so onResult always receives at least one item.
     */
    private interface SearchCallback {
        void onResult(List<DramaModels.VideoItem> videos);
        void onError(String msg);
    }

    // ==================== 单例 ====================
    private static DramaRecommendationEngine sInstance;

    /**
     * Lazily creates the single engine; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DramaRecommendationEngine getInstance() {
        if (sInstance == null) sInstance = new DramaRecommendationEngine();
        return sInstance;
    }

    private DramaRecommendationEngine() {
        // 使用 mainHandler 保证回调在 UI 线程，避免跨线程问题
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ==================== 常量 ====================
    private static final int    RECOMMEND_COUNT   = 20;
    /**
     * Upper bound for the random search page.
     */
    private static final int    MAX_PAGE          = 30;
    
    private static final long   INSTANT_WINDOW_MS = 3600_000L;  // 最近1小时
    /**
     * A view HALF_LIFE_DAYS old counts half as much as a fresh view with the same watch ratio.
     */
    private static final double HALF_LIFE_DAYS    = 3.0;        // 半衰期 3 天

    // ==================== 分类数据 ====================
    private static final Map<String, List<String>> CATEGORY_KEYWORDS = new LinkedHashMap<>();
    static {
        // Each category maps to the keywords searched for it. LinkedHashMap keeps this declaration
        // order, and some keywords appear under more than one category.
        putCategory("现代言情", "总裁", "闪婚", "虐恋", "甜宠", "替身", "破镜重圆",
                "暗恋成真", "追妻", "强强联合", "都市爱情", "现言甜宠");
        putCategory("豪门恩怨", "豪门", "千金", "真假千金", "打脸虐渣", "神豪", "马甲");
        putCategory("古装宫廷", "古装", "王妃", "皇后", "女帝", "古风权谋", "穿越", "重生", "历史古代");
        putCategory("男频战神", "战神", "赘婿逆袭", "龙王", "高手下山", "无敌神医", "强者回归", "天下无敌");
        putCategory("奇幻仙侠", "穿越", "重生", "系统", "穿书", "玄幻仙侠", "都市修仙", "奇幻脑洞", "异能", "传承觉醒");
        putCategory("家庭情感", "萌宝", "家庭伦理", "亲情", "年代爱情", "团宠", "女性成长", "大女主", "小人物", "乡村");
        putCategory("职场校园", "职场", "校园", "娱乐圈", "都市日常");
        putCategory("悬疑剧情", "悬疑推理", "剧情", "喜剧", "民国", "乡村", "历史古代");
    }

    private static void putCategory(String key, String... kws) {
        CATEGORY_KEYWORDS.put(key, new ArrayList<>(Arrays.asList(kws)));
    }

    /**
     * Default category weights for a user with no recorded behavior; calculateInterest hands back
     * a copy rather than this map.
     */
    private static final Map<String, Double> COLD_START_INTEREST = new LinkedHashMap<>();
    static {
        COLD_START_INTEREST.put("现代言情", 5.0);
        COLD_START_INTEREST.put("豪门恩怨", 4.0);
        COLD_START_INTEREST.put("古装宫廷", 3.5);
        COLD_START_INTEREST.put("男频战神", 4.5);
        COLD_START_INTEREST.put("奇幻仙侠", 3.0);
        COLD_START_INTEREST.put("家庭情感", 3.0);
        COLD_START_INTEREST.put("职场校园", 2.0);
        COLD_START_INTEREST.put("悬疑剧情", 2.5);
    }

    // ==================== 实例数据 ====================
    private final Map<String, List<UserBehavior>> userBehaviors   = new HashMap<>();
    private final Map<String, Set<String>>        userSeenBooks   = new HashMap<>();
    /**
     * Book ids excluded from every user's recommendations, filled by markAsSeen, recordBehavior
     * and each delivery.
     */
    private final Set<String>                     globalSeenBooks = ConcurrentHashMap.newKeySet();  // 线程安全
    private final Map<String, Set<Integer>>       usedKeywordPages = new ConcurrentHashMap<>();
    private final Handler                         mainHandler;

    // ==================== 公开 API ====================

    /** 标记已展示过的书籍（加入去重集合） */
    public void markAsSeen(String bookId) {
        // Null or empty ids are ignored.
        if (!TextUtils.isEmpty(bookId)) {
            globalSeenBooks.add(bookId);
        }
    }

    /**
     * 记录用户行为
     */
    public synchronized void recordBehavior(String uid, String bookId, String category, double watchRatio) {
        // Behaviors are appended in call order, so each user's list is in timestamp order; the
        // one-hour scan in calculateInterest relies on that order.
        List<UserBehavior> list = userBehaviors.computeIfAbsent(uid, k -> new ArrayList<>());
        UserBehavior b = new UserBehavior();
        b.bookId     = bookId;
        b.category   = category;
        // Clamp example: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        b.watchRatio = Math.max(0.0, Math.min(1.0, watchRatio));
        b.timestamp  = System.currentTimeMillis();
        list.add(b);
        // The book is added both to the user's set and to the global set, so recommend excludes it
        // for every user.
        userSeenBooks.computeIfAbsent(uid, k -> new HashSet<>()).add(bookId);
        globalSeenBooks.add(bookId);

        // 动态补全未知标签分类
        if (!CATEGORY_KEYWORDS.containsKey(category)) {
            // An unknown category gets a one-keyword entry and a cold-start weight, so later
            // recommend calls can search for it.
            addDynamicCategory(category);
        }
    }

    private synchronized void addDynamicCategory(String category) {
        // Null, empty or already known categories are left as they are. A new category searches by
        // its own name and gets cold-start weight 1.0.
        if (category == null || category.isEmpty() || CATEGORY_KEYWORDS.containsKey(category)) return;
        // HashMap put 非线程安全，已用 synchronized 保护
        CATEGORY_KEYWORDS.put(category, new ArrayList<>(Collections.singletonList(category)));
        COLD_START_INTEREST.put(category, 1.0);
    }

    // ==================== 核心推荐 ====================
    
    public void recommend(String uid, RecommendCallback callback) {
        // Interest and quota are computed first. The quota's keys decide which categories are
        // searched, and its iteration order sets the order of the result slots.
        Map<String, Double> interest = calculateInterest(uid);
        Map<String, Integer> quota   = allocateQuota(interest);

        // 去重集合：初始化一次，所有回调共享同一个引用，用于跨分类过滤
        final Set<String> excludeBooks = new HashSet<>(globalSeenBooks);
        // excludeBooks starts as a copy of both seen sets and grows as callbacks keep books, so a
        // book kept for one category is dropped from categories whose results arrive later.
        Set<String> userSeenSnapshot = userSeenBooks.get(uid);
        if (userSeenSnapshot != null) excludeBooks.addAll(userSeenSnapshot);

        final int catCount = quota.size();
        // With no category quota nothing is searched, but an empty list is still posted so the
        // callback always fires.
        if (catCount == 0) {
            mainHandler.post(() -> callback.onSuccess(new ArrayList<>()));
            return;
        }

        // results 用 List 保持稳定顺序
        final List<List<DramaModels.VideoItem>> results = Collections.synchronizedList(new ArrayList<>());
        // 预填充空列表，保证 mergeAndDeliver 中顺序与 quota 的分类顺序一致
        final Map<String, Integer> catIndexMap = new HashMap<>();
        // Example: quota keys A, B and C map to slots 0, 1 and 2, each starting as an empty list,
        // so a category whose search fails leaves its slot empty.
        int idx = 0;
        for (String key : quota.keySet()) {
            catIndexMap.put(key, idx++);
            results.add(new ArrayList<>());
        }

        // Counts outstanding searches. Success and error both decrement it, and whichever callback
        // brings it to zero runs the merge.
        final AtomicInteger remaining = new AtomicInteger(catCount);

        for (Map.Entry<String, Integer> entry : quota.entrySet()) {
            final String catKey = entry.getKey();
            final int    n      = entry.getValue();

            // Keyword lookup falls back to the category name when the category has no entry or an
            // empty list.
            List<String> keywords = CATEGORY_KEYWORDS.getOrDefault(catKey, Collections.singletonList(catKey));
            if (keywords.isEmpty()) keywords = Collections.singletonList(catKey);
            // Each category gets one random keyword and one random page per call, so repeated
            // calls return different results.
            final String kw = pickRandomKeyword(keywords);
            final int    pg = pickRandomPage();

            final int finalCatIdx = catIndexMap.get(catKey);
            searchByKeyword(kw, pg, new SearchCallback() {
                @Override
                public void onResult(List<DramaModels.VideoItem> list) {
                    // 过滤已见书籍
                    List<DramaModels.VideoItem> filtered = new ArrayList<>();
                    for (DramaModels.VideoItem v : list) {
                        // Checking and then adding to the shared excludeBooks removes previously
                        // seen books as well as duplicates within this result.
                        if (!excludeBooks.contains(v.book_id)) {
                            filtered.add(v);
                            excludeBooks.add(v.book_id);
                        }
                    }
                    // 剧名去重
                    List<DramaModels.VideoItem> unique = new ArrayList<>();
                    Set<String> names = new HashSet<>();
                    for (DramaModels.VideoItem v : filtered) {
                        // Items without a name are all kept; among named items, only the first of
                        // each name survives.
                        String k = v.name != null ? v.name : "";
                        if (!TextUtils.isEmpty(k) && !names.contains(k)) { names.add(k); unique.add(v); }
                        else if (TextUtils.isEmpty(k)) unique.add(v);
                    }
                    // The list is shuffled before truncation, so which n items survive the quota
                    // is random: for example, 7 unique items with n = 3 keep 3 random ones.
                    Collections.shuffle(unique);
                    List<DramaModels.VideoItem> items = unique.size() > n
                            ? new ArrayList<>(unique.subList(0, n)) : unique;
                    // 按固定 index 写入，保证回调顺序不影响最终顺序
                    results.set(finalCatIdx, items);

                    // The last search to finish, whether it succeeded or failed, triggers
                    // delivery.
                    if (remaining.decrementAndGet() == 0) {
                        mergeAndDeliver(results, uid, callback);
                    }
                }

                @Override
                public void onError(String msg) {
                    if (remaining.decrementAndGet() == 0) {
                        mergeAndDeliver(results, uid, callback);
                    }
                }
            });
        }
    }

    /**
     * Merges the category lists round-robin by position. Lists [a1,a2], [b1] and [c1,c2,c3] give
     * a1, b1, c1, a2, c2, c3, skipping null items, blank ids and ids already taken.
     */
    private void mergeAndDeliver(List<List<DramaModels.VideoItem>> results, String uid, RecommendCallback callback) {
        List<DramaModels.VideoItem> merged = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        int maxLen = results.stream().mapToInt(List::size).max().orElse(0);
        for (int i = 0; i < maxLen; i++) {
            for (List<DramaModels.VideoItem> list : results) {
                if (i < list.size()) {
                    DramaModels.VideoItem v = list.get(i);
                    if (v != null && !TextUtils.isEmpty(v.book_id) && !seen.contains(v.book_id)) {
                        seen.add(v.book_id);
                        merged.add(v);
                    }
                }
            }
            // The size check runs only after a full round, so merged can exceed RECOMMEND_COUNT;
            // the next loop trims it to at most that cap.
            if (merged.size() >= RECOMMEND_COUNT) break;
        }

        List<DramaModels.VideoItem> finalList = new ArrayList<>();
        for (DramaModels.VideoItem v : merged) {
            finalList.add(v);
            if (finalList.size() >= RECOMMEND_COUNT) break;
        }

        // 更新已见集合
        for (DramaModels.VideoItem v : finalList) {
            // Delivered books join the global set and, if the user already has a seen set, the
            // user's set as well; no user set is created here for a user with no recorded
            // behavior.
            globalSeenBooks.add(v.book_id);
            Set<String> userSet = userSeenBooks.get(uid);
            if (userSet != null) userSet.add(v.book_id);
        }

        final List<DramaModels.VideoItem> delivered = finalList;
        // Posting to the main handler runs onSuccess on the main thread, whichever thread finished
        // the last search.
        mainHandler.post(() -> callback.onSuccess(delivered));
    }

    /**
     * Adapts the API callback to SearchCallback, turning a null or empty list into an error with a
     * fixed message.
     */
    private void searchByKeyword(String kw, int page, SearchCallback callback) {
        DramaApi.search(kw, page, new DramaApi.ApiCallback<List<DramaModels.VideoItem>>() {
            @Override
            public void onSuccess(List<DramaModels.VideoItem> list) {
                if (list != null && !list.isEmpty()) {
                    callback.onResult(list);
                    return;
                }
                callback.onError("无数据");
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }

    // ==================== 工具方法 ====================
    private synchronized Map<String, Double> calculateInterest(String uid) {
        List<UserBehavior> behaviors = userBehaviors.get(uid);
        // Without behavior, the cold-start weights are returned as a fresh HashMap, so their
        // iteration order is the HashMap's rather than the declaration order.
        if (behaviors == null || behaviors.isEmpty()) return new HashMap<>(COLD_START_INTEREST);

        Map<String, Double> longTerm = new HashMap<>();
        long now    = System.currentTimeMillis();
        double half = HALF_LIFE_DAYS * 86400_000L;

        // 长期兴趣：完播率 × 时间衰减
        for (UserBehavior b : behaviors) {
            // Exponential decay: a view 3 days old with watchRatio 0.8 adds 0.8 × 0.5 = 0.4 to its
            // category, and one 6 days old adds 0.2.
            double decay  = Math.pow(0.5, (now - b.timestamp) / half);
            double weight = b.watchRatio * decay;
            longTerm.merge(b.category, weight, (Double a, Double c) -> a + c);
        }

        // 短期兴趣：最近 1 小时行为频率
        Map<String, Integer> shortTermFreq = new HashMap<>();
        // Walks from newest to oldest and stops at the first behavior older than
        // INSTANT_WINDOW_MS.
        for (int i = behaviors.size() - 1; i >= 0; i--) {
            UserBehavior b = behaviors.get(i);
            if (now - b.timestamp > INSTANT_WINDOW_MS) break;
            shortTermFreq.merge(b.category, 1, (Integer a, Integer c) -> a + c);
        }
        int total = shortTermFreq.values().stream().mapToInt(i -> i).sum();
        Map<String, Double> shortTerm = new HashMap<>();
        if (total > 0) {
            for (Map.Entry<String, Integer> e : shortTermFreq.entrySet()) {
                // Frequencies become shares: 2 of 3 recent views in category A give 0.667.
                shortTerm.put(e.getKey(), (double) e.getValue() / total);
            }
        }

        Map<String, Double> finalInterest = new HashMap<>();
        Set<String> allCats = new HashSet<>();
        allCats.addAll(longTerm.keySet());
        allCats.addAll(shortTerm.keySet());
        for (String cat : allCats) {
            double lt = longTerm.getOrDefault(cat, 0.0);
            // The short-term share is tripled, so in that example A gets 2.0 added to its
            // long-term score, and B with 1 of 3 views gets 1.0.
            double st = shortTerm.getOrDefault(cat, 0.0) * 3.0;
            finalInterest.put(cat, lt + st);
        }

        // 对完全没有行为记录的分类给一个极小的底权重，保证其在 allocateQuota 中存在
        for (String cat : CATEGORY_KEYWORDS.keySet()) {
            finalInterest.putIfAbsent(cat, 0.001);
        }

        return finalInterest;
    }

    private Map<String, Integer> allocateQuota(Map<String, Double> interest) {
        // Weights are turned into slots for RECOMMEND_COUNT items: exploreCount = max(2, 20 × 0.2)
        // = 4 are exploration slots, and the other 16 are split by weight.
        double total = interest.values().stream().mapToDouble(d -> d).sum();
        // 固定探索比例
        double explore = EXPLORE_RATIO;
        int exploreCount = (int) Math.max(2, RECOMMEND_COUNT * explore);
        int remain    = RECOMMEND_COUNT - exploreCount;
        Map<String, Integer> quota = new LinkedHashMap<>();
        int allocated = 0;

        // 按权重比例分配
        for (Map.Entry<String, Double> e : interest.entrySet()) {
            // Each share is floored. In the cold-start example the total is 27.5, so weight 5.0
            // gives 5.0 / 27.5 × 16 = 2.9, which is kept as 2.
            int q = (int) (e.getValue() / total * remain);
            quota.put(e.getKey(), q);
            allocated += q;
        }

        // 整数舍入后剩余名额补到高权重类别
        List<Map.Entry<String, Double>> sorted = new ArrayList<>(interest.entrySet());
        sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        // In that example the floors sum to 12, so the 4 leftover slots go one each to the four
        // highest weights: 5.0, 4.5, 4.0 and 3.5.
        int leftover = remain - allocated;
        for (Map.Entry<String, Double> e : sorted) {
            if (leftover <= 0) break;
            quota.put(e.getKey(), quota.get(e.getKey()) + 1);
            leftover--;
        }

        // 分配探索名额：权重低或未分到名额的分类优先
        List<String> exploreCandidates = new ArrayList<>();
        for (Map.Entry<String, Double> e : sorted) {
            // Exploration favours categories with weight below 0.05, such as those at the 0.001
            // baseline, or with no slot yet.
            if (e.getValue() < 0.05 || quota.getOrDefault(e.getKey(), 0) == 0) {
                exploreCandidates.add(e.getKey());
            }
        }
        // If none qualify, every category becomes a candidate. Slots are dealt round-robin, so 4
        // slots over 2 candidates give each 2.
        if (exploreCandidates.isEmpty()) exploreCandidates.addAll(interest.keySet());
        for (int i = 0; i < exploreCount && !exploreCandidates.isEmpty(); i++) {
            String cat = exploreCandidates.get(i % exploreCandidates.size());
            quota.put(cat, quota.getOrDefault(cat, 0) + 1);
        }

        // Categories left with zero slots are dropped, so recommend searches only categories with
        // a positive quota.
        quota.entrySet().removeIf(entry -> entry.getValue() <= 0);
        return quota;
    }

    private static final double EXPLORE_RATIO = 0.2;   // 探索比例常量

    /**
     * Picks a category uniformly and then one of its keywords, so each category has equal odds
     * regardless of how many keywords it has. An empty map falls back to a fixed keyword, and an
     * empty keyword list falls back to the category name.
     */
    public static String getRandomKeyword() {
        Map<String, List<String>> map = CATEGORY_KEYWORDS;
        Set<String> catSet = map.keySet();
        if (catSet.isEmpty()) return "总裁";
        String[] catArr = catSet.toArray(new String[0]);
        String category = catArr[new Random().nextInt(catArr.length)];
        List<String> kwList = map.get(category);
        if (kwList == null || kwList.isEmpty()) return category;
        return kwList.get(new Random().nextInt(kwList.size()));
    }

    private String pickRandomKeyword(List<String> keywords) {
        List<String> copy = new ArrayList<>(keywords);
        Collections.shuffle(copy);
        // Shuffling a copy leaves the shared keyword list unchanged; the caller guarantees the
        // list is non-empty.
        return copy.get(0);
    }

    /**
     * nextInt(30) gives 0..29, so pages run from 1 to 30.
     */
    private int pickRandomPage() { return new Random().nextInt(MAX_PAGE) + 1; }

    // ==================== 分类映射（静态工具） ====================
    public static String getFirstLevelCategory(String tag) {
        // Null or empty tags map to the first declared category, and a tag that is already a
        // category name is returned unchanged.
        if (tag == null || tag.isEmpty()) return "现代言情";
        if (CATEGORY_KEYWORDS.containsKey(tag)) return tag;
        // toLowerCase changes only cased letters, so it has no effect on the CJK keywords below.
        String low = tag.toLowerCase();
        // Groups are tested in order and the first substring match wins, so a tag matching several
        // groups gets the earliest one; a tag matching none is returned as it is.
        if (low.contains("总裁") || low.contains("甜宠") || low.contains("虐恋") || low.contains("闪婚")
                || low.contains("替身") || low.contains("破镜") || low.contains("暗恋") || low.contains("追妻")
                || low.contains("强强联合") || low.contains("现代") || low.contains("都市") || low.contains("现言"))
            return "现代言情";
        if (low.contains("豪门") || low.contains("千金") || low.contains("神豪") || low.contains("马甲")
                || low.contains("打脸")) return "豪门恩怨";
        if (low.contains("古装") || low.contains("王妃") || low.contains("皇后") || low.contains("女帝")
                || low.contains("权谋") || low.contains("穿越") || low.contains("重生") || low.contains("历史"))
            return "古装宫廷";
        if (low.contains("战神") || low.contains("赘婿") || low.contains("龙王") || low.contains("高手")
                || low.contains("神医") || low.contains("强者") || low.contains("无敌") || low.contains("天下"))
            return "男频战神";
        if (low.contains("奇幻") || low.contains("仙侠") || low.contains("系统") || low.contains("穿书")
                || low.contains("修仙") || low.contains("异能") || low.contains("觉醒") || low.contains("脑洞"))
            return "奇幻仙侠";
        if (low.contains("萌宝") || low.contains("家庭") || low.contains("亲情") || low.contains("年代")
                || low.contains("团宠") || low.contains("女性成长") || low.contains("大女主")
                || low.contains("小人物") || low.contains("乡村")) return "家庭情感";
        if (low.contains("职场") || low.contains("校园") || low.contains("娱乐圈") || low.contains("日常"))
            return "职场校园";
        if (low.contains("悬疑") || low.contains("推理") || low.contains("剧情") || low.contains("喜剧")
                || low.contains("民国") || low.contains("乡村")) return "悬疑剧情";
        return tag;
    }
}
