/*
 * Plain data holders for short-drama listings, their episodes and play links, plus response
 * wrappers that pair an integer code, a title and a type with either a list or a single payload.
 */
package com.fentafen.drama;

import java.io.Serializable;
import java.util.List;

public class DramaModels {

    /**
     * One drama entry. Every attribute is held as a String, including counts, score and year, so
     * callers must parse any numbers themselves. It is Serializable, so it can be passed whole
     * wherever Java serialization is used.
     */
    public static class VideoItem implements Serializable {
        public String book_id;
        public String name;
        public String cover;
        public String description;

        public String actor;
        public String author;
        public String category;
        public String tag;
        public String play_cnt;
        public String episode_cnt;
        public String score;
        public String year;
        public String video_url;
        public String series_id;
        public String series_title;
        public String clickRate;
        public String hot;
    }

    /**
     * Episode is Serializable too, while the response wrappers below are not.
     */
    public static class Episode implements Serializable {
        public String name;
        public String series_id;
        public String cover;
        public String url;
    }

    public static class RecommendResponse {
        public int    code;
        public String title;
        public String type;
        public List<VideoItem> data;
    }

    public static class EpisodeResponse {
        public int    code;
        public String title;
        public String type;
        public List<Episode> data;
    }

    public static class VideoUrlResponse {
        public int    code;
        public String type;
        public String title;
        public VideoUrlData data;
    }

    /**
     * Payload of a play-link response, carrying a picture link and two separate link strings.
     */
    public static class VideoUrlData {
        public String pic;
        public String url;
        public String mp4;
    }
}
