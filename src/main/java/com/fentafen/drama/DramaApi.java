/*
 * Fetches short-drama search lists, episode lists and playback URLs from one remote HTTP endpoint
 * and maps its JSON into VideoItem, EpisodeResult and Episode objects. Each public entry point
 * builds a query URL and hands it to executeGet. executeGet runs the blocking OkHttp call on a new
 * thread and posts the body or an error string back to the main thread, where a parse method maps
 * the JSON. Playback URLs are shared with SimpleVideoPlayer's URL cache: episode parsing fills it,
 * and getVideoUrl checks it first, so a cached URL is returned without a request.
 */
package com.fentafen.drama;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fentafen.drama.DramaModels.Episode;
import com.fentafen.drama.DramaModels.VideoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DramaApi {

    private enum ApiType {
        API_QIMAO,
    }

    private static final List<ApiType> ENABLED_APIS = new ArrayList<>();

    static {
        ENABLED_APIS.add(ApiType.API_QIMAO);
    }

    private static ApiType getRandomApi() {
        return ApiType.API_QIMAO;
    }

    /**
     * Results of a network request arrive on the main thread, and exactly one of the two methods
     * runs per request; a cache hit in getVideoUrl instead calls onSuccess directly on the
     * caller's thread.
     */
    public interface ApiCallback<T> {
        void onSuccess(T data);
        void onError(String error);
    }

    // ===== 7Mao API =====
    private static final String QIMAO_BASE_URL = "https://api.icofun.cn/API/qimao_duanju.php";

    private static final Random random = new Random();

    /**
     * One client is shared by all requests; connecting or reading for longer than 15 seconds fails
     * with an IOException, which reaches callers through onError.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    // ==================== 搜索 ====================
    public static void search(String keyword, int page, ApiCallback<List<VideoItem>> callback) {
        searchQimao(keyword, page, callback);
    }

    // ==================== 推荐列表 ====================
    public static void getRandomRecommend(ApiCallback<List<VideoItem>> callback) {
        // An empty keyword produces an empty name= value on page 1, so the recommendation list is
        // whatever the endpoint returns for a blank search.
        search("", 1, callback);
    }

    public static void getNewList(String category, ApiCallback<List<VideoItem>> callback) {
        // The category argument is not passed on, so the result is the same as getRandomRecommend.
        getRandomRecommend(callback);
    }

    public static void getCategoryList(String category, ApiCallback<List<VideoItem>> callback) {
        // The category text is sent as the search keyword, and only the first page is requested.
        search(category, 1, callback);
    }

    // ==================== 获取剧集 ====================
    public static void getEpisodes(String id, ApiCallback<EpisodeResult> callback) {
        getEpisodesQimao(id, callback);
    }

    // ==================== 获取视频播放地址 ====================
    public static void getVideoUrl(String seriesId, ApiCallback<String> callback) {
        // A URL cached while parsing episodes, or by an earlier lookup, is returned synchronously
        // without a request.
        String cached = SimpleVideoPlayer.getCachedUrl(seriesId);
        if (!TextUtils.isEmpty(cached)) {
            callback.onSuccess(cached);
            return;
        }
        getVideoUrlQimao(seriesId, callback);
    }

    public static void getVideoUrl(String seriesId, String quality, ApiCallback<String> callback) {
        // The quality argument is not forwarded; the request made by getVideoUrlQimao always asks
        // for 720p.
        getVideoUrl(seriesId, callback);
    }

    // ==================== 7Mao 实现 ====================

    private static void searchQimao(String keyword, int page, ApiCallback<List<VideoItem>> callback) {
        // A null keyword becomes an empty string before encoding; for example, keyword "a b" with
        // page 2 gives ?name=a%20b&page=2.
        String key = TextUtils.isEmpty(keyword) ? "" : keyword;
        String url = QIMAO_BASE_URL + "?name=" + Uri.encode(key) + "&page=" + page;

        executeGet(url, new ApiCallback<String>() {
            @Override
            public void onSuccess(String json) {
                // Parsing runs on the main thread inside the posted callback, and a malformed body
                // arrives as an empty list through onSuccess, not through onError.
                callback.onSuccess(parseQimaoSearchList(json));
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    private static List<VideoItem> parseQimaoSearchList(String json) {
        List<VideoItem> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                JSONArray arr = data.optJSONArray("list");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        VideoItem video = new VideoItem();
                        // optInt returns 0 when id is missing or not numeric, so such items get
                        // book_id "0", which is also copied into series_id.
                        video.book_id = String.valueOf(item.optInt("id"));
                        video.name = item.optString("title");
                        video.cover = item.optString("image_link");
                        // The sub_title value fills both category and description.
                        video.category = item.optString("sub_title");
                        video.description = item.optString("sub_title");
                        video.episode_cnt = item.optString("total_num");
                        video.play_cnt = item.optString("hot_value");
                        video.series_id = video.book_id;
                        list.add(video);
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON error ends the loop, and the items added before the failing entry are still
            // returned.
            e.printStackTrace();
        }
        return list;
    }

    private static void getEpisodesQimao(String id, ApiCallback<EpisodeResult> callback) {
        // The id is appended as is, without Uri.encode.
        String url = QIMAO_BASE_URL + "?id=" + id;

        executeGet(url, new ApiCallback<String>() {
            @Override
            public void onSuccess(String json) {
                callback.onSuccess(parseQimaoEpisodeResult(json));
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    private static EpisodeResult parseQimaoEpisodeResult(String json) {
        EpisodeResult result = new EpisodeResult();
        // episodes is created before parsing, so callers get a non-null list even when parsing
        // fails.
        result.episodes = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                result.bookName = data.optString("title");
                result.bookDesc = data.optString("intro");
                result.bookPic = data.optString("image_link");
                result.author = data.optString("creator");
                result.category = data.optString("tags");
                result.totalEpisodes = data.optString("total_episode_num");

                JSONArray playList = data.optJSONArray("play_list");
                if (playList != null) {
                    for (int i = 0; i < playList.length(); i++) {
                        JSONObject item = playList.getJSONObject(i);
                        Episode ep = new Episode();
                        ep.series_id = item.optString("video_id");
                        // A sort value of 3 gives the name 第3集; a missing sort gives 第集, because
                        // optString returns an empty string.
                        ep.name = "第" + item.optString("sort") + "集";
                        ep.cover = item.optString("first_img");
                        ep.url = item.optString("video_url");
                        result.episodes.add(ep);

                        // Each episode with a direct URL is cached under its video_id, so a later
                        // getVideoUrl for that id returns from the cache.
                        if (!TextUtils.isEmpty(ep.url)) {
                            SimpleVideoPlayer.putUrlCache(ep.series_id, ep.url);
                        }
                    }
                }

                // When the total is absent, the parsed count is used instead; for example, five
                // play_list entries give "5".
                if (TextUtils.isEmpty(result.totalEpisodes)) {
                    result.totalEpisodes = String.valueOf(result.episodes.size());
                }
            }
        } catch (Exception e) {
            // After a parse error, the partly filled result is still delivered through onSuccess.
            e.printStackTrace();
        }
        return result;
    }

    private static void getVideoUrlQimao(String videoId, ApiCallback<String> callback) {
        // The quality value is fixed at 720p.
        String url = QIMAO_BASE_URL + "?video_id=" + videoId + "&quality=720p";

        executeGet(url, new ApiCallback<String>() {
            @Override
            public void onSuccess(String json) {
                String videoUrl = parseQimaoVideoUrl(json);
                // A URL is cached and delivered only when it is non-empty; otherwise onError
                // receives a fixed message.
                if (!TextUtils.isEmpty(videoUrl)) {
                    SimpleVideoPlayer.putUrlCache(videoId, videoUrl);
                    callback.onSuccess(videoUrl);
                } else {
                    callback.onError("未获取到视频地址");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Lookup order is data.url, then data.mp4, then a top-level url; a body that is not a JSON
     * object yields an empty string.
     */
    private static String parseQimaoVideoUrl(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                String url = data.optString("url");
                if (!TextUtils.isEmpty(url)) return url;
                String mp4 = data.optString("mp4");
                if (!TextUtils.isEmpty(mp4)) return mp4;
            }
            return root.optString("url");
        } catch (Exception e) {
            return "";
        }
    }

    // ==================== 通用请求 ====================

    private static void executeGet(String url, ApiCallback<String> callback) {
        // Each call gets a new thread, because OkHttp's execute blocks and network calls are not
        // allowed on Android's main thread.
        new Thread(() -> {
            Request request = new Request.Builder().url(url).build();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // The body is read fully on the worker thread before posting, and
                    // try-with-resources closes the response afterwards; an IOException while
                    // reading is also caught below.
                    String body = response.body().string();
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(body));
                } else {
                    // A non-2xx status becomes an error string holding the HTTP code; for example,
                    // a 404 gives 请求失败: 404.
                    String error = "请求失败: " + response.code();
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError(error));
                }
            } catch (IOException e) {
                // Timeouts and connection failures land here, and the message passed on can be
                // null.
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }

    /**
     * 7猫搜索列表
     */
    public static void searchQimaoPublic(String keyword, int page, ApiCallback<List<VideoItem>> callback) {
        // Calls the same search as search(), with the same callback threading.
        searchQimao(keyword, page, callback);
    }

    // ==================== 返回数据类 ====================

    public static class EpisodeResult {
        public String bookId;
        public String bookName;
        public String bookDesc;
        public String bookPic;
        public String author;
        public String category;
        public String totalEpisodes;
        public String duration;
        /**
         * Episodes keep the order of play_list.
         */
        public List<Episode> episodes;
    }
}
